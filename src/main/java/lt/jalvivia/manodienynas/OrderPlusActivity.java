/*
 * Screen that lists in-app subscriptions for the Plus tier and buys the one the user taps.
 * DBillingHelper is set up in onCreate; when setup succeeds it is asked for subscriptions, which
 * arrive in didGetAvailableSubscriptions and fill the list. Tapping a row starts the purchase
 * flow, whose result comes back in onActivityResult. A successful purchase is posted to the store
 * service, and handlingDone turns Plus on and closes the screen when the server reports it valid.
 * The helper is released in onDestroy.
 */
package lt.jalvivia.manodienynas;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lt.jalvivia.manodienynas.billing.BillingException;
import lt.jalvivia.manodienynas.billing.BillingHelperListener;
import lt.jalvivia.manodienynas.billing.DBillingHelper;
import lt.jalvivia.manodienynas.billing.Purchase;
import lt.jalvivia.manodienynas.utils.DiaryProgressDialog;
import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.IDiaryActivity;
import lt.jalvivia.manodienynas.utils.Notification;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONPoster;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONResponseHandler;
import lt.jalvivia.manodienynas.utils.entities.SimpleResponse;
import lt.jalvivia.manodienynas.utils.entities.Subscription;
import lt.jalvivia.manodienynas.utils.parser.SimpleResponseJSONParser;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderPlusActivity extends MyAppCompatActivity implements IDiaryActivity, BillingHelperListener {
    private final String LOG_TAG = "ORDER_PLUS_ACTIVITY";

    private Adapter adapter;
    private ListView listView;
    private LinearLayout mLoadingLayout;
    DBillingHelper mDBillingHelper;

    /**
     * Backing list shared with the adapter; each didGetAvailableSubscriptions call appends to it.
     */
    private ArrayList<Subscription> subscriptions = new ArrayList<>();

    /**
     * Request code passed to buyProduct and matched in onActivityResult; it hides the base class's
     * REQUEST_CODE field of the same name.
     */
    private int REQUEST_CODE = 11011;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_order_plus);

        listView = (ListView) findViewById(R.id.subscriptions_list);
        adapter = new Adapter(this, R.layout.list_item_subscription_order, subscriptions);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The tapped row's Subscription comes from the adapter, so the position maps
                // straight into the subscriptions list.
                requestSubscriptionOrder((Subscription) adapterView.getItemAtPosition(position));
            }
        });

        mLoadingLayout = (LinearLayout) findViewById(R.id.load_data_label);

        mDBillingHelper = new DBillingHelper(getApplicationContext());
        // The global id is given to the billing helper as the user token before setup starts.
        mDBillingHelper.setUserToken(String.valueOf(Globals.getInstance().getGlobalId()));
        // Registering before setup lets the setup result reach didFinishSetup.
        mDBillingHelper.addBillingHelperListener(this);
        mDBillingHelper.setup();

        // The holder is registered after setContentView so the base class can place the standard
        // AdView in it.
        setAdHolder((LinearLayout) findViewById(R.id.ad_holder));
    }

    @Override
    protected void onPause() {
        super.onPause();
        DiaryProgressDialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results carrying this screen's request code and an intent are handled; anything
        // else is ignored.
        if (requestCode == REQUEST_CODE && data != null) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // Both the activity result and the billing RESPONSE_CODE must show success, which is
            // 0; the purchase JSON and its signature are then wrapped as a subs Purchase.
            if (resultCode == RESULT_OK && responseCode == 0) {
                try {
                    Purchase purchase = new Purchase("subs", purchaseData, dataSignature);
                    registerPurchase(purchase);
                } catch (JSONException e) {
                    Notification.show(this, getResources().getString(R.string.error));
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the purchase fields, with the user's login and password, to register_android_purchase
     * at the store URL formatted with the user's language; the reply comes back through
     * handlingDone.
     */
    private void registerPurchase(Purchase purchase) {
        RequestParams params = new RequestParams();
        params.put("username", Globals.getInstance().login());
        params.put("password", Globals.getInstance().password());
        params.put("Purchase[orderId]", purchase.getOrderId());
        params.put("Purchase[purchaseState]", purchase.getPurchaseState());
        params.put("Purchase[purchaseTime]", purchase.getPurchaseTime());
        params.put("Purchase[productId]", purchase.getSku());
        params.put("Purchase[signature]", purchase.getSignature());
        params.put("Purchase[developerPayload]", purchase.getDeveloperPayload());
        params.put("Purchase[purchaseToken]", purchase.getToken());
        params.put("Purchase[originalJson]", purchase.getOriginalJson());

        JSONResponseHandler jsonHandler = new JSONResponseHandler(this, true);
        JSONPoster poster = new JSONPoster(jsonHandler);
        poster.post(this, "register_android_purchase", params,
                String.format(Locale.ENGLISH, Globals.STORE_SERVICE_URL_LNG,
                        Globals.getInstance().getUserLanguage()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing helper when the screen is destroyed.
        mDBillingHelper.dispose();
    }

    @Override
    public void handlingDone(Object o) {
        // Handles the registration reply: a missing response, or data without valid set to 1,
        // shows the generic error, while valid 1 turns Plus on and closes the screen.
        SimpleResponse response = SimpleResponseJSONParser.parse(o.toString());
        if (null == response) {
            handlingError(getResources().getString(R.string.error));
        } else {
            if (response.getStatus() != 200) {
                handlingError(response.getMessage());
            }

            try {
                JSONObject data = new JSONObject(response.getData());
                // valid counts only when the key exists and its integer value is 1; e.g. 0 or a
                // missing key leads to the error toast.
                boolean valid = data.has("valid") && data.getInt("valid") == 1;
                if (valid) {
                    // Setting the global Plus flag makes the base activity skip the custom banner
                    // and the standard AdView on later resumes.
                    Globals.getInstance().setDiaryiumPlus(valid);
                    finish();
                } else {
                    handlingError(getResources().getString(R.string.error));
                }
            } catch (JSONException e) {
                handlingError(getResources().getString(R.string.error));
            }
        }
    }

    @Override
    public void handlingError(String error) {
        // A null message shows nothing.
        if (error != null) {
            Toast.makeText(getBaseContext(), error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void didFinishSetup(boolean isSuccess) {
        // If setup fails, the list stays empty and no loading label appears; on success the label
        // shows until the subscriptions arrive.
        if (isSuccess) {
            try {
                mLoadingLayout.setVisibility(View.VISIBLE);
                mDBillingHelper.requestSubscriptions();
            } catch (BillingException e) {}
        }
    }

    @Override
    public void didGetPurchases(ArrayList<Purchase> arrayList) {
    }

    @Override
    public void didGetSkus(ArrayList<String> arrayList) {
    }

    @Override
    public void didGetAvailableSubscriptions(ArrayList<Subscription> availableSubscriptions) {
        // New subscriptions are appended, not swapped in, then the loading label hides and the
        // list redraws.
        subscriptions.addAll(availableSubscriptions);

        mLoadingLayout.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void didVerify(boolean b) {
    }

    @Override
    public void didFinishPurchase(Purchase p) {
    }

    @Override
    public void purchaseFailed(int reasonCode) {
        // Every failure shows the purchase_failed text, and reason 7 appends the already-owned
        // note to it.
        String error = getResources().getString(R.string.purchase_failed);
        // 7: item already owned
        if (reasonCode == 7) {
            error += " " + getResources().getString(R.string.item_already_owned_by_you);
        }

        Notification.show(getBaseContext(), error);
    }

    /**
     * Row adapter that reuses recycled views through ViewHolder tags. Each row shows the title and
     * the amount with two decimals and the currency; Locale.ENGLISH keeps a point separator, so
     * 2.5 and EUR become 2.50 EUR.
     */
    private class Adapter extends ArrayAdapter<Subscription> {
        private int layout;
        private Context context;

        public Adapter(Context context, int textViewResourceId,
                        List<Subscription> objects) {
            super(context, textViewResourceId, objects);
            this.layout = textViewResourceId;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                // Only new rows are inflated and searched for their views; recycled rows take
                // their views from the tag.
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(layout, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.subscription_title);
                viewHolder.priceView = (TextView) convertView.findViewById(R.id.subscription_price);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Subscription subscription = getItem(position);
            viewHolder.titleView.setText(subscription.getTitle());
            viewHolder.priceView.setText(String.format(Locale.ENGLISH, "%.2f %s",
                    subscription.getAmount(), subscription.getCurrency()));

            return convertView;
        }
    }

    private static class ViewHolder {
        public TextView titleView;
        public TextView priceView;
    }

    private void requestSubscriptionOrder(Subscription subscription) {
        // The subscription's provider id is passed as the product to buy; the result returns to
        // onActivityResult under REQUEST_CODE.
        mDBillingHelper.buyProduct(OrderPlusActivity.this, subscription.getProviderId(), "subs", REQUEST_CODE);
    }
}
