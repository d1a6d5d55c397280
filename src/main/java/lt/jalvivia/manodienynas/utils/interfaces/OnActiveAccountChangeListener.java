package lt.jalvivia.manodienynas.utils.interfaces;

/**
 * Listener class for receiving and handling notifications of
 * changing active account
 */
public interface OnActiveAccountChangeListener {
    /**
     * Takes no arguments, so implementations must look up the current active account themselves.
     */
    void onActiveAccountChange();
}
