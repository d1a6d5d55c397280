/*
 * Represents a school as an Account entry with a numeric id and label. Its active state is not
 * kept on the object but in the Globals singleton: setAsActive stores this instance there, and
 * isActive compares ids against it.
 */
package lt.jalvivia.manodienynas.utils.entities;

import android.graphics.drawable.Drawable;

import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.interfaces.Account;

public class SchoolEntity implements Account {
    private String mLabel;
    private long mId;
    private boolean hasNfType;

    public SchoolEntity(long id, String label){
        mId = id;
        mLabel = label;
        hasNfType = false;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getLabel() {
        return mLabel;
    }

    @Override
    public void setAsActive(){
        Globals.getInstance().setActiveSchool(this);
    }

    @Override
    public String getNotes() {
        // Schools carry no notes or photo, so both Account methods return null.
        return null;
    }

    @Override
    public Drawable getPhoto() {
        return null;
    }

    @Override
    public String getAccountLabel() {
        return mLabel;
    }

    @Override
    public boolean isActive() {
        // Needs Globals to hold an active school, since isEqualsToSchool dereferences its
        // argument.
        return isEqualsToSchool(Globals.getInstance().getActiveSchool());
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    /**
     * Compares by id only; label and the nf flag are ignored.
     */
    public boolean isEqualsToSchool(SchoolEntity other){
        return mId == other.getId();
    }

    public void setHasNfType(boolean hasNfType) { this.hasNfType = hasNfType; }
    public boolean isHasNfType() { return this.hasNfType; }
}
