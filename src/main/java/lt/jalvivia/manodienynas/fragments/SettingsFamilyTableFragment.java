/*
 * Shows the user's family members with their plus-service status and keeps the user's own plus
 * flag in sync. The table is first requested without purchases as soon as the activity is created.
 * A billing helper is set up on first view creation; when setup finishes, and again on each
 * refresh tap, it fetches subscription purchases, and its callback re-posts the request with those
 * purchases attached. Each successful response rebuilds the rows, sends the user's own entry to an
 * optional StatusUpdateListener and updates the global plus flag. The helper is disposed and
 * cleared in onDestroy.
 */
package lt.jalvivia.manodienynas.fragments;

import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Locale;

import lt.jalvivia.manodienynas.R;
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
import lt.jalvivia.manodienynas.utils.entities.UserPlusStatus;
import lt.jalvivia.manodienynas.utils.parser.SimpleResponseJSONParser;
import lt.jalvivia.manodienynas.utils.parser.UserPlusStatusParser;

public class SettingsFamilyTableFragment extends Fragment implements IDiaryActivity, BillingHelperListener {
    private static final String LOG_TAG = "SETTINGS_FAMILY_TABLE";

    private LinearLayout tableBody;
    private Button refreshButton;

    /**
     * Optional; while null, the user's own entry only updates the global plus flag and nothing is
     * redrawn elsewhere.
     */
    private StatusUpdateListener mStatusUpdateListener = null;
    /**
     * Created lazily in onCreateView and released in onDestroy; refresh taps and didFinishSetup
     * call it, so they run only between those two points.
     */
    DBillingHelper mBillingHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void setStatusUpdateListener(StatusUpdateListener statusUpdateListener) {
        mStatusUpdateListener = statusUpdateListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings_family_table, container, false);

        tableBody = (LinearLayout) v.findViewById(R.id.table_body);

