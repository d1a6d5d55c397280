/*
 * Holds a teacher's numeric id, name and surname, with a no-argument reader and a same-named
 * one-argument writer for each field.
 */
package lt.jalvivia.manodienynas.utils.entities;

public class TeacherEntity {
    private long mID;
    private String mName;
    private String mSurname;

    /**
     * Defaults to id 0 and empty strings, so toString gives a single space rather than "null
     * null".
     */
    public TeacherEntity() {
        ID(0);
        Name("");
        Surname("");
    }

    public TeacherEntity(long teacherID, String nameOfTeacher, String surnameOfTeacher) {
        ID(teacherID);
        Name(nameOfTeacher);
        Surname(surnameOfTeacher);
    }

    public long ID() {
        return mID;
    }

    public void ID(long iD) {
        mID = iD;
    }

    public String Name() {
        return mName;
    }

    public void Name(String name) {
        mName = name;
    }

    public String Surname() {
        return mSurname;
    }

    public void Surname(String surname) {
        mSurname = surname;
    }

    @Override
    public String toString() {
        // Uppercases with the default locale; name "x" and surname "y" give "X Y".
        return (Name() + " " + Surname()).toUpperCase();
    }
}
