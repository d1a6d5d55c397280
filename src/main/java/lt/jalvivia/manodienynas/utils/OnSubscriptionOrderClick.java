/*
 * Callback called with the Subscription whose order action was clicked.
 */
package lt.jalvivia.manodienynas.utils;

import lt.jalvivia.manodienynas.utils.entities.Subscription;

public interface OnSubscriptionOrderClick {
    void subscriptionOrderClick(Subscription subscription);
}
