package lt.jalvivia.manodienynas.utils.entities;

/**
 * A user in a recipient group; id is the user's global id.
 */
public class GroupUser {
    private long id;
    private String label;
    private boolean selected = false;

    public GroupUser(long id, String label) {
        this.id = id;
        this.label = label;
    }

    public long getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
