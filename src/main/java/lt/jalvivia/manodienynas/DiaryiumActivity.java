/*
 * Hosts the main screen: a toolbar, a navigation drawer fragment and a fragment container whose
 * back stack drives the up button, the back key and the drawer icon. Drawer menu items either
 * start an activity or replace or stack a fragment, with arguments decoded from the item's JSON
 * string. A push intent kept in the static mPushIntent by onCreate or onNewIntent becomes a menu
 * selection or an opened message on the next onResume. A badge shows the per-user
 * "new_events_total" preference. It is refreshed on resume and on back stack changes, and through
 * a preference listener registered in onResume and removed in onPause. Every create also schedules
 * an hourly broadcast to DataCheckerAlarmReceiver.
 */
package lt.jalvivia.manodienynas;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Locale;

import lt.jalvivia.manodienynas.fragments.DiaryiumActivityFragment;
import lt.jalvivia.manodienynas.fragments.DiaryiumNavigationDrawerFragment;
import lt.jalvivia.manodienynas.utils.DataCheckerAlarmReceiver;
import lt.jalvivia.manodienynas.utils.entities.MainMenuItem;
import lt.jalvivia.manodienynas.utils.entities.UserData;
import lt.jalvivia.manodienynas.utils.interfaces.FragmentActivityBackPressedListener;

import org.json.JSONException;
import org.json.JSONObject;

