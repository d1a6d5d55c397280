/*
 * Base for entities that persist themselves in a private SharedPreferences file named by the
 * subclass. The Context constructor opens that file; the no-arg constructor leaves prefrences null
 * until a subclass sets it.
 */
package lt.jalvivia.manodienynas.utils.entities;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class BaseStoredEntity {
    protected Context context;
    protected SharedPreferences prefrences;

    public BaseStoredEntity() {
    }

    public BaseStoredEntity(Context context) {
        this.context = context;
        prefrences = context.getSharedPreferences(getPrefrencesName(), Context.MODE_PRIVATE);
    }

    public abstract String getPrefrencesName();

    public abstract void save();

    public abstract void load();

    public void clear() {
        // commit writes synchronously, and load then refills the fields from the now-empty store,
        // resetting them to the subclass defaults.
        prefrences.edit().clear().commit();
        load();
    }
}
