/*
 * Builds a username and password request and reads the JSON reply into the Globals singleton: user
 * types, birthday, gender, profile flags, version, user id, each child with school and class, and
 * the school list. The reply is read top to bottom, with optional fields first, then required
 * ones, then the children loop and the optional school list, so an early failure leaves every
 * later Globals field unchanged. Each Globals list is cleared just before it is refilled, so a
 * failure inside a loop leaves that list partly filled.
 */
package lt.jalvivia.manodienynas.utils.parser;

import android.util.Log;

import com.loopj.android.http.RequestParams;

import java.util.Collections;
import java.util.LinkedList;

import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.UserType;
import lt.jalvivia.manodienynas.utils.entities.ChildEntity;
import lt.jalvivia.manodienynas.utils.entities.ClassEntity;
import lt.jalvivia.manodienynas.utils.entities.SchoolEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Child list parser accepts a json string and stores the parsed user data,
 * children and schools in Globals; returns an error object on failure, null otherwise
 */
public class ChildListParser implements ToSendParser, ResponseParser {

    private static final String LOG_TAG = "CHILD_LIST_PARSER";
    
    /**
     * JSON keys read from the reply; changing a value changes which field is read.
     */
    private static final String USER_TYPES = "user_types_list";
    private static final String VERSION = "version";
    private static final String CHILDREN_LIST = "childrenList";
    private static final String CHILD_ID = "child_id";
    private static final String NAME = "name";
    private static final String SCHOOL_ID = "school_id";
    private static final String SCHOOL_LABEL = "school_label";
    private static final String CLASS_ID = "class_id";
    private static final String CLASS_LABEL = "class_label";
    private static final String USER_ID = "user_id";
    private static final String CLASS_TYPE_ID = "class_type_id";
    private static final String CLASS_TYPE_LABEL = "class_type_label";
    private static final String DIARYIUM_PLUS = "diaryium_plus";
    private static final String PRIVACY_POLICY_ACCEPTED = "privacy_policy_accepted";
    private static final String PRIVACY_POLICY_ACCEPTANCE_DATE = "privacy_policy_acceptance_date";
    private static final String GENDER = "gender";
    private static final String BIRTHDAY = "birthday";
    private static final String SCHOOL_LIST = "school_list";
    private static final String SCHOOL_OBJ_ID = "id";
    private static final String SCHOOL_OBJ_NAME = "name";
    private static final String ISNF = "isNfSchool";
    private static final String GLOBALID = "globalid";

