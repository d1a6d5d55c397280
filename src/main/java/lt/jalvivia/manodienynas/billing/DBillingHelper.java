/*
 * Fetches the subscription catalogue from the backend store service and joins it with store price
 * details for a listener. requestSubscriptions records the pending action and posts the request.
 * handlingDone parses the reply, indexes each Subscription by provider ID in mSubscriptionHashMap
 * and passes those IDs to the inherited getSku. processSkuList then copies price and currency from
 * each store detail string onto the matching indexed Subscription and hands the collected list to
 * mListener. Both HTTP callbacks return at once when mDisposed is set.
 */
package lt.jalvivia.manodienynas.billing;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import lt.jalvivia.manodienynas.R;
import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.IDiaryActivity;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONPoster;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONResponseHandler;
import lt.jalvivia.manodienynas.utils.entities.SimpleResponse;
import lt.jalvivia.manodienynas.utils.entities.Subscription;
import lt.jalvivia.manodienynas.utils.parser.SimpleResponseJSONParser;
import lt.jalvivia.manodienynas.utils.parser.SubscriptionListParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Specific class for the business logic of billing.
 */
public class DBillingHelper extends BillingHelper implements IDiaryActivity {

    /**
     * Last requested action ID.
     */
    RequestedAction mRequestedAction;
    /**
     * Available subscriptions for this user.
     */
    ArrayList<Subscription> mSubscriptions = new ArrayList<>();
    /**
     * HashMap with available subscriptions. Key is product ID, Value is Subscription entity.
     */
    HashMap<String, Subscription> mSubscriptionHashMap = new HashMap<>();

    public DBillingHelper(Context context) {
        super(context);
    }

    /**
     * Force to get subscriptions list.
     * @throws BillingException If billing service is not available.
     */
    public void requestSubscriptions() throws BillingException {
        // mService comes from the base class; checking it first means no action is recorded and no
        // request is sent while it is null.
        if (mService == null) {
            throw new BillingException("Service not available");
        }

        // Set before posting because handlingDone switches on this field to decide how to read the
        // reply.
        mRequestedAction = RequestedAction.GET_AVAILABLE_SUBSCRIPTIONS;

        RequestParams params = new RequestParams();

        JSONResponseHandler jsonHandler = new JSONResponseHandler(this, true);
        JSONPoster poster = new JSONPoster(jsonHandler);
        // The request carries no parameters. The URL is built by filling the user's language into
        // Globals.STORE_SERVICE_URL_LNG, with Locale.ENGLISH so the formatting does not depend on
        // the device locale.
        poster.post(mContext, "get_android_subscriptions", params,
                String.format(Locale.ENGLISH, Globals.STORE_SERVICE_URL_LNG,
                        Globals.getInstance().getUserLanguage()));
    }

    /**
     * Purchase verification is not performed.
     * @param purchaseData Purchase data.
     * @param dataSignature Purchase signature.
     */
    @Override
    void verify(String purchaseData, String dataSignature) {
    }

    public void buyProduct(Activity activity, String sku, String type, int customCode) {
        // Passes the inherited mUserToken as the extra argument of the base purchase call, so
        // callers supply only the product details.
        super.buyProduct(activity, sku, type, customCode, mUserToken);
    }

    /**
     * Invoking when HTTP block success.
     * @param data Result data.
     */
    @Override
    public void handlingDone(Object data) {
        if (mDisposed) {
            return;
        }
        SimpleResponse simpleResponse = SimpleResponseJSONParser.parse(data.toString());
        // A reply that cannot be parsed is reported with the generic error string, and nothing
        // more is processed.
        if (simpleResponse == null) {
            handlingError(mContext.getResources().getString(R.string.error));
            return;
        }
        if (simpleResponse.getStatus() != 200) {
            handlingError(simpleResponse.getMessage());
        }

        switch (mRequestedAction) {
            case GET_AVAILABLE_SUBSCRIPTIONS:
                ArrayList<Subscription> newList = SubscriptionListParser.parse(simpleResponse.getData());
                // An unparsable list leaves the earlier map entries in place, and getSku is not
                // called.
                if (newList == null) {
                    break;
                }
                // Cleared only after a valid list arrives, so processSkuList cannot match entries
                // from an earlier catalogue.
                mSubscriptionHashMap.clear();
                ArrayList<String> skuProducts = new ArrayList<>();
                for (Subscription item : newList) {
                    // Keyed by provider ID, which processSkuList compares with each store item's
                    // productId. A duplicated ID keeps the last Subscription in the map but
                    // appears twice in skuProducts.
                    mSubscriptionHashMap.put(item.getProviderId(), item);
                    skuProducts.add(item.getProviderId());
                }
                try {
                    getSku(skuProducts);
                } catch (BillingException e) {
                    // A failure from getSku is shown to the user in the same way as a backend
                    // error.
                    handlingError(e.getMessage());
                }
                break;
            case VERIFY_PURCHASE:
                break;
        }
    }

    /**
     * Invoking when HTTP block completes with error.
     * @param data Result data.
     */
    @Override
    public void handlingError(String data) {
        if (mDisposed) {
            return;
        }
        // A null message shows nothing; otherwise a short toast is shown with the helper's
        // context.
        if (data != null) {
            Toast.makeText(
                    mContext,
                    data,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Process returned list with objects. At this point fill list with Subscription objects.
     * @param items Return list.
     */
    @Override
    protected void processSkuList(ArrayList<String> items) {
        // Rebuilt on each call. mListener receives this same list object, so its contents change
        // on the next call.
        mSubscriptions.clear();
        for (String item : items) {
            try {
                JSONObject json = new JSONObject(item);
                // A store item whose productId is not in the current map is left out of the
                // result.
                if (mSubscriptionHashMap.containsKey(json.getString("productId"))) {
                    Subscription subscription = mSubscriptionHashMap.get(json.getString("productId"));
                    // The price arrives in micros, so "1990000" / 1000000 gives 1.99. The
                    // Subscription held in the map is updated in place.
                    subscription.setAmount(Float.parseFloat(json.getString("price_amount_micros")) / 1000000);
                    subscription.setCurrency(json.getString("price_currency_code"));
                    mSubscriptions.add(subscription);
                }
            } catch (JSONException e) {
                // A malformed item or a missing key skips only that item; the remaining items are
                // still processed.
                e.printStackTrace();
            }
        }
        // The listener is called even when no item matched, and then it gets an empty list.
        if (mListener != null) {
            mListener.didGetAvailableSubscriptions(mSubscriptions);
        }

    }

    /**
     * ENUM with available requested backend actions.
     */
    enum RequestedAction {
        GET_AVAILABLE_SUBSCRIPTIONS,
        VERIFY_PURCHASE
    }
}
