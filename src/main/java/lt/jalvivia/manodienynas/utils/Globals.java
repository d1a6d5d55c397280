/*
 * Application subclass that holds the app's process-wide session state and shared helpers.
 * onCreate publishes the instance through getInstance and loads the error-message table from an
 * XML resource. Login data, children, schools, per-school user ids, receiver types and messages
 * live in fields that callers read and replace through accessors. Choosing an active child sets
 * the active school, which swaps the current user id and empties the receiver types, while cleanup
 * resets the session. Service endpoints are built from a configurable base URL plus path
 * templates, and static helpers cover dates, geometry, app versions, resources and SMS intents.
 */
package lt.jalvivia.manodienynas.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lt.jalvivia.manodienynas.R;
import lt.jalvivia.manodienynas.utils.entities.ChildEntity;
import lt.jalvivia.manodienynas.utils.entities.MessageEntity;
import lt.jalvivia.manodienynas.utils.entities.RecipientEntity;
import lt.jalvivia.manodienynas.utils.entities.RecipientsTypesEntity;
import lt.jalvivia.manodienynas.utils.entities.SchoolEntity;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The single instance of this class is the shared state holder handed out by getInstance once
 * onCreate has run.
 */
public class Globals extends Application {
    private List<ChildEntity> mChildrenList = new ArrayList<>();
    private ChildEntity mActiveChild = null;
    private List<RecipientsTypesEntity> mReceiverTypes = new ArrayList<>();
    private List<RecipientEntity> mActiveReceivers = new ArrayList<>();
    /**
     * Maps a school id to the user id the account has at that school; setActiveSchool copies the
     * matching entry into mUserID.
     */
    private HashMap<Long, Long> userIdForSchool = new HashMap<>();
    private List<MessageEntity> mMessagesList = new ArrayList<>();
    private String mLogin;
    private String mPassword;
    /**
     * Error texts keyed by the id attribute from R.xml.errors; stays null until loadErrors stores
     * its first entry, so Errors() can return null.
     */
    private HashMap<String, String> mErrors = null;
    private UserType userType = UserType.NONE;
    /**
     * User id for the active school, overwritten each time setActiveSchool runs.
     */
    private long mUserID = 0;
    private float mVersion = (float) 0.0;
    private List<Integer> userTypes = new ArrayList<>();
    private boolean loggedIn = false;
    /**
     * Schools keyed by school id; schoolExists searches the values by their id.
     */
    private HashMap<Long, SchoolEntity> schoolList = new HashMap<>();
    private int gender = 0;
    private Date birthday = null;
    private Tracker mTracker;

    public static final String PREFS_NAME = "lt.jalvivia.manodienynas.general_prefs";

