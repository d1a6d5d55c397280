/*
 * Wraps version 3 of the in-app billing service for subscriptions. setup binds to the store's
 * billing service, checks subscription support and reports through didFinishSetup. Once connected,
 * getSku fetches product details on a background task, buyProduct launches the purchase flow from
 * an activity, and getPurchases returns owned purchases whose developer payload equals mUserToken,
 * caching them in mPurchases. Results and failures go to a single listener. dispose unbinds and
 * clears the context, listener and cache; subclasses supply verify and may override
 * processSkuList.
 */
package lt.jalvivia.manodienynas.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

abstract class BillingHelper {
	
	/**
	 * Values read from the RESPONSE_CODE bundle entry; buyProduct also passes 3 and 6 to
	 * purchaseFailed for its own failures.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0; //Success 
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1; //User pressed back or canceled a dialog 
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3; //Billing API version is not supported for the type requested 
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4; //Requested product is not available for purchase 
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5; //Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for in-app billing in Google Play, or does not have the necessary permissions in its manifest 
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6; //Fatal error during the API action 
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7; //Failure to purchase since item is already owned 
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8; //Failure to consume since item is not owned

	/**
	 * Null until onServiceConnected runs and again after a disconnect or dispose;
	 * isServiceConnected tests only this field.
	 */
	IInAppBillingService mService;
	ServiceConnection mConnection;
	Context mContext;
	BillingHelperListener mListener;
	private final String LOG_TAG = "BILLING_HELPER";
	/**
	 * Compared with each purchase's developer payload in requestPurchases; only matching purchases
	 * are kept.
	 */
	String mUserToken = null;
	/**
	 * Cache for getPurchases, created in setup and set to null by dispose.
	 */
	ArrayList<Purchase> mPurchases;
	boolean mDisposed = false;
	boolean mSetup = false;
	
	public BillingHelper() {
		
	}
	
	public BillingHelper(Context context) {
		mContext = context;
	}
	
	public void setUserToken(String token) {
		mUserToken = token;
	}
	
	public String getUserToken() {
		return mUserToken;
	}
	
	abstract void verify(String purchaseData, String dataSignature);
	
	/**
	 * Replaces any earlier listener, so only one receives callbacks.
	 */
	public void addBillingHelperListener(BillingHelperListener listener) {
		mListener = listener;
	}
	
