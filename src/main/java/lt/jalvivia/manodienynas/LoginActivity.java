/*
 * Runs the login screen. It restores the saved locale and credentials, posts the username and
 * password to the "child_list" service and routes the reply. A 406 status opens an
 * email-confirmation prompt, which posts to "validate_user". Any other reply is parsed as the
 * child list and leads through version and user-type checks, the privacy policy, location-service
 * setup and choice of the active school or child. It ends in DiaryiumActivity, sometimes after an
 * interstitial ad. The requestedAction field tells the shared handlingDone callback how to read
 * each reply, and the autoLogin flag, set in onCreate and onActivityResult, is consumed in
 * onStart.
 */
package lt.jalvivia.manodienynas;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.loopj.android.http.RequestParams;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lt.jalvivia.manodienynas.gps.GcmRegistrator;
import lt.jalvivia.manodienynas.gps.servises.GEOService;
import lt.jalvivia.manodienynas.utils.DiaryProgressDialog;
import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.IDiaryActivity;
import lt.jalvivia.manodienynas.utils.LanguageSelector;
import lt.jalvivia.manodienynas.utils.Notification;
import lt.jalvivia.manodienynas.utils.PromptDialogListener;
import lt.jalvivia.manodienynas.utils.UserType;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONPoster;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONResponseHandler;
import lt.jalvivia.manodienynas.utils.entities.SchoolEntity;
import lt.jalvivia.manodienynas.utils.entities.SimpleResponse;
import lt.jalvivia.manodienynas.utils.entities.UserData;
import lt.jalvivia.manodienynas.utils.fragment_dialogs.PromptDialog;
import lt.jalvivia.manodienynas.utils.fragment_dialogs.SelectDialogFragment;
import lt.jalvivia.manodienynas.utils.parser.ChildListParser;
import lt.jalvivia.manodienynas.utils.parser.SimpleResponseJSONParser;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends MyAppCompatActivity implements IDiaryActivity,
		SelectDialogFragment.OnItemClickedListener ,PromptDialogListener {
	/**
	 * Both server requests answer through handlingDone, so this records which one is in flight.
	 * getChildList sets GET_CHILD_LIST and onPositiveClick sets CONFIRM_EMAIL, each before
	 * posting.
	 */
	private enum RequestedAction{
		GET_CHILD_LIST, CONFIRM_EMAIL
	}

	/**
	 * Request codes for startActivityForResult; onActivityResult branches on them to decide
	 * whether to log in again or copy back an email.
	 */
	public final static int REQ_CODE = 1;
	public final static int REQ_CODE_PRIVACY = 2;
	public final static int REQ_CODE_FORGOT = 3;
	// Request keys
	public final static String EMAIL_EXTRA = "email";
	/**
	 * Only the presence of this extra matters: CheckForLogOut ignores its value.
	 */
	public final static String CLEAR_ALL_EXTRA = "clear_all";
	/**
	 * This extra can only switch auto login off, never on, because it is combined with an AND in
	 * onCreate.
	 */
	public final static String AUTOLOGIN_EXTRA = "autologin";
	// Pref keys
	public final static String PREFS_NAME = "myLoginPrefs";
	public final static String PREFS_USERNAME = "username";
	/**
	 * Also used as an intent extra key when the screen restarts after a language change, so the
	 * typed password survives the restart.
	 */
	public final static String PREFS_PASSWORD = "password";
	public final static String PREFS_CHECK = "saveInfo";
	public final static String PREFS_LOCALE = "locale";
	
	private final String LOG_TAG = "LOGIN ACTIVITY";
	private String loginName = "";
	private String password = "";
	/**
	 * Loaded from prefs; decides whether the stored password is filled in and whether the checkbox
	 * starts checked.
	 */
	private Boolean saveInfoCheck = false;
	private CheckBox chkBox;
	private EditText txtViewLogin;
	private EditText txtViewPassword;
	/**
	 * Set in onCreate or onActivityResult and consumed, then reset, in onStart.
	 */
	private boolean autoLogin = false;
	/**
	 * True only between onResume and onPause; handlingError uses it so no notification is shown
	 * while the screen is in the background.
	 */
	private boolean active = false;
	private RequestedAction requestedAction;

	private LanguageSelector mLanguageSelector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load preferred locale
		String locale = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREFS_LOCALE, "lt");
		// Applied before setContentView so the layout is inflated with strings in the chosen
		// language; "lt" is used when nothing is saved.
		updateLocale(locale);

		// setting activity layout
		setContentView(R.layout.activity_login);

		// Runs before getLoginInfo, so after a logout the blanked username and password are what
		// get loaded into the fields.
		CheckForLogOut();

		// fetching all necessary forms or data in activity
		txtViewLogin = (EditText) findViewById(R.id.edtEmail);
		txtViewPassword = (EditText) findViewById(R.id.edtPassword);
		chkBox = (CheckBox) findViewById(R.id.checkBox1);

		// retrieving user login name and password stored in system memory
		getLoginInfo();

		// setting obtained values to fields
		txtViewLogin.setText(loginName);
		// The stored password is shown only if the user had ticked the save box on an earlier
		// login.
		if (saveInfoCheck) {
			txtViewPassword.setText(password);
		}


		// an email passed with the intent replaces the stored login name
		if (getIntent().hasExtra(EMAIL_EXTRA)) {
			txtViewLogin.setText(getIntent().getStringExtra(EMAIL_EXTRA));
		}
		// Present when the screen was relaunched by the language selector.
		if (getIntent().hasExtra(PREFS_PASSWORD)) {
			txtViewPassword.setText(getIntent().getStringExtra(PREFS_PASSWORD));
		}

		// retrieving and setting user current check box state
		chkBox.setChecked(saveInfoCheck);

		// checking if login name is filled and password is set to automatically logging in with login name and password
		if (txtViewLogin.getText().length() > 0 && txtViewPassword.getText().length() > 0 && chkBox.isChecked()) {
			// Auto login needs a non-empty login, a non-empty password and the box checked; for
			// example, an empty password field leaves autoLogin false.
			autoLogin = true;
		}

		if (getIntent().hasExtra(AUTOLOGIN_EXTRA)) {
				// true && false gives false, so a caller can suppress auto login; when the stored
				// state did not qualify, a true extra changes nothing.
				autoLogin = autoLogin && getIntent().getBooleanExtra(AUTOLOGIN_EXTRA, false);
		}

		// Button press activating check
 		Button btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 * @param v is button press
			 */
			public void onClick(View v) {
                // The button follows the same path as auto login.
                getChildList();
			}
		});

		setupLanguageSelector();

		Button forgotPassword = (Button)findViewById(R.id.forgot_password);
		forgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent forgotPasswordIntent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
				// Prefills the recovery screen with whatever is typed; an email it returns is
				// copied back in onActivityResult.
				forgotPasswordIntent.putExtra(EMAIL_EXTRA, txtViewLogin.getText().toString());

				startActivityForResult(forgotPasswordIntent, REQ_CODE_FORGOT);
			}
		});

		// The ad starts loading at creation so it may be ready by the time login succeeds.
		initInterstitial();
	}

	private void requestGcmToken(){
		// Called only from startNextActivity, once a user type is known.
		GcmRegistrator gcmRegistrator = new GcmRegistrator(getBaseContext());
		gcmRegistrator.register();
	}

	private void setupLanguageSelector(){
		mLanguageSelector = (LanguageSelector)findViewById(R.id.language_selector);

		// The codes "lt", "ru" and "en" are stored under PREFS_LOCALE and passed to updateLocale
		// on the next create.
		mLanguageSelector.addItem(new LanguageSelector.Language(ContextCompat.getDrawable(this, R.drawable.ic_lithuania_round_icon), "lt"));
		mLanguageSelector.addItem(new LanguageSelector.Language(ContextCompat.getDrawable(this, R.drawable.ic_russia_round_icon), "ru"));
		mLanguageSelector.addItem(new LanguageSelector.Language(ContextCompat.getDrawable(this, R.drawable.ic_united_kingdom_round_icon), "en"));

		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Passes null when no locale was ever saved, unlike onCreate, which falls back to "lt".
		mLanguageSelector.setSelected(prefs.getString(PREFS_LOCALE, null));
		mLanguageSelector.setListener(new LanguageSelector.OnSelectListener() {
			@Override
			public void onSelect(String newLocale) {
				// Update preferred locale
				prefs.edit().putString(PREFS_LOCALE, newLocale).commit();

				// The locale is applied only in onCreate, so the app restarts through its launch
				// intent and carries the typed email and password as extras. finish() then closes
				// this instance.
				Intent i = getPackageManager()
						.getLaunchIntentForPackage(getPackageName() );
				i.putExtra(EMAIL_EXTRA, txtViewLogin.getText().toString());
				i.putExtra(PREFS_PASSWORD, txtViewPassword.getText().toString());
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
			}
		});

	}

	/**
	 * Checking if full logout action was created
	 */
	private void CheckForLogOut() {
		// retrieving from intent extra logged out command when user pressed logout
		if (getIntent().hasExtra(CLEAR_ALL_EXTRA)) {
			// clear login credentials previous saved
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(PREFS_USERNAME, "").
		    putString(PREFS_PASSWORD, "").apply();

			// clear previously received information
			Globals.getInstance().cleanup(true);
		}
	}

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStart()
     */
	@Override
	protected void onStart() {
		// Sent once: a later start (back from the ad or another screen) does not log in again.
		if (autoLogin) {
			// Cleared before the call, so a failed attempt does not repeat on every start.
			autoLogin = false;
			getChildList();
		}

		super.onStart();
	}

	/**
	 * Retrieving child lists from web service
	 */
	private void getChildList() {
		// Set before posting so handlingDone reads the reply as a child list.
		requestedAction = RequestedAction.GET_CHILD_LIST;
		// Passes false, while the logout path in CheckForLogOut passes true.
		Globals.getInstance().cleanup(false);

		loginName = txtViewLogin.getText().toString();
		password = txtViewPassword.getText().toString();

		// The username is always saved. The password is written only when the box is checked;
		// otherwise the stored entry is left as it was, and the saved false flag keeps onCreate
		// from showing it.
		getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(PREFS_USERNAME, loginName).commit();
		if (chkBox.isChecked()) {
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(PREFS_PASSWORD, password).commit();
		}
		getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(PREFS_CHECK, chkBox.isChecked()).commit();

		// Kept in Globals because onPositiveClick reads these credentials back for the
		// email-confirmation request.
		Globals.getInstance().login(loginName);
		Globals.getInstance().password(password);

		// Saving user credentials in UserData object
		DiaryProgressDialog.show(getResources().getString(R.string.progressText).toString() ,this);
		UserData ud = UserData.load(this);
		ud.setUsername(loginName);
		ud.setPassword(password);

		// Sent as form parameters; JSONResponseHandler reports back to this activity through
		// handlingDone or handlingError.
		RequestParams params = new RequestParams();
		params.put("username", loginName);
		params.put("password", password);
		JSONResponseHandler jsonHandler = new JSONResponseHandler(this, true);
		JSONPoster poster = new JSONPoster(jsonHandler);
		poster.post(this, "child_list", params);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
        active = true;
		// onPause dismisses the progress dialog, so it is shown again here if a request was still
		// marked in transaction.
		if (DiaryProgressDialog.isInTransaction)
			DiaryProgressDialog.show(getResources().getString(R.string.progressText).toString(), this);
		super.onResume();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
        active = false;
        DiaryProgressDialog.dismiss();
		super.onPause();
	}

	/**
	 * Load user information from system memory
	 */
	public void getLoginInfo() {
		// retrieving login credentials and checkbox state
		loginName = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREFS_USERNAME,
                loginName);
		// The defaults are the current field values, so on a first run these stay "" and false.
		password = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREFS_PASSWORD,
                password);
		saveInfoCheck = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(PREFS_CHECK,
                saveInfoCheck);
	}

    /*
     * (non-Javadoc)
     *
     * @see IDiaryActivity#handlingDone
     */
	@Override
	public void handlingDone(Object o) {
		// Parsed once for both cases; the result may be null, and each branch checks for that.
		SimpleResponse simpleResponse = SimpleResponseJSONParser.parse(o.toString());

		switch(requestedAction){
			case GET_CHILD_LIST:
				// A null parse or any other status is handed to the child-list parser.
				if(simpleResponse != null && simpleResponse.getStatus() == 406 /*un-confirmed email*/){
					confirmEmail(simpleResponse);
				}else {
					handlingDoneBackport(o.toString());
				}
				break;
			case CONFIRM_EMAIL:
				// Only a non-200 status is acted on; a 200 reply ends here without further action
				// from this method.
				if(simpleResponse != null && simpleResponse.getStatus() != HttpURLConnection.HTTP_OK){
					handlingError(simpleResponse.getMessage());
				}
				break;
		}
	}

	private void confirmEmail(SimpleResponse response){
		String message = response.getData();
		String email = "";

		try {
			// The email comes from the "info" key of the JSON in the response data; if that fails
			// it stays "" and the prompt opens with an empty value.
			email = new JSONObject(message).getString("info");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// This activity listens to the prompt, so its buttons and input-length check come back to
		// onPositiveClick, onNegativeClick and isPositiveButtonDisabled.
		PromptDialog pd = PromptDialog.newInstance(email, response.getMessage());
		pd.setPromptDialogListener(this);
		pd.show(getSupportFragmentManager(), "CONFIRM_EMAIL_PROMPT");
	}

	private void handlingDoneBackport(String response){
		ChildListParser clp = new ChildListParser();
		// ChildListParser returns a JSONObject with an "error" field on failure; any other result
		// counts as success, and the checks below read their state from Globals.
		Object parse_result = clp.parse(response);

		if (parse_result instanceof JSONObject) {
			try {
				Notification.show(this, ((JSONObject) parse_result).getString("error"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {

			// checking if current version is actual for user
			if (Globals.getInstance().Version() <= Globals.getVersion(this)) {
				// checking if user type was declared in previous method
				if (Globals.getInstance().getUserType() == UserType.NONE) {
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

					HashMap<String, String> userTypes = new HashMap<>();

					// Builds a map from type code (as a string) to a localized label, using each
					// type's key as a string resource name. Only types with a key that appear in
					// getUserTypes are included, and onItemClicked parses the map key back into an
					// int.
					for(UserType type: UserType.values()){
						if(type.getKey() != null){
							if(Globals.getInstance().getUserTypes().contains(type.getType())) {
								int id = getResources().getIdentifier(type.getKey(), "string", getPackageName());
								userTypes.put(String.valueOf(type.getType()), getString(id));
							}
						}
					}

					if(userTypes.isEmpty()){
						Notification.show(this, getResources().getString(R.string.wrong_user_type));
					}else {
						// If isVisible is false, the dialog is skipped and this branch ends
						// without showing anything.
						if (isVisible) {
							SelectDialogFragment sdf = SelectDialogFragment.newInstance(
									getResources().getString(R.string.select_user_type),
									userTypes,
									null);
							sdf.setOnItemClickListener(this);
							sdf.show(ft, "userTypeDialog");
						}
					}
				} else{
					// A user type is already known, so the selection dialog is not needed.
					startNextActivity();
				}
			} else {
				Notification.show(this, getResources().getString(R.string.version_error_text));
			}
		}
	}

    /**
     * Test user credentials and create DiaryiumActivity
     */
	private void startNextActivity(){
		// Not accepted yet: the policy screen opens and the user is marked logged in. Its result
		// sets autoLogin, so onStart runs getChildList again after acceptance when the save box is
		// checked.
		if(!Globals.getInstance().isPrivacyPolicyAccepted()){
			Intent in = new Intent(this, PrivacyPolicyActivity.class);
			startActivityForResult(in, REQ_CODE_PRIVACY);
			Globals.getInstance().setLoggedIn(true);
		}else {
			if (Globals.getInstance().getUserType() == UserType.NONE) {
				Notification.show(this, getResources().getString(R.string.wrong_user_type));
			} else {
				requestGcmToken();

				// A CHILD user starts GEOService if it is not already running. Any other type
				// stops it and removes the proximity alert, which needs a PendingIntent with the
				// same action and request code 333 to match the registered one.
				if (Globals.getInstance().getUserType() == UserType.CHILD && !Globals.isServiceRunning(this, GEOService.class.getName())) {
					Intent geoServiceIntent = new Intent(this, GEOService.class);
					startService(geoServiceIntent);
				}else if(Globals.getInstance().getUserType() != UserType.CHILD){
					Intent geoServiceIntent = new Intent(this, GEOService.class);
					stopService(geoServiceIntent);

					LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					String PROX_ALERT_INTENT = "lt.jalvivia.manodienynas.gps.RegionInOutNotification";
					Intent i = new Intent(PROX_ALERT_INTENT);
					PendingIntent pi = PendingIntent.getBroadcast(this,333, i, 0);
					locationManager.removeProximityAlert(pi);
				}

				// check if user is teacher else he will be connected
				if (Globals.getInstance().getUserType() == UserType.TEACHER) {

					// if teacher has no schools, the selection and further finishing should be stopped
					if (Globals.getInstance().getSchoolList().isEmpty()) {
						// A teacher with no schools stops here and is not marked logged in.
						Notification.show(this, getResources().getString(R.string.errNoData));
						return;
					}

					// setting user as a logged in
					Globals.getInstance().setLoggedIn(true);

					// the first school becomes the active one
					for(Map.Entry<Long, SchoolEntity> e : Globals.getInstance().getSchoolList().entrySet()){
						// Takes whichever entry the map yields first and then breaks out.
						Globals.getInstance().setActiveSchool(e.getValue());
						break;
					}

					// finishing activity if started from another activity
					if(getCallingActivity() != null){
						// When opened for a result by another activity, this returns RESULT_OK to
						// it instead of opening the diary.
						setResult(Activity.RESULT_OK);
						finish();
						return;
					}

					// else following activity is opening
					finishLogin();
					return;
				}

                // checking if any child is available
                if (Globals.getInstance().childrenList().size() == 0) {
                    // A non-teacher with no children stays on this screen and is not marked logged
                    // in.
                    Notification.show(this, getResources().getString(R.string.errChildListIsEmpty));
                } else {

                    // setting user as a logged in
                    Globals.getInstance().setLoggedIn(true);

                    // setting default obtained entity to active child
                    if (Globals.getInstance().getUserType() != UserType.TEACHER) {
                        // Teachers returned earlier, so this check always holds. The first child
                        // becomes active, its school becomes the active school, and both ids are
                        // saved in UserData as strings.
                        Globals.getInstance().ActiveChild(Globals.getInstance().childrenList().get(0));
						Globals.getInstance().setActiveSchool(Globals.getInstance().ActiveChild().getSchool());
                        UserData.load(this).setSchoolId(String.valueOf(Globals.getInstance().ActiveChild().getSchool().getId()));
                        UserData.load(this).setChildId(String.valueOf(Globals.getInstance().ActiveChild().getId()));
                    }

					// finishing activity if started from another activity
					if(getCallingActivity() != null && !getCallingActivity().getClassName().equals(LoginActivity.class.getName())){
						setResult(Activity.RESULT_OK);
						finish();
						return;
					}

					// else following activity is opening
					finishLogin();
				}
			}
		}
	}

	private void finishLogin(){
		/** Don't show interstitial ad to users with Diariium+ subscription and teachers*/
		if(Globals.getInstance().isDiaryiumPlus() || Globals.getInstance().getUserType().equals(UserType.TEACHER) || mInterstitialAd == null || !mInterstitialAd.isLoaded()){
			startDiaryActivity();
		}else{
			mInterstitialAd.show();
		}
	}

	private void startDiaryActivity(){
		// Starting next Activity with intent and setting what activity will be opened when choose
		Intent i = new Intent(this, DiaryiumActivity.class);
		// Started for a result so that onActivityResult can decide whether to log in again.
		startActivityForResult(i, REQ_CODE);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_CODE) {
			// A RESULT_OK from the diary leaves autoLogin false. Any other code, such as
			// RESULT_CANCELED on back, sets it true, so onStart runs getChildList again.
			autoLogin = resultCode != Activity.RESULT_OK;
		}

		// returning from the privacy policy screen
		if (requestCode == REQ_CODE_PRIVACY) {
			// Auto login follows only when the policy was accepted and the save box is checked.
			autoLogin = chkBox.isChecked() && resultCode == Activity.RESULT_OK;
		}

		// The recovery screen may return an email, which replaces the login field.
		if(requestCode == REQ_CODE_FORGOT && data != null && data.hasExtra(EMAIL_EXTRA)){
			txtViewLogin.setText(data.getStringExtra(EMAIL_EXTRA));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    /*
     * (non-Javadoc)
     *
     * @see IDiaryActivity#handlingError
     */
	@Override
	public void handlingError(String error) {
        // Errors that arrive while paused are dropped rather than shown.
        if(active)
		    Notification.show(this, error);
	}

	private void updateLocale(String localeName){
		Configuration config = getResources().getConfiguration();
		// Changes the resource configuration in place; loadErrors rebuilds the error texts so
		// later messages use the new language.
		config.locale = new Locale(localeName);
		getResources().updateConfiguration(config, null);

		//Regenerate error text with new language
		Globals.getInstance().loadErrors();
	}

	@Override
	public void onItemClicked(String key, ArrayList<String> selectedItems) {
		// isInTransaction is set so onResume shows the progress dialog again if the next step
		// pauses this screen, for example to open the policy screen.
		DiaryProgressDialog.show(getResources().getString(R.string.progressText).toString() ,this);
		DiaryProgressDialog.isInTransaction = true;
		// The key is the type code string placed in the map by handlingDoneBackport.
		Globals.getInstance().setUserType(UserType.valueOf(Integer.parseInt(key)));
		UserData.load(this).setUserType(Integer.parseInt(key));
		startNextActivity();
	}

	@Override
	public void onPositiveClick(PromptDialog dialog) {
		dialog.dismiss();
		DiaryProgressDialog.show(getResources().getString(R.string.progressText).toString(), this);

		// Switched before posting so handlingDone treats the reply as an email confirmation.
		requestedAction = RequestedAction.CONFIRM_EMAIL;

		RequestParams params = new RequestParams();
		// Reuses the credentials that getChildList stored in Globals, together with the typed
		// email.
		params.put("username", Globals.getInstance().login());
		params.put("password", Globals.getInstance().password());
		params.put("email", dialog.getInputFeild().getText().toString());
		JSONResponseHandler jsonHandler = new JSONResponseHandler(this, true);
		JSONPoster poster = new JSONPoster(jsonHandler);
		// Posted to a URL built from Globals.LOGIN_SERVICE_URL_LNG and the user language;
		// Locale.ENGLISH keeps the formatting independent of the device locale.
		poster.post(this, "validate_user", params,
				String.format(Locale.ENGLISH, Globals.LOGIN_SERVICE_URL_LNG, Globals.getInstance().getUserLanguage()));
	}

	@Override
	public void onNegativeClick(PromptDialog dialog) {
		dialog.dismiss();
	}

	@Override
	public boolean isPositiveButtonDisabled(PromptDialog dialog) {
		// The confirm button stays disabled below three characters: "ab" disables it and "a@b"
		// enables it.
		return dialog.getInputFeild().getText().length() < 3;
	}

	/**
	 * Created in initInterstitial; finishLogin checks it for null and for a loaded ad.
	 */
	InterstitialAd mInterstitialAd;

	private void requestNewInterstitial() {
		mInterstitialAd.loadAd(makeAdRequest());
	}

	private void initInterstitial(){
		mInterstitialAd = new InterstitialAd(this);

		String unitId = "";

		// The unit id depends on the user type Globals holds when the screen is created: CHILD
		// gets the child unit and every other type gets the general one.
		switch(Globals.getInstance().getUserType()) {
			case CHILD:
				unitId = getString(R.string.interstitial_ad_unit_child_id);
				break;
			default:
				unitId = getString(R.string.interstitial_ad_unit_id);
				break;
		}

		mInterstitialAd.setAdUnitId(unitId);

		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				// A new ad is requested for the next login, and the diary opens, so the ad path
				// ends the same way as the direct path.
				requestNewInterstitial();
				startDiaryActivity();
			}
		});
		requestNewInterstitial();
	}
}
