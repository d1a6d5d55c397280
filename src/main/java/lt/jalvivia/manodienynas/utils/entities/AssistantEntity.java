/*
 * Holds an assistant's id and name parts, turning null names into empty strings so callers and
 * toString never see null.
 */
package lt.jalvivia.manodienynas.utils.entities;

import java.util.Locale;

public class AssistantEntity {
    private long mID;
    private String mSurname;
    private String mName;

    public AssistantEntity(long id, String name, String surname) {
        ID(id);
        Surname(surname);
        Name(name);
    }

    public long ID() {
        return mID;
    }

    public void ID(long mID) {
        this.mID = mID;
    }

    public String Surname() {
        return mSurname;
    }

    public void Surname(String mSurname) {
        this.mSurname = mSurname == null ? "" : mSurname;
    }

    public String Name() {
        return mName;
    }

    public void Name(String mName) {
        this.mName = mName == null ? "" : mName;
    }

    @Override
    public String toString() {
        // trim removes the joining space when either part is empty, so an empty surname yields
        // just the name.
        return String.format(Locale.ENGLISH, "%s %s", mName, mSurname).trim();
    }
}