    /**
     * Assigned in onCreate, so getInstance returns null before the application has been created.
     */
    protected static Globals mInstance = null;
    /**
     * Base address, overridable with the diary.service.url system property; every absolute
     * endpoint below is built from it.
     */
    public static final String SERVICE_URL = System.getProperty("diary.service.url", "https://www.diary-service.example");
    /**
     * The %s slot takes a language code, as ADS_URL and GPS_SERVICE_URL show by fixing that same
     * path segment to lt.
     */
    public static final String SERVICE_URL_WS_PHONE_LNG = SERVICE_URL + "/1/%s/ajax/ws_phone/";
    public static final String TELL_ME_MORE_URL = SERVICE_URL + "/1/%s/public/public/diaryiumplius";
    public static final String ADS_URL = SERVICE_URL + "/1/lt/ajax/ws_phone/get_user_banner";
    /**
     * Relative paths follow; their %d slots take numbers, so page 2 and limit 20 give
     * get_message_list/page/2/limit/20.
     */
    public static final String GET_MESSAGE_LIST_URL = "get_message_list/page/%d/limit/%d";
    public static final String GET_MESSAGE_CONTENT_URL = "get_message_content/message/%d";
    public static final String GET_ATTACHMENT_CONTENT_URL = "get_attachment_content/file/%d";
    public static final String GET_GRADEBOOK_DATES = "get_gradebook_dates_in_range";
    public static final String GET_NEW_MESSAGES = "get_new_messages";
    public static final String GET_NEW_GRADES = "get_new_grades";
    public static final String CONFIRM_EMAIL_URL = "validate_user";
    public static final String CHILD_IN_REGION_URL = "child_in_region";
    public static final String GET_PAYMENT_HISTORY_URL = "get_payment_history";
    public static final String REGISTER_PURCHASES_URL = "register_android_purchases";
    public static final String REGISTER_PURCHASE_URL = "register_android_purchase";
    public static final String GET_SUBSCRIPTIONS_URL = "get_android_subscriptions";
    public static final String REGISTER_USER_URL = "register_user";
    public static final String RESET_PASSWORD_URL = "reset_password";
    public static final String PRIVACY_POLICY_GET_TEXT_URL = "get_policy_text";
    public static final String PRIVACY_POLICY_ACCEPT_URL = "accept_policy";
    public static final String DELETE_MESSAGES_URL = "delete_messages";
    public static final String DELETE_USER_GROUPS_URL = "delete_groups";
    public static final String SEND_MESSAGE_URL = "send_message";
    public static final String REPLY_TO_MESSAGE_URL = "reply_to_message";
    public static final String MESSAGE_IMPORTANCE_TOGGLE_URL = "toggle_message_importance";
    public static final String GET_TEACHER_GROUPS_URL = "get_teacher_groups";
    public static final String GET_PARENTS_LIST_URL = "get_parents_list";
    public static final String GET_GROUP_DATA_URL = "get_group_data";
    public static final String GET_GROUP_LIST_URL = "get_group_list";
    public static final String SAVE_SPECIFIC_GROUPS_URL = "save_user_specific_group";
    public static final String GET_SPECIFIC_GROUPS_URL = "get_user_specific_groups";
    public static final String GET_WE_RECOMMENDED = "get_recommendations_text";
    public static final String HELP_DESK_EXPRESS_MESSAGE_URL = "send_express_message";
    /**
     * Formatted with the target id first and the school id second.
     */
    public static final String GET_USER_LOCATION_URL = "get_user_location/target_id/%d/school_id/%d";
    /**
     * Two numeric ids, then the date, start time and end time as preformatted strings.
     */
    public static final String HISTORY_URL = "get_history/target_id/%d/school_id/%d/date/%s/start_time/%s/end_time/%s";
    public static final String SETTINGS_UPDATE_EMAIL_URL = "change_email";
    public static final String SETTINGS_UPDATE_PASSWORD_URL = "change_password";
    public static final String SETTINGS_REMIND_PARENT = "remind_parents";
    public static final String SETTINGS_GET_NOTIFICATIONS_STATUS_URL = "get_notifications_status";
    public static final String SETTINGS_TOGGLE_NOTIFICATIONS_URL = "toggle_notifications";
    public static final String GET_NF_GROUP_PUPILS = "get_attendance_control_list";
    public static final String SET_NF_APSENT = "push_n_markbook";
    public static final String GRADEBOOK_GET_GRADES = "get_child_grades";
    public static final String GET_CHILD_REMARK = "get_child_remark";
    public static final String SETTINGS_GET_FAMILY_TABLE_URL = "get_family_plus_status";

    public static final String CREATE_CHECKIN_RECORD_URL = "create_checkin_record";
    public static final String TOGGLE_TRACKING_URL = "toggle_instant_tracking/target_id/%d/school_id/%d";
    public static final String SAVE_REGION_URL = "save_region";
    public static final String CONFIRM_REGION = "confirm_region";
    public static final String GET_REGION_URL = "get_region/target_id/%d/school_id/%d";
    public static final String SAVE_LOCATION_URL = "save_user_location";

