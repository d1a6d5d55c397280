/*
 * Keeps the signed-in user's session and settings in a process-wide singleton backed by a private
 * SharedPreferences file. The constructor reads every stored value once. Each setter updates the
 * in-memory field and then writes it back with apply, so reads come from memory and disk writes
 * happen in the background. load must be called with a Context before any other use; later calls
 * ignore their Context and return the first instance.
 */
package lt.jalvivia.manodienynas.utils.entities;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class UserData {
    /**
     * Created on the first load and then shared for the life of the process.
     */
    private static UserData instance;

    /**
     * Name of the preferences file; the key constants below index entries inside it.
     */
    private final String PREF_NAME = "user_data";
    private final String USER_ID_KEY = "user_id";
    private final String TOKEN_KEY = "token";
    private final String LOCATION_KEY = "location";
    private final String USER_NAME_KEY = "username";
    private final String PASSWORD_KEY = "password";
    private final String PRIVACY_POLICY_ACCEPTED = "privacy_policy_accepted";
    private final String USER_TYPE = "user_type";
    private final String SCHOOL = "school_id";
    private final String CHILD = "child_id";


    private SharedPreferences preferences;

    private int userId;
    private String token;
    private String username;
    private String password;
    private boolean privacyPolicyAccepted;
    private int userType;
    private String schoolId;
    private String childId;
    private UserLocation lastKnownLocation;

    private UserData(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Missing entries fall back to 0 for ints, false for the policy flag and null for strings,
        // so a fresh install reads as logged out.
        userId = preferences.getInt(USER_ID_KEY, 0);
        token = preferences.getString(TOKEN_KEY, null);
        username = preferences.getString(USER_NAME_KEY, null);
        password = preferences.getString(PASSWORD_KEY, null);
        privacyPolicyAccepted = preferences.getBoolean(PRIVACY_POLICY_ACCEPTED, false);
        schoolId = preferences.getString(SCHOOL, null);
        childId = preferences.getString(CHILD, null);
        userType = preferences.getInt(USER_TYPE, 0);
        // The location is stored as a JSON string; when it is absent, lastKnownLocation stays
        // null.
        String jsonedLocation = preferences.getString(LOCATION_KEY, null);
        if (jsonedLocation != null) {
            Gson gson = new Gson();
            lastKnownLocation = gson.fromJson(jsonedLocation, UserLocation.class);
        }
    }

    public static UserData load(Context context) {
        if (instance == null) {
            instance = new UserData(context);
        }
        return instance;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
        // The field is set before the asynchronous apply, so getters see the new value at once
        // even if the disk write has not finished.
        preferences.edit().putInt(USER_ID_KEY, userId).apply();
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
        preferences.edit().putString(TOKEN_KEY, token).apply();
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
        preferences.edit().putString(USER_NAME_KEY, username).apply();
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
        preferences.edit().putString(PASSWORD_KEY, password).apply();
    }

    public void setPrivacyPolicyAccepted(boolean accepted) {
        this.privacyPolicyAccepted = accepted;
        preferences.edit().putBoolean(PRIVACY_POLICY_ACCEPTED, accepted).apply();
    }

    public boolean isPrivacyPolicyAccepted() {
        return privacyPolicyAccepted;
    }

    public UserLocation getLastKnownLocation() {
        return lastKnownLocation;
    }

    public void setLastKnownLocation(UserLocation lastKnownLocation) {
        this.lastKnownLocation = lastKnownLocation;
        Gson gson = new Gson();
        // Stored as JSON so the constructor can rebuild it with Gson.fromJson on the next start.
        preferences.edit().putString(LOCATION_KEY, gson.toJson(lastKnownLocation)).apply();
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
        preferences.edit().putInt(USER_TYPE, userType).apply();
    }

    public String getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
        preferences.edit().putString(SCHOOL, schoolId).apply();
    }

    public String getChildId() {
        return childId;
    }

    public void setChildId(String childId) {
        this.childId = childId;
        preferences.edit().putString(CHILD, childId).apply();
    }

    /**
     * Requires a non-null username. Each "@" becomes a dot, so "x@y" gives
     * "lt.jalvivia.manodienynas.general_prefs.x.y".
     */
    public String getUserSpecificPreferencesName() {
        return "lt.jalvivia.manodienynas.general_prefs." + username.replace("@", ".");
    }

    public boolean isLoggedIn() {
        // The token is not checked; a user counts as logged in once both username and password are
        // stored, including after a restart.
        return username != null && password != null;
    }


}
