/*
 * Kinds of account, each with a distinct bit value and NONE as 0, so types can be combined with OR
 * and tested with AND. getKey gives a label key for the three real types and null for NONE.
 */
package lt.jalvivia.manodienynas.utils;

public enum UserType {
    NONE(0),
    PARENT(2),
    CHILD(1),
    TEACHER(4);

    private final int type;

    UserType(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    public String getKey() {
        String result = null;
        switch (this.getType()) {
            case 1:
                result = "child_type_label";
                break;
            case 2:
                result = "parent_type_label";
                break;
            case 4:
                result = "teacher_type_label";
                break;
        }

        return result;
    }

    /**
     * Overloads the enum's built-in valueOf(String). Any value other than 1, 2 or 4, such as 0 or
     * 3, maps to NONE instead of throwing.
     */
    public static UserType valueOf(int value) {
        UserType result;
        switch (value) {
            case 1:
                result = CHILD;
                break;
            case 2:
                result = PARENT;
                break;
            case 4:
                result = TEACHER;
                break;
            default:
                result = NONE;
        }
        return result;
    }
}
