/*
 * Parses a JSON array of per-user plus status records into a list of UserPlusStatus, reading each
 * field under the public key constants.
 */
package lt.jalvivia.manodienynas.utils.parser;

import android.util.Log;

import java.util.ArrayList;

import lt.jalvivia.manodienynas.utils.entities.UserPlusStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPlusStatusParser {
	
	public static final String ACTIVATED = "activated";
	public static final String TIME_LEFT = "time_left";
	public static final String FULL_NAME = "full_name";
	public static final String GLOBALID = "global_id";
	public static final String PAID_TILL = "paid_till";
	
	public static ArrayList<UserPlusStatus> parse(String dataString) {
		ArrayList<UserPlusStatus> list;
		if (dataString == null) {
			list = null;
		} else {
			try {
				JSONArray a = new JSONArray(dataString);
				list = new ArrayList<UserPlusStatus>();
				// All five fields are required for every element. One failing element logs the
				// error and discards the whole list, while an empty array gives an empty list.
				for (int i = 0; i < a.length(); i++) {
					JSONObject o = a.getJSONObject(i);
					UserPlusStatus ups = new UserPlusStatus();
					// Only an activated value of exactly 1 counts as active, so 0 and 2 both give
					// false.
					ups.setActivated(o.getInt(ACTIVATED) == 1);
					ups.setTimeLeft(o.getInt(TIME_LEFT));
					ups.setFullName(o.getString(FULL_NAME));
					ups.setGlobalId(o.getLong(GLOBALID));
					ups.setPaidTill(o.getString(PAID_TILL));
					list.add(ups);
				}
			} catch (JSONException e) {
				Log.e("parser", e.getMessage());
				list = null;
			}
		}
		return list;
	}

}
