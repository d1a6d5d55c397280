/*
 * Contract for an account with a label, notes, a photo and a settable active state.
 */
package lt.jalvivia.manodienynas.utils.interfaces;

import android.graphics.drawable.Drawable;

public interface Account {
    String getAccountLabel();
    String getNotes();
    Drawable getPhoto();
    boolean isActive();
    void setAsActive();
}
