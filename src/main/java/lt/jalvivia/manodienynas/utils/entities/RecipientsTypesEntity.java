/*
 * Holds one recipient category as a value and a display name, plus a mutable list of
 * RecipientEntity objects; each no-argument accessor reads a field and the same-named one-argument
 * overload writes it.
 */
package lt.jalvivia.manodienynas.utils.entities;

import java.util.ArrayList;
import java.util.List;

public class RecipientsTypesEntity {
    private String mValue;
    private String mName;
    /**
     * Starts empty and the getter returns this same list, so callers can add recipients in place.
     */
    private List<RecipientEntity> mRecipients = new ArrayList<>();

    public RecipientsTypesEntity() {

    }

    public RecipientsTypesEntity(String value, String name) {
        Value(value);
        Name(name);
    }

    public String Value() {
        return mValue;
    }

    public void Value(String value) {
        mValue = value;
    }

    public String Name() {
        return mName;
    }

    public void Name(String name) {
        mName = name;
    }

    public List<RecipientEntity> Recipients() {
        return mRecipients;
    }

    public void Recipients(List<RecipientEntity> recipients) {
        mRecipients = recipients;
    }

    @Override
    public String toString() {
        // Shows only the name, which is null after the no-argument constructor until Name is set.
        return Name();
    }
}
