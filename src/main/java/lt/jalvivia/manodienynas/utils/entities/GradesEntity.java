/*
 * Holds one grade as received: mark text, teacher name and id, date, mark type code with its label
 * and short form, workdate type, pupil ratio text and group average.
 */
package lt.jalvivia.manodienynas.utils.entities;

public class GradesEntity {
    /**
     * Named code for one mark type; nothing here compares markType with it.
     */
    public static final int TEST = 2;
    /**
     * Fields without private are visible to other classes in this package, which can read or
     * change them without going through the setters.
     */
    String mark;
    String teacher;
    String teacherID;
    String date;
    String pupilRatio;
    int markType, workdateType;
    float groupAverage;
    private String markTypeLabel;
    private String markTypeShort;

    /**
     * Argument order differs from field order: teacherID comes after markType, and markTypeLabel
     * and markTypeShort come before workdateType. Positional calls must follow the signature.
     */
    public GradesEntity(String mark, String teacher, String date, int markType, String teacherID, String markTypeLabel, String markTypeShort, int workdateType, float groupAverage, String pupilRatio) {
        this.setMark(mark);
        this.setTeacher(teacher);
        this.setDate(date);
        this.setMarkType(markType);
        this.setTeacherID(teacherID);
        this.MarkTypeLabel(markTypeLabel);
        this.MarkTypeShort(markTypeShort);
        // These three fields are assigned directly rather than through setters. The setters only
        // assign, so the result is the same.
        this.pupilRatio = pupilRatio;
        this.workdateType = workdateType;
        this.groupAverage = groupAverage;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getTeacher() {
        return teacher;
    }

    public void setTeacher(String teacher) {
        this.teacher = teacher;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getMarkType() {
        return markType;
    }

    public void setMarkType(int markType) {
        this.markType = markType;
    }

    public String getTeacherID() {
        return teacherID;
    }

    public void setTeacherID(String teacherID) {
        this.teacherID = teacherID;
    }

    /**
     * These label accessors drop the get and set prefixes used elsewhere in the class: the no-arg
     * form reads and the one-arg form writes.
     */
    public String MarkTypeLabel() {
        return markTypeLabel;
    }

    public void MarkTypeLabel(String markTypeLabel) {
        this.markTypeLabel = markTypeLabel;
    }

    public String MarkTypeShort() {
        return markTypeShort;
    }

    public void MarkTypeShort(String markTypeShort) {
        this.markTypeShort = markTypeShort;
    }

    public String getPupilRatio() {
        return pupilRatio;
    }

    public void setPupilRatio(String pupilRatio) {
        this.pupilRatio = pupilRatio;
    }

    public float getGroupAverage() {
        return groupAverage;
    }

    public void setGroupAverage(float groupAverage) {
        this.groupAverage = groupAverage;
    }

    public int getWorkdateType() {
        return workdateType;
    }

    public void setWorkdateType(int workdateType) {
        this.workdateType = workdateType;
    }
}