    /**
     * Per-area base URLs, each with a %s language slot and a trailing slash so that a relative
     * path can follow directly.
     */
    public static final String LOGIN_SERVICE_URL_LNG = SERVICE_URL + "/1/%s/ajax/ws_phone_login/";
    public static final String MAIL_SERVICE_URL_LNG = SERVICE_URL + "/1/%s/ajax/ws_phone_mail/";
    public static final String GRADEBOOK_SERVICE_URL_LNG = SERVICE_URL + "/1/%s/ajax/ws_phone_gradebook/";
    public static final String HELPDESK_SERVICE_URL_LNG = SERVICE_URL + "/1/%s/ajax/ws_phone_helpdesk/";
    public static final String REMARK_SERVICE_URL_LNG = SERVICE_URL + "/1/%s/ajax/ws_phone_remarks/";
    public static final String STORE_SERVICE_URL_LNG = SERVICE_URL + "/1/%s/ajax/ws_phone_store/";
    public static final String SETTINGS_SERVICE_URL_LNG = SERVICE_URL + "/1/%s/ajax/ws_phone_settings/";
    public static final String NF_GROUP_SERVICE_URL_LNG = SERVICE_URL + "/1/%s/ajax/ws_phone_nfgroup/";
    public static final String WE_RECOMMENDED_SERVICE_URL_LNG = SERVICE_URL + "/1/%s/ajax/ws_phone_recommendations/";

    public static final double rate = 3.4528; // Lt to Euro currency rate.

    public static final int MIN_PASSWORD_LENGTH = 8;

    public static final String GPS_SERVICE_URL = SERVICE_URL + "/1/lt/ajax/ws_phone_gps/";
    public static final String GPS_SERVICE_URL_LNG = SERVICE_URL + "/1/%s/ajax/ws_phone_gps/";

    /**
     * 30 * 60 * 1000 evaluates to 1,800,000 milliseconds.
     */
    public static final int GEOSERVICE_TIME_INTERVAL = 30 * 60 * 1000; // 30 min. milisekundėmis.

    public static Globals getInstance() {
        return mInstance;
    }

    private String visibleActivity;
    private boolean diaryiumPlus;
    private SchoolEntity activeSchool;
    private long globalId;
    private String privacyPolicyAcceptanceDate;
    private boolean privacyPolicyAccepted;

    private boolean notificationsEnabled;

    @Override
    public void onCreate() {
        super.onCreate();

        // The instance is published before loadErrors, so getInstance already works while the
        // error table is being read.
        mInstance = this;
        loadErrors();
    }

    /**
     * Always drops the credentials, children, receiver types, schools and school-to-user map, and
     * marks the session logged out. The active child, active school, user type and the cached
     * account list and menu are reset only when clear_children is true (a logout). The message list and active receivers are kept either way.
     * After cleanup(false) the active school remains while its user id mapping is gone.
     */
    public void cleanup(boolean clear_children) {
        login(null);
        password(null);
        this.mChildrenList.clear();
        if(clear_children){
            this.mActiveChild = null;
            this.activeSchool = null;
            this.setUserType(UserType.NONE);
            AccountsListBuilder.reset();
            MainMenuBuilder.reset();
        }
        this.loggedIn = false;
        this.mReceiverTypes.clear();
        this.schoolList.clear();
        this.userIdForSchool.clear();
    }