	/**
	 * Binds only if a service answers the store's bind intent; otherwise failure is reported at
	 * once, and mSetup is set true in both cases.
	 */
	public void setup() {
		if (!mDisposed || !mSetup) {
			mPurchases = new ArrayList<Purchase>();
			mConnection = new ServiceConnection() {

				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					mService = IInAppBillingService.Stub.asInterface(service);
					String packageName = mContext.getPackageName();
					try {
						// 3 is the API version and "subs" the product type; any nonzero reply
						// reports failure and disposes the helper.
						int response = mService.isBillingSupported(3, packageName, "subs");
						if (response != 0) {
							if (mListener != null) mListener.didFinishSetup(false);
							dispose();
						} else {
							if (mListener != null) mListener.didFinishSetup(true);
						}
					} catch (RemoteException e) {
						if (mListener != null) mListener.didFinishSetup(false);
						dispose();
					}
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					// Only the service reference is cleared; the listener is not told.
					mService = null;
				}
				
			};
			
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			List<ResolveInfo> servicesList = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
			if (servicesList != null && !servicesList.isEmpty()) {
				mContext.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
			} else {
				if (mListener != null) mListener.didFinishSetup(false);
			}
			
			mSetup = true;
		}
	}
	
	/**
	 * Unbinds only while connected, then clears every reference, so the helper needs a new context
	 * before it can work again.
	 */
	public void dispose() {
		mDisposed = true;
		if (mConnection != null && mContext != null && mService != null) {
			mContext.unbindService(mConnection);
		}
		mService = null;
		mConnection = null;
		mContext = null;
		mListener = null;
		mPurchases = null;
		mSetup = false;
	}
	
	public boolean isServiceConnected() {
		return mService != null;
	}
	
	
	/**
	 * Throws when not connected; details arrive later on the main thread through didGetSkus and
	 * processSkuList.
	 */
	public void getSku(ArrayList<String> skuProducts) throws BillingException {
		if (!isServiceConnected()) {
			throw new BillingException("Service not connected, try later");
		}
		
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuProducts);
				
		new GetSkuTask().execute(querySkus);
	}
	
	protected void processSkuList(ArrayList<String> skus) {
		
	}
	
	private class GetSkuTask extends AsyncTask<Bundle, Void, Bundle> {
		private final String LOG_TAG = "GET_SKU_TASK";
		
		@Override
		protected Bundle doInBackground(Bundle... params) {
			Bundle skuDetails = null;
			if (params.length != 0) {
				try {
					skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), "subs", params[0]);
				} catch (RemoteException e) {}
			}
			return skuDetails;
		}
		
		protected void onPostExecute(Bundle result) {
			// result is null when the request failed
			if (!mDisposed && result != null && result.getInt("RESPONSE_CODE") == 0) {
				// DETAILS_LIST holds one JSON string per product; nothing is reported when
				// disposed meanwhile or when the code is nonzero.
				ArrayList<String> skuList = result.getStringArrayList("DETAILS_LIST");
				if (mListener != null) {
					mListener.didGetSkus(skuList);
				}
				
				processSkuList(skuList);
			}
		}
	}
	
	/**
	 * Fails with code 3 when disposed or not connected; the store's reply arrives in the
	 * activity's onActivityResult under requestCode.
	 */
	public void buyProduct(Activity activity, String sku, String productType, int requestCode, String developerToken) {
		if (mDisposed || !isServiceConnected()) {
			if (mListener != null) mListener.purchaseFailed(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
			return;
		}
		try {
			
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, productType, developerToken);
			int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
			
			switch (responseCode) {
				case BILLING_RESPONSE_RESULT_OK:
					PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
					// Zero flag masks and values, and an empty fill-in intent.
					activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 
							Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
					break;
				default: 
					// Any other code, such as 7 for an already owned item, goes to the listener
					// unchanged.
					if (mListener != null) mListener.purchaseFailed(responseCode);
					break;
			}
		} catch (RemoteException e) {
			if (mListener != null) mListener.purchaseFailed(BILLING_RESPONSE_RESULT_ERROR);
		} catch (IntentSender.SendIntentException e) {
			if (mListener != null) mListener.purchaseFailed(BILLING_RESPONSE_RESULT_ERROR);
		}
	}
	
	/**
	 * Serves the cache only when fresh is false and it is non-empty; an empty cache always
	 * triggers a new request.
	 */
	public void getPurchases(String productType, String continuationToken, boolean fresh) throws RemoteException, BillingException {
		if (mDisposed || !isServiceConnected()) {
			throw new BillingException("service not available yet or already disposed.");
		}
		if (!fresh && mPurchases.size() > 0) {
			if (mListener != null) mListener.didGetPurchases(mPurchases);
		} else {
			mPurchases = requestPurchases(productType, continuationToken);
			if (mListener != null) mListener.didGetPurchases(mPurchases);
		}
	}
	
	/**
	 * The three lists are parallel, entry i of each describing one purchase; a nonzero response
	 * code yields an empty list.
	 */
	private ArrayList<Purchase> requestPurchases(String productType, String continuationToken) throws RemoteException {
		ArrayList<Purchase> purchases = new ArrayList<Purchase>();
		
		Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), productType, continuationToken);
		
		int responseCode = ownedItems.getInt("RESPONSE_CODE");
		
		if (responseCode == 0) {
			ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			String continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
			
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				String sku = ownedSkus.get(i);
				
				try {
					Purchase p = new Purchase(productType, purchaseData, signature);
					//check if the purchase product was made by current user
					if (p.getDeveloperPayload().equals(mUserToken)) {
						purchases.add(p);
					}
				} catch (JSONException e) {}
			}
			
			if (continueToken != null) {
				// Each continuation token fetches the next page recursively and appends it, so the
				// list covers all pages.
				purchases.addAll(requestPurchases(productType, continueToken));
			}
		}
		return purchases;
	}
}
