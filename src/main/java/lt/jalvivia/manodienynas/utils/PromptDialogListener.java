/*
 * Lets a PromptDialog ask whether its positive button is disabled and report positive or negative
 * clicks.
 */
package lt.jalvivia.manodienynas.utils;

import lt.jalvivia.manodienynas.utils.fragment_dialogs.PromptDialog;

public interface PromptDialogListener {
    boolean isPositiveButtonDisabled(PromptDialog promptDialog);
    void onPositiveClick(PromptDialog promptDialog);
    void onNegativeClick(PromptDialog promptDialog);
}
