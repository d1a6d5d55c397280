/*
 * Callbacks through which BillingHelper reports setup result, product detail JSON strings,
 * purchase failure codes and owned purchases matching the user token.
 */
package lt.jalvivia.manodienynas.billing;

import java.util.ArrayList;

import lt.jalvivia.manodienynas.utils.entities.Subscription;

public interface BillingHelperListener {
	void didFinishSetup(boolean success);
	void didVerify(boolean success);
	void didGetSkus(ArrayList<String> skus);
	void didFinishPurchase(Purchase purchase);
	void purchaseFailed(int responseCode);
	void didGetPurchases(ArrayList<Purchase> purchases);
	void didGetAvailableSubscriptions(ArrayList<Subscription> subscriptions);
}
