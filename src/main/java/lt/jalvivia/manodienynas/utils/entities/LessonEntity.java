/*
 * Carries lesson data in three separate field sets, each filled by one constructor: label, level
 * and lesson id; name, number and time text; or label, number and start and end times. Fields of
 * the other sets stay null or 0. Label and number each exist twice, so getLabel and Label(), or
 * getNumber and Number(), read different fields.
 */
package lt.jalvivia.manodienynas.utils.entities;

public class LessonEntity {
    private String label;
    private String llevel;
    private long lesson_id;
    private String name;
    private String number;
    private String lessonTime;
    /**
     * Set only through setGroupID; no constructor fills it.
     */
    private long mGroupID;
    private String mLabel, mNumber, mTimeFrom, mTimeTo;

    /**
     * This overload and the next differ only in the third parameter's type: a long selects this
     * one, a String the next.
     */
    public LessonEntity(String label, String llevel, long lesson_id) {
        this.label = label;
        this.llevel = llevel;
        this.lesson_id = lesson_id;
    }

    public LessonEntity(String name, String number, String lessonTime) {
        this.setName(name);
        this.setNumber(number);
        this.setLessonTime(lessonTime);
    }

    /**
     * Goes through TimeFrom and TimeTo, so both time arguments are trimmed and must meet their
     * length rule.
     */
    public LessonEntity(String label, String timeFrom, String timeTo, String number) {
        Label(label);
        TimeFrom(timeFrom);
        TimeTo(timeTo);
        Number(number);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLlevel() {
        return llevel;
    }

    public void setLlevel(String llevel) {
        this.llevel = llevel;
    }

    public long getLesson_id() {
        return lesson_id;
    }

    public void setLesson_id(long lesson_id) {
        this.lesson_id = lesson_id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLessonTime() {
        return lessonTime;
    }

    public void setLessonTime(String lessonTime) {
        this.lessonTime = lessonTime;
    }

    public long getGroupID() {
        return mGroupID;
    }

    public void setGroupID(long mGroupID) {
        this.mGroupID = mGroupID;
    }

    public String Label() {
        return mLabel;
    }

    public void Label(String mLabel) {
        this.mLabel = mLabel;
    }

    public String TimeTo() {
        return mTimeTo;
    }

    public void TimeTo(String mTimeTo) {
        // Drops the last three characters, e.g. "10:45:00" becomes "10:45". The text must be
        // non-null and at least three characters long, or length or substring throws.
        this.mTimeTo = mTimeTo.substring(0, mTimeTo.length() - 3);
    }

    public String Number() {
        return mNumber;
    }

    public void Number(String mNumber) {
        this.mNumber = mNumber;
    }

    public String TimeFrom() {
        return mTimeFrom;
    }

    public void TimeFrom(String mTimeFrom) {
        // Trims the same way as TimeTo, with the same length rule.
        this.mTimeFrom = mTimeFrom.substring(0, mTimeFrom.length() - 3);
    }

}
