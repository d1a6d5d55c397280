/*
 * Stand-in for com.android.vending.billing.IInAppBillingService, Google Play's in-app billing
 * service (API 3), which can't be had here. Only the calls BillingHelper makes.
 *
 * Stub is a plain store that answers UNPAID: billing is supported, the products in its catalogue
 * are offered, no purchase is owned, and a buy never completes (its buy intent leads nowhere).
 * Nothing on this machine provides Play's billing service, so the app never binds it by itself;
 * only test code binds it, and only test code (a subclass) can make it answer otherwise.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

public interface IInAppBillingService {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    class Stub extends Binder implements IInAppBillingService {
        static final int RESULT_OK = 0;
        static final int RESULT_BILLING_UNAVAILABLE = 3;
        static final int RESULT_ITEM_UNAVAILABLE = 4;

        /**
         * The store's catalogue: product id -> its details JSON as getSkuDetails lists it
         * (productId, type, price, price_amount_micros, price_currency_code, title). Empty until
         * filled.
         */
        public final HashMap<String, String> products = new HashMap<String, String>();

        private final Context context;

        public Stub(Context context) {
            this.context = context;
        }

        /** The service behind a binder got from binding; null for null. */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null || binder instanceof IInAppBillingService) {
                return (IInAppBillingService) binder;
            }
            return new Unreachable();
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            boolean known = "subs".equals(type) || "inapp".equals(type);
            return apiVersion >= 3 && known ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        /** Details of the asked products ("ITEM_ID_LIST") that the catalogue offers as that type. */
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type,
                Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (ids != null) {
                for (String id : ids) {
                    if (isOffered(id, type)) {
                        details.add(products.get(id));
                    }
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        /**
         * An offered product's own buy intent (its data names the product) leads to no purchase
         * screen: the buy never completes.
         */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            Bundle result = new Bundle();
            if (!isOffered(sku, type)) {
                result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
                return result;
            }
            Intent buy = new Intent("com.android.vending.billing.PURCHASE")
                    .setPackage("com.android.vending")
                    .setData(Uri.fromParts("sku", sku, null))
                    .putExtra("sku", sku)
                    .putExtra("type", type)
                    .putExtra("developerPayload", developerPayload);
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putParcelable("BUY_INTENT",
                    PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        /** No purchase is owned. */
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type,
                String continuationToken) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return result;
        }

        private boolean isOffered(String id, String type) {
            String details = products.get(id);
            if (details == null) {
                return false;
            }
            try {
                return new JSONObject(details).getString("type").equals(type);
            } catch (JSONException e) {
                return false;
            }
        }

        /** A binder that is no billing service of this stand-in: every call fails as a dead service would. */
        private static final class Unreachable implements IInAppBillingService {

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type)
                    throws RemoteException {
                throw new RemoteException("no billing service behind this binder");
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type,
                    Bundle skusBundle) throws RemoteException {
                throw new RemoteException("no billing service behind this binder");
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                    String developerPayload) throws RemoteException {
                throw new RemoteException("no billing service behind this binder");
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type,
                    String continuationToken) throws RemoteException {
                throw new RemoteException("no billing service behind this binder");
            }
        }
    }
}
