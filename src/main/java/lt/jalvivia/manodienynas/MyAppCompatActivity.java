/*
 * Base activity that the app's screens extend to share menu handling, reapplying the saved locale,
 * a login check, analytics screen hits and two kinds of banner ad. On resume it sends a user who
 * is not logged in to the splash screen. Otherwise it fills ads_holder with an AdsLayout whose
 * request carries account, device and size data, or it sets up a standard AdView in the holder a
 * subclass registered through setAdHolder. When the AdsLayout reports back through onLoad, the
 * AdView is paused if the custom banner has content, and created or resumed if it has none. The
 * post helper sends a JSON request behind the shared progress dialog for subclasses that also
 * implement IDiaryActivity.
 */
package lt.jalvivia.manodienynas;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Locale;

import lt.jalvivia.idamasads.AdsLayout;
import lt.jalvivia.idamasads.http.AdsRequest;
import lt.jalvivia.manodienynas.utils.DiaryProgressDialog;
import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.IDiaryActivity;
import lt.jalvivia.manodienynas.utils.UserType;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONPoster;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONResponseHandler;
import lt.jalvivia.manodienynas.utils.entities.UserData;
import lt.jalvivia.manodienynas.utils.interfaces.OnActiveAccountChangeListener;

public class MyAppCompatActivity extends AppCompatActivity implements
		AdsLayout.BannerLoadListener {
	private final String LOG_TAG = "MY_APP_COMPAT";
	public final int REQUEST_CODE = 109;
	private OnActiveAccountChangeListener mOnActiveAccountChangeListener = null;
	private AdsLayout adsLayout;
	private LinearLayout adsHolder;
	/**
	 * Last orientation seen by onConfigurationChanged; it starts at 0, which matches neither
	 * portrait nor landscape, so the first real orientation value always counts as a change.
	 */
	private int orientation = 0;

	/**
	 * Standard banner from the ads library, created lazily by setAdView and kept so onLoad can
	 * pause or resume it instead of adding a second one.
	 */
	private AdView mAdView;
	private ViewGroup mAdHolder;

	public void setOnActiveAccountChangeListener(
			OnActiveAccountChangeListener onActiveAccountChangeListener) {
		this.mOnActiveAccountChangeListener = onActiveAccountChangeListener;
	}

	/**
	 * True between onResume and onPause; subclasses can read it to tell whether the screen is in
	 * front.
	 */
	protected Boolean isVisible = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The user-type switch is shown only when the account has more than one type; e.g. two
		// types show it and one type hides it.
		MenuItem typeItem = menu.findItem(R.id.user_type);
		if (typeItem != null) {
			typeItem.setVisible(Globals.getInstance().getUserTypes().size() > 1);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean selected = true;
		// Home finishes every screen except DiaryiumActivity, whose home press falls through to
		// the superclass handling.
		if (item.getItemId() == android.R.id.home && !(this instanceof DiaryiumActivity)) {
			finish();
		} else if (item.getItemId() == R.id.logout) {
			logout();
		} else if (item.getItemId() == R.id.user_type) {
			changeUserType();
		} else {
			selected = super.onOptionsItemSelected(item);
		}

		return selected;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		SharedPreferences sharedPref = getSharedPreferences(
				"myLoginPrefs", Context.MODE_PRIVATE);
		// The locale saved in myLoginPrefs, defaulting to lt, is applied over the incoming
		// configuration so resources keep the saved language rather than the one in newConfig.
		String myLocaleName = sharedPref.getString("locale", "lt");
		Locale myLocale = new Locale(myLocaleName);
		if (myLocale != null) {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				// Turning the title off and on again makes the action bar redraw its title after
				// the locale switch.
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setDisplayShowTitleEnabled(true);
			}

			// A copy is edited so newConfig stays as passed in; Locale.setDefault also makes the
			// saved locale the default for later formatting.
			Configuration config = new Configuration(newConfig);
			config.locale = myLocale;
			Locale.setDefault(myLocale);
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());
		}

		//Request banner with updated dimensions
		int newOrientation = newConfig.orientation;
		// Only an orientation change reloads the custom banner, because its request carries the
		// screen width in dp; e.g. turning to landscape sends a wider value.
		if (orientation != newOrientation) {
			if (adsLayout != null) {
				reloadADS(adsLayout);
			}

			orientation = newOrientation;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Globals.getInstance().setVisibleActivity(this.getClass().getSimpleName());
		isVisible = true;
		// Every screen except LoginActivity needs a logged-in session; without one, the splash
		// screen starts with CLEAR_TOP and this activity finishes, so no ads or analytics run.
		if (!Globals.getInstance().isLoggedIn() && !(this instanceof LoginActivity)) {
			Intent i = new Intent(this, SplashScreenActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		} else {
			adsHolder = (LinearLayout) findViewById(R.id.ads_holder);

			// Non-Plus users whose layout has an ads_holder get a new AdsLayout on each resume,
			// replacing the old one. The standard AdView is set up here only when that branch is
			// not taken and willShowAdView holds.
			if (!Globals.getInstance().isDiaryiumPlus() && adsHolder != null) {
				adsLayout = new AdsLayout(this);
				adsLayout.setSize(70);
				// This activity is the listener, so onLoad decides whether the standard AdView
				// also shows.
				adsLayout.setBannerLoadListener(this);
				adsHolder.removeAllViews();
				adsHolder.addView(adsLayout);
				reloadADS(adsLayout);
			} else if (willShowAdView()) {
				setAdView();
			}

			// DiaryiumActivity sends no screen hit from here; the hit name is the runtime class's
			// simple name, so each subclass is reported separately.
			if (!(this instanceof DiaryiumActivity)) {
				// Send screen
				Tracker tracker = Globals.getInstance().getDefaultTracker();
				String name = this.getClass().getSimpleName();
				tracker.setScreenName(name);
				tracker.enableAdvertisingIdCollection(true);
				tracker.send(new HitBuilders.ScreenViewBuilder().build());
			}
		}
	}

	/**
	 * Builds the custom banner request from saved credentials, the active user type, school and
	 * child, device details and sizes, then hands it to the layout to load. Globals must already
	 * hold an active user type and school, and for non-teachers an active child, because their
	 * getters' results are used directly.
	 */
	private void reloadADS(AdsLayout adsLayout) {
		//Get device dimensions
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		UserData ud = UserData.load(getApplicationContext());
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("username", ud.getUsername());
		params.put("password", ud.getPassword());

		UserType ut = Globals.getInstance().getUserType();
		params.put("user_id", String.valueOf(Globals.getInstance().UserID()));
		params.put("user_type", String.valueOf(ut.getType()));
		params.put("school_id", String.valueOf(
				Globals.getInstance().getActiveSchool().getId()));
		// child_id is sent for every user type except TEACHER.
		if (!ut.equals(UserType.TEACHER)) {
			params.put("child_id",
					String.valueOf(Globals.getInstance().ActiveChild().getId()));
		}

		params.put("os_type", "Android");
		params.put("os_version", Globals.getOsVersion());
		params.put("device_model", Globals.getDeviceModel());

		//Pass dimensions
		params.put("screen_width",
				String.valueOf(Globals.getInstance().pxToDp(displaymetrics.widthPixels)));
		// Screen width and banner height are both sent in dp, not pixels; the height is read from
		// the layout params, so the layout must already be attached to its holder.
		params.put("ads_height",
				String.valueOf(Globals.getInstance()
						.pxToDp(adsLayout.getLayoutParams().height)));

		// The activity's simple class name tells the server which screen is asking.
		params.put("activity", this.getClass().getSimpleName());

		AdsRequest adRequest = new AdsRequest.Builder(
				Globals.ADS_URL)
				.addParams(params).build();
		adsLayout.loadContent(adRequest);
	}

	/**
	 * Passes clear_all=true, the current login as email and autologin=false to LoginActivity;
	 * CLEAR_TOP removes the activities above an existing LoginActivity in the task.
	 */
	public void logout() {
		Intent logout = new Intent(this, LoginActivity.class);
		logout.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		logout.putExtra("clear_all", true);
		logout.putExtra("email", Globals.getInstance().login());
		logout.putExtra("autologin", false);

		startActivity(logout);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The custom banner holder is hidden while the activity is not in front.
		if (adsHolder != null) {
			adsHolder.setVisibility(View.GONE);
		}

		// Clearing the visible activity name and isVisible shows that this screen is no longer in
		// front until its next onResume.
		Globals.getInstance().setVisibleActivity(null);
		isVisible = false;
		DiaryProgressDialog.dismiss();
	}

	/**
	 * Does nothing unless the subclass implements IDiaryActivity, which receives the JSON result;
	 * the shared progress dialog is shown and marked as in transaction before the request starts.
	 */
	protected void post(RequestParams params, String url) {
		if (this instanceof IDiaryActivity) {
			JSONResponseHandler handler = new JSONResponseHandler(
					(IDiaryActivity) this, true);
			JSONPoster poster = new JSONPoster(handler);

			DiaryProgressDialog.show(getResources().getString(
					R.string.progressText).toString(), this);
			DiaryProgressDialog.isInTransaction = true;
			poster.post(this, url, params);
		}
	}

	public void changeUserType() {
		// The stored user type is reset to NONE before returning to LoginActivity with CLEAR_TOP.
		Globals.getInstance().setUserType(UserType.NONE);
		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * The standard AdView is for every user type except TEACHER, and only when Plus is off.
	 */
	public boolean willShowAdView() {
		return !Globals.getInstance().getUserType().equals(UserType.TEACHER)
				&& !Globals.getInstance().isDiaryiumPlus();
	}

	@Override
	public void onLoad(AdsLayout banner, boolean hasContent) {
		// Runs when the custom banner finishes loading. With content, the AdView is paused;
		// without content, it is created on first need or resumed. Nothing happens until
		// setAdHolder has supplied a holder.
		if (this.willShowAdView()) {
			if (mAdHolder != null) {
				if (hasContent) {
					if (mAdView != null) {
						mAdView.pause();
					}
				} else {
					if (mAdView == null) {
						setAdView();
					} else {
						mAdView.resume();
					}
				}
			}
		}
	}

	public void setAdHolder(ViewGroup adHolder) {
		this.mAdHolder = adHolder;
	}

	private void setAdView() {
		// Creates the AdView at most once per activity, and only after setAdHolder; CHILD users
		// get their own unit id, every other type gets the general one.
		if (mAdHolder != null && mAdView == null) {
			mAdView = new AdView(this);
			mAdView.setAdSize(AdSize.BANNER);

			String unitId;
			switch (Globals.getInstance().getUserType()) {
				case CHILD:
					unitId = getString(R.string.banner_ad_unit_child_id);
					break;
				default:
					unitId = getString(R.string.banner_ad_unit_id);
					break;
			}

			mAdView.setAdUnitId(unitId);

			AdRequest adRequest = makeAdRequest();
			mAdView.loadAd(adRequest);
			mAdHolder.addView(mAdView);
		}
	}

	protected AdRequest makeAdRequest() {
		// Ads are marked child-directed only for CHILD users.
		AdRequest.Builder builder = new AdRequest.Builder()
				.tagForChildDirectedTreatment(Globals.getInstance().getUserType() == UserType.CHILD);

		// Gender code 1 maps to male and 2 to female; any other value, such as 0, is sent as
		// unknown.
		switch (Globals.getInstance().getGender()) {
			case 1:
				builder.setGender(AdRequest.GENDER_MALE);
				break;
			case 2:
				builder.setGender(AdRequest.GENDER_FEMALE);
				break;
			default:
				builder.setGender(AdRequest.GENDER_UNKNOWN);
				break;
		}

		if (Globals.getInstance().getBirthday() != null) {
			builder.setBirthday(Globals.getInstance().getBirthday());
		}

		// Each device listed in ad_test_devices is registered as a test device.
		for (String device : getResources().getStringArray(R.array.ad_test_devices)) {
			builder.addTestDevice(device);
		}

		String[] testDevices = getResources().getStringArray(R.array.ad_test_devices);
		for (String device : testDevices) {
			builder.addTestDevice(device);
		}

		return builder.build();
	}
}
