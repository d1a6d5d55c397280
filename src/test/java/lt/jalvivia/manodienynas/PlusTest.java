/*
 * Runs the Plus subscription flows under Robolectric against the local diary service: ordering
 * from settings and from the banner, the payment history list, and the child location screen that
 * only Plus opens. bindStore has to run before the app binds billing, so purchase tests call it
 * first. playScreen then follows the app's buy intent to Play's purchase screen, and paid builds
 * the result that screen would return. The purchase tests check that even a completed purchase
 * leaves the account without Plus and the server still holding two payments.
 */
package lt.jalvivia.manodienynas;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import diaryservice.DiaryState;
import lt.jalvivia.manodienynas.fragments.GeoFragment;
import lt.jalvivia.manodienynas.fragments.SettingsFragment;
import lt.jalvivia.manodienynas.utils.Globals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

/**
 * ServiceTestBase reseeds the shared server before each test, so every test starts from the same
 * payments and user state.
 */
public class PlusTest extends ServiceTestBase {

    /** Puts the billing stand-in (unpaid, offering the month of Plus) where the app binds Play's billing. */
    private static void bindStore() {
        // The action and package must match the app's own bind intent exactly, or the shadow
        // package manager will not resolve it.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        IInAppBillingService.Stub store = new IInAppBillingService.Stub(getApplication());
        // price_amount_micros is millionths of the currency unit: 2990000 / 1000000 = 2.99, which
        // agrees with the "2.99 EUR" price string the order list shows.
        store.products.put("plus_month", "{\"productId\":\"plus_month\",\"type\":\"subs\",\"price\":\"2.99 EUR\","
                + "\"price_amount_micros\":2990000,\"price_currency_code\":\"EUR\",\"title\":\"Plus for 1 month\"}");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "InAppBillingService";
        // Registering the resolve info lets the bind intent resolve at all. The next call makes
        // bindService hand back this binder, so both must happen before the app binds.
        shadowOf(getApplication().getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    /** Follows the buy intent the app started to Play's purchase screen, and returns that screen's intent. */
    private static Intent playScreen(Activity buyer, int requestCode) {
        // The buy intent arrives after the app's own async work, so the test polls until an
        // IntentSender request is recorded.
        waitFor(() -> shadowOf(buyer).getLastIntentSenderRequest() != null);
        assertEquals(requestCode, shadowOf(buyer).getLastIntentSenderRequest().requestCode);
        // Sending the pending intent records the activity it starts, which getNextStartedActivity
        // then pops from the application shadow.
        shadowOf(buyer).getLastIntentSenderRequest().send();
        Intent play = shadowOf(getApplication()).getNextStartedActivity();
        assertEquals("com.android.vending.billing.PURCHASE", play.getAction());
        return play;
    }

    /** Play's answer to a completed purchase, as onActivityResult receives it. */
    private static Intent paid(Intent play, String orderId, String payload) {
        // productId is copied from the screen's sku extra, so the purchase names whatever product
        // the app asked for. The token is derived from the order id, so each order gets its own
        // token.
        String data = "{\"orderId\":\"" + orderId + "\",\"packageName\":\"lt.jalvivia.manodienynas\",\"productId\":\""
                + play.getStringExtra("sku") + "\",\"purchaseTime\":1790000000000,\"purchaseState\":0,"
                + "\"developerPayload\":\"" + payload + "\",\"purchaseToken\":\"token-" + orderId + "\"}";
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", "signature");
    }

    @Test
    public void orderedPlusIsRefusedEvenWhenPlayCompletesThePurchase() {
        bindStore();
        SettingsFragment s = SettingsTest.settings("petras@example.com", "Parent2026");
        s.getView().findViewById(R.id.order_btn).performClick();
        OrderPlusActivity order = next(OrderPlusActivity.class);
        ListView list = (ListView) order.findViewById(R.id.subscriptions_list);
        // The list fills asynchronously; its one row comes from the single plus_month product put
        // in bindStore.
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Plus for 1 month", ((TextView) row.findViewById(R.id.subscription_title)).getText().toString());
        assertEquals("2.99 EUR", ((TextView) row.findViewById(R.id.subscription_price)).getText().toString());
        list.performItemClick(row, 0, 0);
        Intent play = playScreen(order, 11011);
        // The payload is the same 1001 that the server state is later queried with through
        // plusSecondsLeft.
        assertEquals("1001", play.getStringExtra("developerPayload"));
        // A condition that is already true just idles the main looper once, letting queued
        // callbacks run before the state checks.
        waitFor(() -> true);
        assertFalse(Globals.getInstance().isDiaryiumPlus());
        // Two is the seeded payment count, the same two rows the payment history test expects.
        assertEquals(2, server.state().payments.size());

        // the service can't check a purchase with the store, so it registers none
        shadowOf(order).callOnActivityResult(11011, Activity.RESULT_OK, paid(play, "GPA.1111-2222-3333-44444", "1001"));
        // Waits for the generic error toast.
        waitFor(() -> order.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        // The order screen stays open after the error.
        assertFalse(order.isFinishing());
        assertFalse(Globals.getInstance().isDiaryiumPlus());
        assertEquals(2, server.state().payments.size());
        // The refused purchase grants zero seconds of Plus.
        assertEquals(0, server.state().plusSecondsLeft(1001));
    }

    @Test
    public void bannerPurchaseIsRefusedByTheService() {
        bindStore();
        DiaryiumActivity a = login("petras@example.com", "Parent2026");
        LinearLayout rows = (LinearLayout) a.banner.findViewById(R.id.subscription_list);
        waitFor(() -> rows.getChildCount() == 1);
        View order = rows.getChildAt(0).findViewById(R.id.order_btn);
        assertEquals(View.VISIBLE, order.getVisibility());
        order.performClick();
        Intent play = playScreen(a, BannerActivity.REQUEST_CODE);
        shadowOf(a).callOnActivityResult(BannerActivity.REQUEST_CODE, Activity.RESULT_OK,
                paid(play, "GPA.1111-2222-3333-55555", "1002"));
        // Only waits for some toast to appear; its text is not checked here.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(Globals.getInstance().isDiaryiumPlus());
        assertEquals(2, server.state().payments.size());
        assertEquals(0, server.state().plusSecondsLeft(1001));
    }

    @Test
    public void paymentHistoryListsTheParentsPayments() {
        SettingsTest.settings("petras@example.com", "Parent2026").getView().findViewById(R.id.payment_history).performClick();
        PaymentHistoryActivity history = next(PaymentHistoryActivity.class);
        ListView list = (ListView) history.findViewById(R.id.payments_list);
        // The history list loads asynchronously, and the seed holds two payments for this account.
        waitFor(() -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("vasario, 18", ((TextView) row.findViewById(R.id.payment_date)).getText().toString());
        assertEquals("Google Play", ((TextView) row.findViewById(R.id.payment_type)).getText().toString());
        assertEquals("2.99 EUR", ((TextView) row.findViewById(R.id.payment_amount)).getText().toString());
    }

    @Test
    public void childLocationIsBehindPlusAndShowsThePhonesLastPlace() {
        DiaryiumActivity a = login("petras@example.com", "Parent2026");
        SettingsTest.tapDrawer(a, "child_location");
        // Without Plus, tapping the entry shows the banner instead of putting GeoFragment into the
        // container.
        assertTrue(a.banner.isBannerShown());
        assertFalse(a.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof GeoFragment);

        // Moving paidTill ten days past the server's today grants Plus. Logging out and in again
        // gives the app a fresh session after the change.
        server.state().user(1001).paidTill = server.state().today().plusDays(10).toString();
        SettingsTest.tapDrawer(a, "logoutbutton");
        typeLogin(next(LoginActivity.class), "petras@example.com", "Parent2026");
        DiaryiumActivity plus = next(DiaryiumActivity.class);
        SettingsTest.tapDrawer(plus, "child_location");
        TextView none = (TextView) plus.findViewById(R.id.location_text);
        // No locations exist yet, so the screen shows the child_location_none text.
        waitFor(() -> plus.getString(R.string.child_location_none).equals(none.getText().toString()));

        DiaryState.Location at = new DiaryState.Location();
        at.glid = 3001;
        at.lat = 54.6872;
        at.lng = 25.2797;
        at.accuracy = 12;
        at.provider = "gps";
        at.date = "2026-10-05 08:15:00";
        // Adds one location record to the server state after the screen has already shown none.
        server.state().locations.add(at);
        // Switching to settings and back recreates the location fragment, so it asks the server
        // again and sees the new record.
        SettingsTest.tapDrawer(plus, "menu_settings");
        SettingsTest.tapDrawer(plus, "child_location");
        Fragment geo = plus.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(geo instanceof GeoFragment);
        TextView text = (TextView) geo.getView().findViewById(R.id.location_text);
        // the numbers as the app's language writes them (54.687200 or 54,687200)
        waitFor(() -> text.getText().toString().matches("(?s).*54.687200.*25.279700.*2026-10-05 08:15.*"));
    }
}
