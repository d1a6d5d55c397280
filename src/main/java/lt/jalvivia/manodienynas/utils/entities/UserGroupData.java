package lt.jalvivia.manodienynas.utils.entities;

import java.util.ArrayList;

/**
 * The content of one recipient group. type 1 ("user") holds GroupUser items, types 2 ("group") and
 * 3 ("class") hold GroupClass items.
 */
public class UserGroupData {
    private long id;
    private String label;
    private int type;
    private ArrayList<?> data;

    public void setId(long id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public ArrayList<?> getData() {
        return data;
    }

    public void setData(ArrayList<?> data) {
        this.data = data;
    }
}
