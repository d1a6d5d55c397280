/*
 * Shows a subscription banner to users who are neither flagged as plus holders nor teachers, and
 * ties that banner to in-app billing. On resume it binds the banner views, creates and sets up a
 * billing helper once, and turns banner order clicks into subscription purchases. The helper
 * answers through the listener callbacks: setup requests the subscription list and owned
 * purchases, the list fills the banner, and owned purchases are posted to the store service. A
 * finished purchase comes back through onActivityResult and is posted too, with mRequestedAction
 * telling the shared handlingDone which post a response belongs to.
 */
package lt.jalvivia.manodienynas;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Locale;

import lt.jalvivia.manodienynas.billing.BillingException;
import lt.jalvivia.manodienynas.billing.BillingHelperListener;
import lt.jalvivia.manodienynas.billing.DBillingHelper;
import lt.jalvivia.manodienynas.billing.Purchase;
import lt.jalvivia.manodienynas.utils.DiaryProgressDialog;
import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.IDiaryActivity;
import lt.jalvivia.manodienynas.utils.Notification;
import lt.jalvivia.manodienynas.utils.OnSubscriptionOrderClick;
import lt.jalvivia.manodienynas.utils.UserType;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONPoster;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONResponseHandler;
import lt.jalvivia.manodienynas.utils.entities.SimpleResponse;
import lt.jalvivia.manodienynas.utils.entities.Subscription;
import lt.jalvivia.manodienynas.utils.parser.SimpleResponseJSONParser;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerActivity extends MyAppCompatActivity implements IDiaryActivity, BillingHelperListener {

    public static final int REQUEST_CODE = 1001;

    private final String LOG_TAG = "BANNER_ACTIVITY";


    protected BannerLayout banner;

    protected LinearLayout bannerSpacer;

    private DBillingHelper mDBillingHelper;

    /**
     * Set just before each store post so handlingDone knows which request the response answers;
     * only REGISTER_PURCHASE gets further handling there.
     */
    RequestedAction mRequestedAction;

    enum RequestedAction { 
        REGISTER_PURCHASE, 
        REGISTER_POOL
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The views are looked up on every resume, so the content view must already contain
        // R.id.banner and R.id.top_space at this point.
        banner = (BannerLayout) findViewById(R.id.banner);
        bannerSpacer = (LinearLayout) findViewById(R.id.top_space);

        // The helper is created only once per activity instance; the null check stops later
        // resumes from adding this listener again or repeating setup.
        if(mDBillingHelper == null) {
            mDBillingHelper = new DBillingHelper(getApplicationContext());
            mDBillingHelper.setUserToken(String.valueOf(Globals.getInstance().getGlobalId()));
            mDBillingHelper.addBillingHelperListener(this);
            mDBillingHelper.setup();
        }
        
        // Plus holders and teachers get no banner; for everyone else order buttons are offered
        // only to parents, and an order click starts a subs purchase whose result returns to
        // onActivityResult under REQUEST_CODE.
        if (Globals.getInstance().isDiaryiumPlus() || Globals.getInstance().getUserType() == UserType.TEACHER) {
            setBannerVisibility(View.GONE);
        } else {
            banner.setOrderAvailable(Globals.getInstance().getUserType() == UserType.PARENT);
            setBannerVisibility(View.VISIBLE);
            banner.setSubscriptionOrderListener(new OnSubscriptionOrderClick() {
                @Override
                public void subscriptionOrderClick(Subscription subscription) {
                    mDBillingHelper.buyProduct(BannerActivity.this, subscription.getProviderId(), "subs", REQUEST_CODE);
                }
            });
        }

    }
    
    /**
     * Keeps the spacer's visibility in step with the banner's.
     */
    public void setBannerVisibility(int visibility) {
        bannerSpacer.setVisibility(visibility);
        banner.setVisibility(visibility);
    }

    /**
     * Reports GONE while the banner has not been looked up yet, that is before the first onResume.
     */
    public int getBannerVisibility() {
        return banner == null ? View.GONE : banner.getVisibility();
    }

    @Override
    protected void onPause() {
        DiaryProgressDialog.dismiss();
        super.onPause();
    }

    /** Called when the activity is destroyed. */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        mDBillingHelper.dispose();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results of the purchase flow started with REQUEST_CODE are handled; a missing
        // RESPONSE_CODE extra reads as 0, so the purchase is registered whenever the result is
        // RESULT_OK and the code is 0 or absent.
        if (requestCode == REQUEST_CODE && data != null) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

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
     * Posts one purchase to the register_android_purchase action with the user's credentials; the
     * URL comes from putting the user's language into STORE_SERVICE_URL_LNG, with Locale.ENGLISH
     * keeping that formatting independent of the device locale.
     */
    private void registerPurchase(Purchase purchase) {
        mRequestedAction = RequestedAction.REGISTER_PURCHASE;

        RequestParams params = new RequestParams();
        params.put("username", Globals.getInstance().login());
        params.put("password", Globals.getInstance().password());

        // Purchase fields are sent as named Purchase[...] parameters.
        params.put("Purchase[orderId]",purchase.getOrderId());
        params.put("Purchase[purchaseState]",purchase.getPurchaseState());
        params.put("Purchase[purchaseTime]",purchase.getPurchaseTime());
        params.put("Purchase[productId]",purchase.getSku());
        params.put("Purchase[signature]",purchase.getSignature());
        params.put("Purchase[developerPayload]",purchase.getDeveloperPayload());
        params.put("Purchase[purchaseToken]",purchase.getToken());
        params.put("Purchase[originalJson]",purchase.getOriginalJson());

        JSONResponseHandler handler = new JSONResponseHandler(this,true);
        JSONPoster poster = new JSONPoster(handler);
        poster.post(this, "register_android_purchase", params, String.format(Locale.ENGLISH, Globals.STORE_SERVICE_URL_LNG, Globals.getInstance().getUserLanguage()));
    }


    @Override
    public void handlingDone(Object result) {
        // Responses from both store posts arrive here; a response that cannot be parsed shows a
        // generic error, and a status other than 200 shows the server's own message.
        SimpleResponse response = SimpleResponseJSONParser.parse(result.toString());
        if(response == null) {
            handlingError(getResources().getString(R.string.error));
        } else {
            if(response.getStatus() != 200) {
                handlingError(response.getMessage());
            }
            // For a registered purchase the data JSON must hold valid equal to 1 to turn on the
            // plus flag, e.g. {"valid":1} sets it while {"valid":0} or no valid key shows a
            // generic error; a REGISTER_POOL response gets no handling beyond the status check.
            switch (mRequestedAction) {
                case REGISTER_PURCHASE:
                    try {
                        JSONObject data = new JSONObject(response.getData());
                        boolean diaryiumPlus = false;
                        if(data.has("valid") && data.getInt("valid") == 1) {
                            diaryiumPlus = true;
                        } else {
                            handlingError(getResources().getString(R.string.error));
                        }

                        if(diaryiumPlus) {
                            Globals.getInstance().setDiaryiumPlus(diaryiumPlus);
                        }

                    } catch (JSONException e) {
                        handlingError(getResources().getString(R.string.error));
                    }
                    break;
            }
        }
    }

    @Override
    public void handlingError(String error) {
        // Shows a toast only while isVisible is true and a message exists, so errors that arrive
        // while the activity is not visible are dropped.
        if(isVisible && error != null) {
            Toast.makeText(this, error + "!!!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded banner and leaves the activity the usual way only when
        // the banner is already collapsed.
        if (banner != null && banner.isBannerShown()) {
            banner.hideBanner();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void didFinishSetup(boolean success) {
        // If setup fails, the banner shows a not-available message and nothing is requested; on
        // success the progress layout stays visible until didGetAvailableSubscriptions hides it,
        // and owned subscriptions are queried only for users not yet flagged as plus holders.
        if(!success) {
            banner.setProgressTextText(getResources().getString(R.string.purchasing_not_available));
        } else {
            banner.setProgressLayoutVisibility(View.VISIBLE);
            try {
                mDBillingHelper.requestSubscriptions();
            } catch (BillingException e) {
            }

            if(!Globals.getInstance().isDiaryiumPlus()) {
                try {
                    mDBillingHelper.getPurchases("subs", null, true);
                } catch (RemoteException | BillingException e) { }
            }
        }
    }

    @Override
    public void didGetPurchases(ArrayList<Purchase> purchases) {
        // All owned purchases go out in one post with indexed keys, e.g. two purchases give
        // Purchases[0][orderId] and Purchases[1][orderId]; a null or empty list sends nothing.
        if(purchases != null && purchases.size() != 0) {
            mRequestedAction = RequestedAction.REGISTER_POOL;

            RequestParams params = new RequestParams();
            params.put("username", Globals.getInstance().login());
            params.put("password", Globals.getInstance().password());
            int i = 0;
            for(Purchase purchase : purchases) {
                params.put("Purchases[" + i + "][orderId]",purchase.getOrderId());
                params.put("Purchases[" + i + "][purchaseState]",purchase.getPurchaseState());
                params.put("Purchases[" + i + "][purchaseTime]",purchase.getPurchaseTime());
                params.put("Purchases[" + i + "][productId]",purchase.getSku());
                params.put("Purchases[" + i + "][signature]",purchase.getSignature());
                params.put("Purchases[" + i + "][developerPayload]",purchase.getDeveloperPayload());
                params.put("Purchases[" + i + "][originalJson]",purchase.getOriginalJson());
                params.put("Purchases[" + i + "][purchaseToken]",purchase.getToken());
                i++;
            }

            JSONResponseHandler handler = new JSONResponseHandler(this,true);
            JSONPoster poster = new JSONPoster(handler);
            poster.post(this, "register_android_purchases", params, String.format(Locale.ENGLISH, Globals.STORE_SERVICE_URL_LNG, Globals.getInstance().getUserLanguage()));
        }
    }

    @Override
    public void didGetSkus(ArrayList<String> skus) {
    }

    @Override
    public void didGetAvailableSubscriptions(ArrayList<Subscription> subscriptions) {
        // The first subscription's price label becomes the order button text, e.g. prices 2.99 EUR
        // then 19.99 EUR give 2.99 EUR; later subscriptions leave it unchanged.
        String buttonText = "";
        for (Subscription subscription : subscriptions) {
            SubscriptionLayout subLayout = banner.makeSubscriptionLayout(subscription);
            if(buttonText.isEmpty()) {
                buttonText = subLayout.getPriceLabel().getText().toString();
                banner.setOrderButtonText(buttonText);
            }
            banner.addSubscriptionLayout(subLayout);
        }
        banner.setSubscriptionListVisibility(View.VISIBLE);
        banner.setProgressLayoutVisibility(View.GONE);

        // While the banner is expanded the short button shows the no-thanks text, so the new text
        // is applied now only when collapsed; otherwise hideBanner applies it later.
        if(!banner.isBannerShown()) {
            banner.setShortViewOrderButtonText(banner.getOrderButtonText());
        }
    }

    @Override
    public void didVerify(boolean success) {

    }



    @Override
    public void didFinishPurchase(Purchase purchase) {

    }

    @Override
    public void purchaseFailed(int error) {
        String message = getResources().getString(R.string.purchase_failed);
        // Error code 7 appends the already-owned message to the generic failure text.
        if(error == 7) {
            message += " " + getResources().getString(R.string.item_already_owned_by_you);
        }
        Notification.show(this, message);
    }
}
