/*
 * Callbacks for a ConfirmDialog's confirm and cancel choices, each receiving that dialog.
 */
package lt.jalvivia.manodienynas.utils;

import lt.jalvivia.manodienynas.utils.fragment_dialogs.ConfirmDialog;

public interface OnConfirmDialogClick {
    public void onConfirm(ConfirmDialog confirmDialog);
    public void onCancel(ConfirmDialog confirmDialog);
}
