/*
 * Holds one control work's label, description and date as strings. Each value has a no-arg reader
 * and a one-arg writer with the same name, and the constructor sets the values through the
 * writers.
 */
package lt.jalvivia.manodienynas.utils.entities;

public class ControllEntity {
    private String mLabel, mDescription, mDate;

    public ControllEntity(String label, String description, String date) {
        Label(label);
        Description(description);
        Date(date);
    }

    public String Date() {
        return mDate;
    }

    public void Date(String mDate) {
        this.mDate = mDate;
    }

    public String Label() {
        return mLabel;
    }

    public void Label(String mLabel) {
        this.mLabel = mLabel;
    }

    public String Description() {
        return mDescription;
    }

    public void Description(String mDescription) {
        this.mDescription = mDescription;
    }
}
