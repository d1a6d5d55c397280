/*
 * Represents one child account with its id, name, school and class, shown in account lists through
 * the Account interface. Only id and name are persisted, by save and load on the "childEntity"
 * preferences file, which setContext must open first. School and class live only in memory.
 * Whether the child is active is decided by comparing it with the Globals active child by id and
 * school id.
 */
package lt.jalvivia.manodienynas.utils.entities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.interfaces.Account;

/**
 * Built through the base no-arg constructor, so prefrences stays null until setContext sets it
 * together with context.
 */
public class ChildEntity extends BaseStoredEntity implements Account {
    private long mId;
    private SchoolEntity mSchool;
    private String mName;
    private ClassEntity mSchoolClass;

    private final String ID = "childID";
    private final String NAME = "childName";

    public ChildEntity(long id, String name) {
        mId = id;
        mName = name;
    }

    public void setContext(Context context) {
        this.context = context;
        prefrences = context.getSharedPreferences(getPrefrencesName(), Context.MODE_PRIVATE);
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public SchoolEntity getSchool() {
        return mSchool;
    }

    public void setSchool(SchoolEntity school) {
        this.mSchool = school;
    }

    public ClassEntity getSchoolClass() {
        return mSchoolClass;
    }

    public void setSchoolClass(ClassEntity schoolClass) {
        this.mSchoolClass = schoolClass;
    }

    @Override
    public String getPrefrencesName() {
        return "childEntity";
    }

    @Override
    public void save() {
        // apply writes asynchronously. School and class are not stored, so a loaded child needs
        // setSchool before isEqualsToChild or getNotes.
        SharedPreferences.Editor editor = this.prefrences.edit();
        editor.putLong(ID, mId);
        editor.putString(NAME, mName);
        editor.apply();
    }

    @Override
    public void load() {
        // Defaults when nothing was saved: id 0 and name null.
        mId = prefrences.getLong(ID, 0);

        mName = prefrences.getString(NAME, null);
    }

    public boolean isEqualsToChild(ChildEntity child) {
        // Both children must have a school set. Two children with the same id at different schools
        // are not equal.
        return mId == child.getId() && getSchool().getId() == child.getSchool().getId();
    }

    @Override
    public void setAsActive() {
        Globals.getInstance().ActiveChild(this);
    }

    @Override
    public String getAccountLabel() {
        return mName;
    }

    @Override
    public String getNotes() {
        return getSchool().getLabel();
    }

    @Override
    public Drawable getPhoto() {
        // Children have no photo, so callers always get null here.
        return null;
    }

    @Override
    public boolean isActive() {
        return this.isEqualsToChild(Globals.getInstance().ActiveChild());
    }
}
