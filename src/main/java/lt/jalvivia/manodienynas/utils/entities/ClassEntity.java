/*
 * Holds a school class's id, label, type id and type label. Accessors are paired by name: the
 * no-arg form reads and the one-arg form writes.
 */
package lt.jalvivia.manodienynas.utils.entities;

public class ClassEntity {
    /**
     * Named type codes; nothing in this class checks TypeID against them.
     */
    public static final int TRIMESTERS_TYPE = 1;
    public static final int SEMESTERS_TYPE = 2;
    private long mID;
    private String mLabel, mTypeLabel;
    private int mTypeID;

    public ClassEntity(long id, String label, int typeID, String typeLabel) {
        ID(id);
        Label(label);
        TypeID(typeID);
        TypeLabel(typeLabel);
    }

    public long ID() {
        return mID;
    }

    public void ID(long mID) {
        this.mID = mID;
    }

    public String Label() {
        return mLabel;
    }

    public void Label(String mLabel) {
        this.mLabel = mLabel;
    }

    public int TypeID() {
        return mTypeID;
    }

    public void TypeID(int mTypeID) {
        this.mTypeID = mTypeID;
    }

    public String TypeLabel() {
        return mTypeLabel;
    }

    public void TypeLabel(String mTypeLabel) {
        this.mTypeLabel = mTypeLabel;
    }

    /**
     * Identity is the id alone, so two entries with different labels but the same id count as
     * equal.
     */
    public boolean equalsToClass(ClassEntity classEntity) {
        return mID == classEntity.ID();
    }

}