public class DiaryiumActivity extends BannerActivity
        implements DiaryiumNavigationDrawerFragment.OnFragmentInteractionListener, FragmentManager.OnBackStackChangedListener {
    private static final String LOG_TAG = "BANNER_ACTIVITY";
    /**
     * Extra keys a push intent may carry. They are read in onResume after onCreate or onNewIntent
     * stores the intent.
     */
    public static final String FRAGMENT_TO_SHOW = "fragment_to_show";
    public static final String FROM_PUSH = "from_push";
    public static final String GRADE_DATE = "grade_date";
    public static final String MESSAGE_ID = "message_id";
    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private DiaryiumNavigationDrawerFragment mNavigationDrawerFragment;

    private Toolbar mToolbar;
    /**
     * Set by a fragment that wants a say on back and up. When it is present, its onBackPressed()
     * must return true for the activity to go on with its own handling.
     */
    private FragmentActivityBackPressedListener mFragmentActivityBackPressedListener = null;
    /**
     * New-events badge in the toolbar; every use checks it for null first.
     */
    private TextView mBubble;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_diaryium);

        // Registered on each create, so onBackStackChanged refreshes the badge and the drawer icon
        // after every push or pop.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mNavigationDrawerFragment = (DiaryiumNavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        LinearLayout toolbar = (LinearLayout) findViewById(R.id.app_bar);
        mBubble = (TextView) toolbar.findViewById(R.id.bubble_new);

        setAdHolder((LinearLayout) findViewById(R.id.ad_holder));

        // A push tapped while this activity was not running starts it with the push intent (a
        // recreation brings the same intent back, and is not a new push).
        if (savedInstanceState == null && getIntent().getBooleanExtra(FROM_PUSH, false))
            mPushIntent = getIntent();

        scheduleDataChecker();
    }

    /**
     * Shows or hides the toolbar shadow view, if the layout has one.
     */
    public void setToolbarShadowVisibility(int visibility) {
        View v = findViewById(R.id.shadow);
        if (v != null)
            v.setVisibility(visibility);
    }

    private void scheduleDataChecker() {
        Intent intent = new Intent(getApplicationContext(), DataCheckerAlarmReceiver.class);
        // The same request code with FLAG_UPDATE_CURRENT yields the same PendingIntent on every
        // create, so AlarmManager replaces the earlier alarm instead of adding another.
        PendingIntent pIntent = PendingIntent.getBroadcast(this, DataCheckerAlarmReceiver.REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The first delivery is due now and later ones roughly hourly. The timing is inexact so
        // the system can batch it, and RTC_WAKEUP wakes the device.
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_HOUR, pIntent); //every hour
    }


    /**
     * The badge shows only for a positive count at the root screen. For example, 3 new events with
     * an empty back stack shows "3", while 0 events, or any stacked fragment, hides it with GONE.
     */
    private void updateBubbleNew(int newEvents) {
        if (mBubble != null) {
            mBubble.setText(String.valueOf(newEvents));
            mBubble.setVisibility(newEvents > 0 && getSupportFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);

        }
    }

    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferensesListener;
    private SharedPreferences mListenedPreferences;
    private OnSharedPreferencesChangeListener mOnSharedPreferencesChangeListener;

    /**
     * Builds a new listener on each call and keeps it in a field. SharedPreferences holds
     * listeners only weakly, so the field keeps this one alive, and onPause needs the same
     * instance and the same preferences to unregister it.
     */
    private void setSharedPreferencesListener(SharedPreferences sharedPreferences) {
        this.mSharedPreferensesListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only the total key moves the badge. Every key, this one included, is also
                // forwarded to the callback set through setOnSharedPreferencesChangeListener.
                if (key.equals("new_events_total")) {
                    int newEvents = sharedPreferences.getInt(key, 0);
                    updateBubbleNew(newEvents);
                }
                // pass the change on to the registered callback
                if (mOnSharedPreferencesChangeListener != null)
                    mOnSharedPreferencesChangeListener.onSharedPreferencesChange(sharedPreferences, key);
            }
        };
        sharedPreferences.registerOnSharedPreferenceChangeListener(mSharedPreferensesListener);
        mListenedPreferences = sharedPreferences;
    }
    /**
     * Static, so a push stored by one instance is seen by the next instance in the same process.
     * onResume clears it once the push is handled.
     */
    private static Intent mPushIntent = null;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        boolean fromPush = intent.getBooleanExtra(FROM_PUSH, false);
        // Non-push intents leave any pending push untouched. setIntent is not called, so
        // getIntent() still returns the starting intent.
        if (fromPush) {
            // always store push intent to show it -> will be shown from onResume.
            mPushIntent = intent;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPushIntent != null) {
            // The push names the menu item by title. With no match, the push is dropped.
            MainMenuItem item = mNavigationDrawerFragment.getItemByTitle(mPushIntent.getStringExtra(FRAGMENT_TO_SHOW));
            // The grade date is stored on the menu item as the JSON text "{date:VALUE}";
            // onMainMenuItemSelected turns such text into fragment arguments.
            if (item != null && mPushIntent.hasExtra(GRADE_DATE))
                item.setFragmentJsonedArguments(String.format(Locale.ENGLISH, "{date:%s}", mPushIntent.getStringExtra(GRADE_DATE)));

            // A message push skips the drawer: ViewMessageFragment is opened over the current
            // content and put on the back stack, and the inbox counter and the total are each
            // lowered by one.
            if (item != null && mPushIntent.hasExtra(MESSAGE_ID)) {
                // open the message by its id
                Bundle bundle = new Bundle();
                bundle.putLong("message_id", mPushIntent.getLongExtra("message_id", 0));
                Fragment fragment = Fragment.instantiate(this, "lt.jalvivia.manodienynas.fragments.ViewMessageFragment", bundle);
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, fragment)
                        .addToBackStack("activity_messages_inbox_string");

                fragmentTransaction.commit();
                updateCounters("activity_messages_inbox_string", -1);
                mPushIntent = null;
            } else if (item != null)
                mNavigationDrawerFragment.selectItem(item);
            // Cleared in every branch, so a push is handled only once, even when no menu item
            // matches.
            mPushIntent = null;
        }

        // Preferences are per user, so their name is recomputed on each resume. The badge is
        // refreshed from them before the listener is attached.
        SharedPreferences sharedPreferences = getSharedPreferences(UserData.load(this).getUserSpecificPreferencesName(), MODE_PRIVATE);
        int newEvents = sharedPreferences.getInt("new_events_total", 0);
        updateBubbleNew(newEvents);
        setSharedPreferencesListener(sharedPreferences);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        int count = getSupportFragmentManager().getBackStackEntryCount();


        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home && count > 0) {
            if (mFragmentActivityBackPressedListener == null || mFragmentActivityBackPressedListener.onBackPressed()) {
                getSupportFragmentManager().popBackStack();
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onMainMenuItemSelected(MainMenuItem item) {

        // Stays null when the item has no JSON arguments, so the fragment or activity then gets no
        // arguments at all.
        Bundle fragmentArguments = null;
        if (item.getFragmentJsonedArguments() != null) {

            fragmentArguments = new Bundle();

            try {

                JSONObject jsonArguments = new JSONObject(item.getFragmentJsonedArguments());
                Iterator<String> keysIterator = jsonArguments.keys();

                // Only string, boolean and int values are copied. For example, {"date":"x","n":2}
                // gives a string "date" and an int "n", while longs, doubles, nulls, arrays and
                // objects are skipped. Malformed JSON throws in the constructor and leaves an
                // empty Bundle.
                while (keysIterator.hasNext()) {
                    String key = keysIterator.next();
                    Object value = jsonArguments.get(key);
                    if (value instanceof String)
                        fragmentArguments.putString(key, (String) value);
                    else if (value instanceof Boolean)
                        fragmentArguments.putBoolean(key, (Boolean) value);
                    else if (value instanceof Integer)
                        fragmentArguments.putInt(key, (Integer) value);

                }

            } catch (JSONException e) {
            }
        }

        if (item.isStartAsActivity()) {
            Intent intent;
            try {
                // For activity items the target name is taken as a class name. If no such class
                // exists, the selection does nothing.
                intent = new Intent(this, Class.forName(item.getTargetFragment()));
                if (fragmentArguments != null)
                    intent.putExtras(fragmentArguments);
                startActivity(intent);
            } catch (ClassNotFoundException e) {
            }

        } else {
            replaceContentFragment(item, fragmentArguments);
        }
    }

    @Override
    public void onMainMenuItemPlusSelected(MainMenuItem item) {
        // Shows the banner if it is hidden. Nothing happens without a banner or when it is already
        // shown.
        if (banner == null)
            return;
        if (!banner.isBannerShown())
            banner.showBanner();
    }

    @Override
    public void onDriverClose(boolean drawerReciclerReloaded) {
        // Only after the drawer list was reloaded is the content fragment told of the account
        // change. The fragment in the container is cast to DiaryiumActivityFragment.
        if (drawerReciclerReloaded) {
            final DiaryiumActivityFragment daf = (DiaryiumActivityFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            daf.onActiveAccountChange();
        }
    }

    @Override
    public void onDriverOpen() {
        // Opening the drawer hides a banner that is showing.
        if (banner == null)
            return;
        if (banner.isBannerShown())
            banner.hideBanner();
    }

    public int getContentHolder() {
        return R.id.fragment_container;
    }

    public DiaryiumNavigationDrawerFragment getNavigationDrawerFragment() {
        return mNavigationDrawerFragment;
    }

    public void setFragmentActivityBackPressedListener(FragmentActivityBackPressedListener l) {
        mFragmentActivityBackPressedListener = l;
    }

    private void replaceContentFragment(MainMenuItem item, Bundle arguments) {
        setTitle(item.getTitleString(this));
        Fragment fragment = Fragment.instantiate(this, item.getTargetFragment(), arguments);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Stackable items are added on top of the current fragment and named on the back stack by
        // their title. Any other item first clears the whole stack, one synchronous pop per entry
        // counted beforehand, and then replaces the content, tagged with its class name.
        if (item.isAddToBackStack())
            transaction.add(R.id.fragment_container, fragment).addToBackStack(item.getTitleString(this));
        else {
            int entriesCount = getSupportFragmentManager().getBackStackEntryCount();

            for (int i = 0; i < entriesCount; i++)
                getSupportFragmentManager().popBackStackImmediate();

            transaction.replace(R.id.fragment_container, fragment, item.getTargetFragment());
        }

        transaction.commit();
    }


    /**
     * Back is handled in this order: an open drawer is closed, then the listener may veto, then a
     * stacked fragment is popped, then a shown banner is hidden. After that, an activity started
     * for a result returns RESULT_OK with an empty intent, and only otherwise does the default
     * behaviour run.
     */
    @Override
    public void onBackPressed() {
        // If drawer is open, close the drawer.
        if (mNavigationDrawerFragment.isDrawerOpen())
            mNavigationDrawerFragment.closeDrawer();
        else if (mFragmentActivityBackPressedListener == null || mFragmentActivityBackPressedListener.onBackPressed()) {
            int attachedFragments = getSupportFragmentManager().getBackStackEntryCount();
            // if attached fragments count is zero -> we are in main fragment
            if (attachedFragments > 0) {
                getSupportFragmentManager().popBackStack();

            } else if (banner != null && banner.isBannerShown())
                banner.hideBanner();
            else if (getCallingActivity() != null) {
                Intent data = new Intent();
                setResult(RESULT_OK, data);
                finish();
            } else
                super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving with the drawer open closes it, so the screen comes back without it.
        if (mNavigationDrawerFragment.isDrawerOpen())
            mNavigationDrawerFragment.closeDrawer();

        // Unregistered from the preferences it was registered on, which an account switch since
        // the resume does not change.
        if (mSharedPreferensesListener != null) {
            mListenedPreferences.unregisterOnSharedPreferenceChangeListener(mSharedPreferensesListener);
        }
    }

    @Override
    public void onBackStackChanged() {

        ActionBarDrawerToggle drawerToggle = mNavigationDrawerFragment.getDrawerToggle();

        // Here the badge is only switched between INVISIBLE and VISIBLE, and only when the stored
        // total is positive. With a zero total it stays as updateBubbleNew left it.
        int entriesCount = getSupportFragmentManager().getBackStackEntryCount();
        if (mBubble != null && getSharedPreferences(UserData.load(this).getUserSpecificPreferencesName(), MODE_PRIVATE).getInt("new_events_total", 0) > 0)
            mBubble.setVisibility(entriesCount > 0 ? View.INVISIBLE : View.VISIBLE);


        //set icons
        mNavigationDrawerFragment.animateDrawer(entriesCount == 0 ? 1 : 0, entriesCount == 0 ? 0 : 1);
        //redraw icons
        drawerToggle.syncState();
    }

    public boolean isDrawerOpen() {
        return mNavigationDrawerFragment.isDrawerOpen();
    }

    public interface NfcActionListener {
        void OnNfcAction(Intent intent);
    }

    /**
     * Adds val to both the per-title counter and the total; for example, a title count of 2, a
     * total of 5 and val -1 become 1 and 4. Each commit writes everything put on the editor so
     * far, and force_reload is set to true. While resumed, the change to the total reaches the
     * badge through the registered listener.
     */
    public void updateCounters(String title, int val) {
        SharedPreferences prefs = getSharedPreferences(UserData.load(this).getUserSpecificPreferencesName(), MODE_PRIVATE);
        int value = prefs.getInt(title, 0);
        value += val;
        int newEventsTotal = prefs.getInt("new_events_total", 0);
        newEventsTotal += val;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(title, value).commit();
        editor.putInt("new_events_total", newEventsTotal).commit();
        editor.putBoolean("force_reload", true).commit();
    }

    public void setToolbarTitleColor(int color) {
        if (mToolbar != null)
            mToolbar.setTitleTextColor(color);
    }

    /**
     * Only sets force_reload to true; nothing in this class reads it.
     */
    public void forceDrawerReload() {
        getSharedPreferences(UserData.load(this).getUserSpecificPreferencesName(), MODE_PRIVATE).edit().putBoolean("force_reload", true).commit();
    }

    /**
     * A single callback that a new call replaces. It receives every preference change while the
     * activity is resumed, after the badge handling.
     */
    public void setOnSharedPreferencesChangeListener(OnSharedPreferencesChangeListener l) {
        mOnSharedPreferencesChangeListener = l;
    }

    public interface OnSharedPreferencesChangeListener {

        void onSharedPreferencesChange(SharedPreferences prefs, String key);

    }
}