    /**
     * All results go into the Globals singleton. The return value is a JSONObject with an "error"
     * key on failure, and null on success. A missing or malformed field that aborts parsing
     * partway gives the data_parse error, and whatever was stored before that point stays in
     * Globals.
     */
    @Override
    public Object parse(String jsonString) {
        try {
            JSONObject O = new JSONObject(jsonString);
            // isNull is true for a missing key or a JSON null, so only a present, non-null error
            // value takes this branch and replaces the reply with the errMessageConnect message.
            if (!O.isNull("error")) {
                O = new JSONObject();
                O.put("error", Globals.getInstance().Errors().get("errMessageConnect"));
                return O;
            } else {
                JSONObject fObj = new JSONObject(jsonString);
                try {
                    // User types are optional: if the key is missing, the throw happens before the
                    // clear, so the previous user types stay; a non-integer element ends the loop
                    // with the list partly filled.
                    JSONArray userTypesJArr = fObj.getJSONArray(USER_TYPES);
                    Globals.getInstance().getUserTypes().clear();
                    for (int i = 0; i < userTypesJArr.length(); i++) {
                        Globals.getInstance().getUserTypes().add(Integer.valueOf(userTypesJArr.getInt(i)));
                    }
                    // The current user type is set only when exactly one type arrives; with zero
                    // or several types it is left as it was.
                    if(Globals.getInstance().getUserTypes().size() == 1){
                        Globals.getInstance().setUserType(UserType.valueOf(Globals.getInstance().getUserTypes().get(0).intValue()));
                    }
                }catch (JSONException e){
                    Log.i(LOG_TAG, "No user types available");
                }

                // Birthday and gender are optional: a missing birthday is stored as an empty
                // string and a missing gender as 0.
                String birthday = fObj.optString(BIRTHDAY);
                Globals.getInstance().setBirthday(birthday);

                int gender = fObj.optInt(GENDER, 0);
                Globals.getInstance().setGender(gender);

                // The fields from here on are required. A missing one throws JSONException, which
                // skips the rest of parsing and returns the data_parse error.
                boolean diaryiumPlus = fObj.getInt(DIARYIUM_PLUS) == 1;
                Globals.getInstance().setDiaryiumPlus(diaryiumPlus);

                // As with diaryium_plus, only the value 1 counts as true; 0 or 2 give false.
                boolean privacyPolicyAccepted = fObj.getInt(PRIVACY_POLICY_ACCEPTED) == 1;
                Globals.getInstance().setPrivacyPolicyAccepted(privacyPolicyAccepted);

                String privacyPolicyAcceptanceDate = fObj.getString(PRIVACY_POLICY_ACCEPTANCE_DATE);
                Globals.getInstance().setPrivacyPolicyAcceptanceDate(privacyPolicyAcceptanceDate);

                long globalId = fObj.getLong(GLOBALID);
                Globals.getInstance().setGlobalId(globalId);

                // Version and user id arrive as strings, so "2.5" becomes 2.5f. A non-numeric
                // value throws NumberFormatException, which gives the data_parse error too.
                Globals.getInstance().Version(Float.parseFloat(fObj.getString(VERSION)));
                Globals.getInstance().UserID(Long.parseLong(fObj.getString(USER_ID)));

                JSONArray jsonChildrenSchoolIDListArray = fObj.getJSONArray(CHILDREN_LIST);
                // The clear runs only after childrenList is found, so a reply without it keeps the
                // old children; once cleared, a failure in a later element leaves only the
                // children read before it.
                Globals.getInstance().childrenList().clear();
                for (int i = 0; i < jsonChildrenSchoolIDListArray.length(); i++) {
                    JSONObject tmpJson = jsonChildrenSchoolIDListArray.getJSONObject(i);
                    long id = tmpJson.getLong(CHILD_ID);
                    String name = tmpJson.getString(NAME);
                    ChildEntity child = new ChildEntity(id, name);
                    // id is reused for the school id after the child is built; the child keeps its
                    // own id.
                    id = tmpJson.getLong(SCHOOL_ID);
                    String label = tmpJson.getString(SCHOOL_LABEL);
                    SchoolEntity school = new SchoolEntity(id, label);
                    child.setSchool(school);
                    // An absent or null class field stops parsing with the data_parse error and a
                    // logged reason; children already added stay in Globals and the school list is
                    // left untouched.
                    if (tmpJson.isNull(CLASS_ID)) {
                        return dataParseError("class_id is empty");
                    }
                    // Class and class type ids arrive as strings, so "7" becomes 7.
                    id = Long.parseLong(tmpJson.getString(CLASS_ID));
                    if (tmpJson.isNull(CLASS_LABEL)) {
                        return dataParseError("class label is empty");
                    }
                    label = tmpJson.getString(CLASS_LABEL);
                    if (tmpJson.isNull(CLASS_TYPE_ID)) {
                        return dataParseError("class type is null");
                    }
                    int typeID = Integer.parseInt(tmpJson.getString(CLASS_TYPE_ID));
                    if (tmpJson.isNull(CLASS_TYPE_LABEL)) {
                        return dataParseError("class type label is null");
                    }
                    String typeLabel = tmpJson.getString(CLASS_TYPE_LABEL);
                    ClassEntity _class = new ClassEntity(id, label, typeID, typeLabel);
                    child.setSchoolClass(_class);
                    Globals.getInstance().childrenList().add(child);
                }

                // Extract school list
                if (fObj.has(SCHOOL_LIST)) {
                    JSONArray schoolsJSONArray = fObj.getJSONArray(SCHOOL_LIST);
                    Globals.getInstance().getSchoolList().clear();

                    for (int i = 0; i < schoolsJSONArray.length(); i++) {
                        JSONObject schoolJsonObject = schoolsJSONArray.getJSONObject(i);
                        SchoolEntity school;
                        long id = schoolJsonObject.getLong(SCHOOL_OBJ_ID);
                        String label = schoolJsonObject.getString(SCHOOL_OBJ_NAME);
                        school = new SchoolEntity(id, label);
                        // Only isNfSchool equal to 1 marks the school; a missing key counts as 0.
                        school.setHasNfType(schoolJsonObject.optInt(ISNF, 0) == 1);
                        Globals.getInstance().getSchoolList().put(id, school);
                        // A user id is linked to the school only when the entry carries one.
                        if (schoolJsonObject.has(USER_ID)) {
                            Globals.getInstance().addUserIdForSchool(schoolJsonObject.getLong(USER_ID), id);
                        }
                    }
                }
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            // Gives the same error shape as dataParseError, built in one step from a single-entry
            // map.
            return new JSONObject(Collections.singletonMap("error", Globals.getInstance().Errors().get("data_parse")));
        }
        return null;
    }

    /**
     * Logs the reason under LOG_TAG and returns a JSONObject whose error is the data_parse
     * message, so callers see the same result as for a thrown parse error.
     */
    private Object dataParseError(String error) throws JSONException {
        Log.e(LOG_TAG, error);
        JSONObject o = new JSONObject();
        o.put("error", Globals.getInstance().Errors().get("data_parse"));
        return o;
    }

	@Override
	public RequestParams parse(LinkedList<Object> params) {
        // Expects the username at index 0 and the password at index 1, both Strings; a shorter
        // list throws IndexOutOfBoundsException and any other type throws ClassCastException.
        RequestParams p = new RequestParams();
        p.put("username", (String) params.get(0));
        p.put("password", (String) params.get(1));
		return p;
	}

}
