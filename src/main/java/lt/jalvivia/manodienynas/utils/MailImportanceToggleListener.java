/*
 * Single-method callback that receives a boxed message id and a boolean state.
 */
package lt.jalvivia.manodienynas.utils;

public interface MailImportanceToggleListener {
    void onImportanceToggle(Long messageId, boolean state);
}