        refreshButton = (Button) v.findViewById(R.id.refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog goes up before the purchase query; if the query throws, the
                // dialog is dismissed at once and no request is sent.
                DiaryProgressDialog.show(getResources().getString(R.string.progressText),
                        getActivity(), false);

                try {
                    mBillingHelper.getPurchases("subs", null, true);
                } catch (RemoteException | BillingException e) {
                    DiaryProgressDialog.dismiss();
                }
            }
        });

        // get data
        if (mBillingHelper == null) {
            // The null check keeps one helper across view recreations; this fragment is registered
            // as listener before setup() so the setup callback reaches it, and the user token is
            // the global id as text.
            mBillingHelper = new DBillingHelper(getActivity().getApplicationContext());
            mBillingHelper.addBillingHelperListener(this);
            mBillingHelper.setUserToken(String.valueOf(Globals.getInstance().getGlobalId()));
            mBillingHelper.setup();
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first request carries no purchases and does not wait for billing; the
        // purchase-backed request follows later from didGetPurchases.
        requestFamilyTable(null);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mBillingHelper != null) {
            // Clearing the field lets the next onCreateView build a fresh helper.
            mBillingHelper.dispose();
            mBillingHelper = null;
        }
    }

    @Override
    public void handlingDone(Object o) {
        // Responses that arrive while the fragment is not visible are dropped, so neither rows nor
        // flags change.
        if (isVisible()) {
            SimpleResponse response = SimpleResponseJSONParser.parse(o.toString());

            if (response == null) {
                handlingError(getResources().getString(R.string.error));
            } else {
                // Example: status 200 turns the data into rows, status 403 shows the server's
                // message, and an unparsable body shows the generic error.
                if (response.getStatus() != 200) {
                    handlingError(response.getMessage());
                } else {
                    ArrayList<UserPlusStatus> data = UserPlusStatusParser.parse(response.getData());

                    fillupFamilyTable(data);
                }
            }
        }
    }

    @Override
    public void handlingError(String error) {
        // A null message is ignored, so nothing is shown.
        if (error != null) {
            Notification.show(getActivity(), error);
        }
    }

    private void requestFamilyTable(ArrayList<Purchase> purchases) {
        RequestParams params = new RequestParams();
        params.put("username", Globals.getInstance().login());
        params.put("password", Globals.getInstance().password());

        // Each purchase adds eight fields under its zero-based index; two purchases give
        // Purchases[0][orderId] through Purchases[1][purchaseToken]. productId is filled from the
        // SKU and purchaseToken from the token.
        if (purchases != null) {
            int c = 0;

            for (Purchase p: purchases) {
                params.put("Purchases[" + c + "][orderId]", p.getOrderId());
                params.put("Purchases[" + c + "][purchaseState]", p.getPurchaseState());
                params.put("Purchases[" + c + "][purchaseTime]", p.getPurchaseTime());
                params.put("Purchases[" + c + "][productId]", p.getSku());
                params.put("Purchases[" + c + "][signature]", p.getSignature());
                params.put("Purchases[" + c + "][developerPayload]", p.getDeveloperPayload());
                params.put("Purchases[" + c + "][originalJson]", p.getOriginalJson());
                params.put("Purchases[" + c + "][purchaseToken]", p.getToken());

                ++c;
            }
        }

        JSONResponseHandler jsonHandler = new JSONResponseHandler(this, true);
        JSONPoster poster = new JSONPoster(jsonHandler);

        // Posted as the get_family_plus_status action to the settings URL formatted with the
        // user's language, and the handler is given this fragment as its IDiaryActivity.
        poster.post(getActivity(), "get_family_plus_status", params,
                String.format(Locale.ENGLISH, Globals.SETTINGS_SERVICE_URL_LNG,
                        Globals.getInstance().getUserLanguage()));
    }

    private void fillupFamilyTable(ArrayList<UserPlusStatus> data) {
        // Old rows are removed first, so a null list leaves the table empty.
        tableBody.removeAllViews();

        if (data != null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity().getBaseContext());

            for (UserPlusStatus upi : data) {
                // The user's own entry never becomes a row. It goes to the listener and sets the
                // global plus flag: timeLeft 0 clears it, and 30 sets it.
                if (upi.getGlobalId() == Globals.getInstance().getGlobalId()) { // if this is user itself
                    if (mStatusUpdateListener != null) {
                        mStatusUpdateListener.statusViewUpdate(upi);
                    }

                    Globals.getInstance().setDiaryiumPlus(upi.getTimeLeft() > 0);
                } else {
                    LinearLayout row = (LinearLayout) inflater.inflate(R.layout.settings_family_table_row,
                            tableBody, false);

                    // name
                    TextView nameView = (TextView) row.findViewById(R.id.name);
                    nameView.setText(upi.getFullName());

                    // status
                    TextView plusStatusView = (TextView) row.findViewById(R.id.plus_status);
                    plusStatusView.setText(getResources().getString(upi.isActivated() ?
                            R.string.activated : R.string.not_activated));

                    tableBody.addView(row);
                }
            }
        }
    }

    @Override
    public void didFinishSetup(boolean isSuccess) {
        try {
            // Purchases are queried whether or not setup succeeded; a throwing query dismisses any
            // progress dialog.
            mBillingHelper.getPurchases("subs", null, true);
        } catch (RemoteException | BillingException e) {
            DiaryProgressDialog.dismiss();
        }
    }

    @Override
    public void didGetPurchases(ArrayList<Purchase> purchases) {
        // Resends the family table request, this time carrying the fetched purchases.
        requestFamilyTable(purchases);
    }

    /**
     * The remaining billing callbacks are not used by this table and do nothing.
     */
    @Override
    public void didGetSkus(ArrayList<String> skus) {
    }

    @Override
    public void didGetAvailableSubscriptions(ArrayList<Subscription> subscriptions) {

    }

    @Override
    public void didVerify(boolean isGood) {

    }

    @Override
    public void didFinishPurchase(Purchase p) {

    }

    @Override
    public void purchaseFailed(int reason) {
    }

    /**
     * Lets the hosting settings screen redraw its plus status from the user's own entry.
     */
    public interface StatusUpdateListener {
        void statusViewUpdate(UserPlusStatus ups);
    }
}
