package lt.jalvivia.manodienynas.utils.entities;

import java.util.ArrayList;

/**
 * A class (or group) of users in a recipient group.
 */
public class GroupClass {
    private long id;
    private String label;
    private ArrayList<GroupUser> users = new ArrayList<>();

    public void setId(long id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ArrayList<GroupUser> getUsers() {
        return users;
    }

    public void setUsers(ArrayList<GroupUser> users) {
        this.users = users;
    }
}
