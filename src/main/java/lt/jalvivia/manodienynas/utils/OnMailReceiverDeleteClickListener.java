package lt.jalvivia.manodienynas.utils;

/**
 * Interface for mail receiver delete click
 */
public interface OnMailReceiverDeleteClickListener {
    /**
     * The id arrives as a boxed Long, so unboxing a null here would throw.
     */
    void onMailReceiverDeleteClick(Long receiverId);
}