    /**
     * Reads R.xml.errors into mErrors, storing one entry per error element: the key is its first
     * attribute and the value is the text read inside it.
     */
    public void loadErrors(){
        XmlResourceParser xpp = getResources().getXml(R.xml.errors);

        try {
            // The parser starts at the document start; these two next() calls move past it and
            // past the first element, so that first element is never stored as an error.
            xpp.next();
            int eventType = xpp.next();
            String key = null, value = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // Attribute index 0 is used as the key, whatever that attribute is called.
                    if(xpp.getName().equalsIgnoreCase("error") && xpp.getAttributeCount() != -1){
                        key = xpp.getAttributeValue(0); // ID atributo gavimas.
                    }
                }
                else if (eventType == XmlPullParser.TEXT) {
                    value = xpp.getText();
                }
                else if(eventType == XmlPullParser.END_TAG){
                    if(xpp.getName().equalsIgnoreCase("error")){
                        if(mErrors == null)
                            mErrors = new HashMap<>();
                        // Storing happens at the closing tag, so the text read between the tags is
                        // paired with the key taken from the opening tag.
                        mErrors.put(key, value);
                    }
                }

                eventType = xpp.next();
            }

        } catch (XmlPullParserException e) {
            // A parse or read failure stops the loop; entries stored before the failure stay in
            // mErrors.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The resource parser is closed on every path, including after an exception.
            xpp.close();
        }
    }

    public void login(String login) { mLogin = login; }
    public String login() { return mLogin; }
    public String password() { return mPassword; }
    public void password(String password) { mPassword = password; }
    public List<ChildEntity> childrenList() { return mChildrenList; }
    public List<MessageEntity> MessagesList() { return mMessagesList; }
    public void MessagesList(List<MessageEntity> list) { mMessagesList = list; }
    public HashMap<String, String> Errors() { return mErrors; }
    public ChildEntity ActiveChild() { return this.mActiveChild; }

    /**
     * Also switches the active school to the child's school, which replaces mUserID and clears the
     * receiver types, so that school's id must already be registered through addUserIdForSchool.
     */
    public void ActiveChild(ChildEntity mActiveChild) {
        this.mActiveChild = mActiveChild;
        this.setActiveSchool(mActiveChild.getSchool());
    }

    public List<RecipientsTypesEntity> ReceiverTypes() { return this.mReceiverTypes; }
    public void ReceiverTypes(List<RecipientsTypesEntity> receivers) {
        this.mReceiverTypes = receivers;
    }

    public List<RecipientEntity> ActiveReceivers() { return mActiveReceivers; }

    public void ActiveReceivers(List<RecipientEntity> rList) {
        mActiveReceivers = rList;
    }

    public void setUserType(UserType userType){
        this.userType = userType;
    }

    public UserType getUserType(){
        return userType;
    }

    public long UserID() { return mUserID; }
    public void UserID(long id) { mUserID = id; }

    public float Version() { return mVersion; }
    public void Version(float version) {mVersion = version; }

    /**
     * Avoids repeating the manufacturer when the model already starts with it: manufacturer X with
     * model X 10 gives X 10, while model Y gives X Y. The check is case-sensitive.
     */
    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (model.startsWith(manufacturer))
            return model;

        return manufacturer + " " + model;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }


    /**
     * Only the CHILD and PARENT user types pass; NONE and every other type are refused.
     */
    public boolean accessPermitted(){
        return this.userType == UserType.CHILD || this.userType == UserType.PARENT;
    }

    /**
     * Only checks that the system reports an active network; the connection state of that network
     * is not examined.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        return ni != null;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }


    public SchoolEntity getActiveSchool() {
        return activeSchool;
    }

    /**
     * The map lookup is unboxed into a long, so the school's id must have been registered with
     * addUserIdForSchool first. Receiver types are emptied so that no list loaded for the previous
     * school remains.
     */
    public void setActiveSchool(SchoolEntity aSchool){
        this.activeSchool = aSchool;
        this.mUserID = userIdForSchool.get(aSchool.getId());
        this.mReceiverTypes.clear();
    }


    public HashMap<Long, SchoolEntity> getSchoolList() {
        return schoolList;
    }

    public void setSchoolList(HashMap<Long, SchoolEntity> schoolList) {
        this.schoolList = schoolList;
    }

    public List<Integer> getUserTypes() {
        return userTypes;
    }


    /**
     * Scales by the display density and truncates toward zero; for example, 16 dip at density 2.0
     * gives 32 px.
     */
    public int dipToPixels (int dip){
        Resources r = getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
    }


    /**
     * Divides by the density and rounds to the nearest value, so 45 px at density 2.0 gives 22.5,
     * which rounds to 23.
     */
    public int pxToDp(int px) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(px / (displayMetrics.density));
    }

    public void setVisibleActivity(String visibleActivity){
        this.visibleActivity = visibleActivity;
    }

    public String getVisibleActivity(){
        return this.visibleActivity;
    }

    /**
     * True when either the GPS or the network provider is enabled; false when no location manager
     * is available.
     */
    public boolean locationCanBeDetermined(){
        LocationManager mgr = (LocationManager) getBaseContext().getSystemService(Context.LOCATION_SERVICE);

        boolean canDetermine = false;

        if (mgr != null)
            canDetermine = mgr.isProviderEnabled( LocationManager.GPS_PROVIDER )
                    || mgr.isProviderEnabled( LocationManager.NETWORK_PROVIDER );

        return canDetermine;
    }

    /**
     * serviceName must be the fully qualified class name, because it is compared exactly against
     * each running service's component class name.
     */
    public static boolean isServiceRunning(Context cntx, String serviceName) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) cntx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo service: services) {
            if (serviceName.equals(service.service.getClassName())) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }


    /**
     * Gauname sistemoje registruoto Google paskyros vardą
     *
     * @return pirmosios Google paskyros vardas arba tuščia eilutė, jei paskyrų nėra
     */
    public static String getAccountName(Context cntx) {
        // The loop stops after its first pass, so the result is the first account's name, or the
        // initial empty string when there are no Google-type accounts.
        String gmail = "";
        Account[] accounts = AccountManager.get(cntx).getAccountsByType("com.google");
        for (int i=0; i<accounts.length; ++i) {
            gmail = accounts[i].name;
            if(i<accounts.length)
                break;
        }
        return gmail;
    }

    public boolean logToFile(){
        return false;
    }

    /**
     * Returns the distance in metres between the two points, from Location.distanceTo, rounded to
     * the nearest whole metre.
     */
    public static int getDistance(LatLng pos1, LatLng pos2){
        Location loc1 = new Location("pos 1");
        loc1.setLatitude(pos1.latitude);
        loc1.setLongitude(pos1.longitude);

        Location loc2 = new Location("pos 2");
        loc2.setLatitude(pos2.latitude);
        loc2.setLongitude(pos2.longitude);

        return Math.round(loc1.distanceTo(loc2));
    }

    /**
     * Destination point from a start point, a distance in metres and a bearing in degrees, using
     * the spherical great-circle formula.
     */
    public static LatLng pointFromCurrent(LatLng point, double dist, double brng) {
        // Metres are divided by 1000 and then by the radius, giving the angular distance in
        // radians; for example, 111195 m from (0, 0) at bearing 0 gives about 0.01745 rad, so the
        // result lands at latitude 1 and longitude 0.
        dist = dist / 1000 / 6371; // 6371-žemės spindulys kilometrais.
        brng = Math.toRadians(brng);

        double newLatitude, newLongitude, latitude1, longitude1;

        latitude1 = Math.toRadians(point.latitude);
        longitude1 = Math.toRadians(point.longitude);

        newLatitude = Math.asin(Math.sin(latitude1) * Math.cos(dist) + Math.cos(latitude1) * Math.sin(dist) * Math.cos( brng ));
        double a = Math.atan2( Math.sin(brng) * Math.sin(dist) * Math.cos(latitude1), Math.cos(dist) - Math.sin(latitude1) * Math.sin(newLatitude));
        newLongitude = longitude1 + a;
        // Wraps the longitude into the range -π to π; a raw value of 190 degrees becomes (190 +
        // 540) % 360 - 180 = -170 degrees.
        newLongitude = (newLongitude + 3 * Math.PI) % (2 * Math.PI) - Math.PI;

        return new LatLng(Math.toDegrees(newLatitude), Math.toDegrees(newLongitude));
    }

    /**
     * Returns the configured locale's language code, falling back to lt when that code is empty.
     */
    public String getUserLanguage(){
        String langString = getResources().getConfiguration().locale.getLanguage();

        if (langString.length() <= 0) {
            langString = "lt";
        }

        return langString;
    }


    public boolean isDiaryiumPlus() {
        return diaryiumPlus;
    }

    public void setDiaryiumPlus(boolean diaryiumPlus) {
        this.diaryiumPlus = diaryiumPlus;
    }

    /**
     * Unboxes the stored value, so school_id must already have an entry in the map.
     */
    public long getUserIdForSchool(long school_id) {
        return userIdForSchool.get(school_id);
    }

    /**
     * Note the argument order: the user id comes first, but the map is keyed by the school id.
     */
    public void addUserIdForSchool(long userId, long schoolId) {
        this.userIdForSchool.put(schoolId, userId);
    }

    public long getGlobalId() {
        return globalId;
    }

    public void setGlobalId(long globalId) {
        this.globalId = globalId;
    }

    /**
     * Reformats text given as yyyy-MM-dd HH:mm:ss into dateFormat. The same locale is used for
     * parsing and for output, and English is used when locale is null. Text that cannot be parsed
     * is returned unchanged.
     */
    public static String formateDateString(String dateAsString, String dateFormat, Locale locale){
        locale = (locale == null) ? Locale.ENGLISH : locale;
        Date date;

        try{
            //Parsing date from string.
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale).parse(dateAsString);

            //Formating date to.
            SimpleDateFormat df = new SimpleDateFormat(dateFormat, locale);

            dateAsString = df.format(date);
        }catch (ParseException e){
            // do nothing
        }

        return dateAsString;
    }

    /**
     * @param dateAsString date formated in string as yyyy-MM-dd HH:mm:ss
     * @param compareToday true: compared to date now, will return format as HH:mm if is from today or MMMM, d if is from this year
     * @param languageCode locale language code
     * @return dateAsString date in string in short format
     */
    public static String makeDateShort(String dateAsString, boolean compareToday, String languageCode){
        Locale messageLocal;
        if(languageCode == null)
            messageLocal = Locale.ENGLISH;
        else {
            messageLocal = new Locale(languageCode);
        }
        SimpleDateFormat messageDateFormat = new SimpleDateFormat("yyyy-MM-dd", messageLocal);
        SimpleDateFormat messageDateFormatTime = new SimpleDateFormat("HH:mm", messageLocal);
        SimpleDateFormat messageDateFormatDay = new SimpleDateFormat("MMMM, d", messageLocal);

        // Parsing always uses English, while the output patterns use the requested language, so
        // month names in MMMM, d follow languageCode. Both today and the message date are read in
        // the device's default time zone. Unparseable input is returned as is.
        try{
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(dateAsString);
            Calendar cal1 = Calendar.getInstance();
            Date today = new Date();
            cal1.setTime(today);

            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(date);
            if (compareToday && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
                if (cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
                        && cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH)) {
                    dateAsString = messageDateFormatTime.format(date);
                } else {
                    dateAsString = messageDateFormatDay.format(date);
                }
            } else {
                // Reached whenever compareToday is false, or when the date falls in a different
                // year from now.
                dateAsString = messageDateFormat.format(date);
            }
        }catch (ParseException e){
            // do nothing
        }
        return dateAsString;
    }

    /**
     * Matches on getId() across the map's values rather than on its keys, scanning every entry.
     */
    public boolean schoolExists(SchoolEntity schoolEntity){
        for (Map.Entry<Long, SchoolEntity> e : schoolList.entrySet()) {
            if(schoolEntity.getId() == e.getValue().getId())
                return true;
        }
        return false;
    }



    /**
     * @return gaunam apps versijos numerį
     */
    public static Float getVersion(Context cntx) {
        // versionName must be a plain decimal such as 2.3 for Float.parseFloat; a missing package
        // gives 0.0.
        Float version;
        try {
            PackageInfo pinfo = cntx.getPackageManager().getPackageInfo(cntx.getPackageName(), 0);
            version = Float.parseFloat(pinfo.versionName);
        } catch (PackageManager.NameNotFoundException ex) {
            version = (float) 0.0;
        }

        return version;
    }

    /**
     * Returns an empty string when the package cannot be found.
     */
    public static String getVersionString(Context cntx){
        String version = "";
        try{
            PackageInfo pinfo = cntx.getPackageManager().getPackageInfo(cntx.getPackageName(), 0);
            version = pinfo.versionName;
        }catch(PackageManager.NameNotFoundException ex){}
        return version;
    }

    /**
     * Returns 0 when the package cannot be found.
     */
    public static int getCodeVersion(Context cntx){
        int version = 0;

        try{
            PackageInfo pinfo = cntx.getPackageManager().getPackageInfo(cntx.getPackageName(), 0);
            version = pinfo.versionCode;
        }catch(PackageManager.NameNotFoundException ex){}
        return version;
    }

    @SuppressLint("NewApi")
    public static Intent PrepareSmsIntent(Bundle arg, Context contx){
        Intent intent = null;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT ){
            intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("smsto:" + Uri.encode(arg.getString("address"))));
            ClipboardManager clipboard = (ClipboardManager) contx.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip ;
            clip = ClipData.newPlainText( arg.getString("sms_body"), arg.getString("sms_body"));
            clipboard.setPrimaryClip(clip);;
            Toast.makeText(contx, "your code copied to clipboard", Toast.LENGTH_LONG).show();
        }else {
            //Default app for SMS
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("smsto:"));
            intent.setType("vnd.android-dir/mms-sms");
            intent.putExtra("address", arg.getString("address"));
        }
        intent.putExtra("sms_body", arg.getString("sms_body"));
        intent.putExtra("exit_on_sent", true);

        return intent;
    }

    public boolean isPrivacyPolicyAccepted(){
        return privacyPolicyAccepted;
    }

    public void setPrivacyPolicyAccepted(boolean privacyPolicyAccepted) {
        this.privacyPolicyAccepted = privacyPolicyAccepted;
    }

    public void setPrivacyPolicyAcceptanceDate(String privacyPolicyAcceptanceDate) {
        this.privacyPolicyAcceptanceDate = privacyPolicyAcceptanceDate;
    }

    public String getPrivacyPolicyAcceptanceDate() {
        return privacyPolicyAcceptanceDate;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    /**
     * Grąžina eilutės resursą pagal pavadinimą arba tuščią eilutę, jei toks nerastas.
     */
    public static String getStringResourceByName(Context context, String name){
        // The name is looked up as a string resource in the app's own package; a resource id of 0
        // means it was not found.
        if(name == null)
            return "";
        String packageName = context.getPackageName();
        int resId = context.getResources().getIdentifier(name, "string", packageName);
        return resId != 0 ? context.getString(resId) : "";
    }

    /**
     * Returns 0 for a null name or an unknown drawable; a null packageName means the app's own
     * package.
     */
    public static int getDrawableIdByName(Context context, String name, String packageName) {
        if (name == null)
            return 0;
        if (packageName == null)
            packageName = context.getPackageName();
        return context.getResources().getIdentifier(name, "drawable", packageName);
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    /**
     * Expects yyyy-MM-dd; on a parse failure the previous birthday is kept.
     */
    public void setBirthday(String birthdayAsString) {
        try {
            this.birthday = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birthdayAsString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    synchronized public Tracker getDefaultTracker() {
        // Created lazily on the first call and then reused; the method is synchronized so
        // concurrent first callers share one tracker. Dry run is turned off, so hits are actually
        // dispatched.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.setDryRun(false);

            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    /**
     * @param start true: grow_in animacija, false: grow_out animacija
     */
    public static void growAnimation(Context context, View view, boolean start ){
        Animation animation = AnimationUtils.loadAnimation(context, start ? R.anim.grow_in : R.anim.grow_out);
        view.startAnimation(animation);
    }

    /**
     * Wraps an HTML fragment in a full page whose style limits images to the container width and
     * keeps their aspect ratio.
     */
    public static String wrapHtmlString(String html){
        return "<html><head><style>img {max-width: 100%; width:auto; height: auto;}</style></head><body >"
                + html
                + "</body></html>";
    }
}
