/*
 * Plain holder for one recipient group: its numeric id, label, key and an online flag.
 */
package lt.jalvivia.manodienynas.utils.entities;

/**
 * A recipient group of the user.
 */
public class UserGroup {
    private long id;
    private String label;
    private String key;
    /**
     * showOnline can be set, but this class has no getter for it.
     */
    private boolean showOnline;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setShowOnline(boolean showOnline) {
        this.showOnline = showOnline;
    }
}
