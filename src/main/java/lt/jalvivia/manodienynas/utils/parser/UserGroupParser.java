/*
 * Turns a JSON array of user groups into UserGroup objects, skipping malformed elements and
 * returning null only when the text is not a valid array.
 */
package lt.jalvivia.manodienynas.utils.parser;

import java.util.ArrayList;

import lt.jalvivia.manodienynas.utils.entities.UserGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserGroupParser {
	
	public static ArrayList<UserGroup> parse(String jsonResponse) {
		ArrayList<UserGroup> groups = new ArrayList<UserGroup>();
		try {
			JSONArray g = new JSONArray(jsonResponse);
			for (int i = 0; i < g.length(); i++) {
				try {
					JSONObject o = g.getJSONObject(i);
					UserGroup group = new UserGroup();
					group.setId(o.getLong("id"));
					group.setLabel(o.getString("label"));
					group.setKey(o.getString("key"));
					// show_online is optional: when it is absent or unreadable it stays 0. Only
					// the value 1 sets the flag, so 2 counts as false.
					int online = 0;
					try {
						online = o.getInt("show_online");
					} catch (JSONException e) {}
					group.setShowOnline(online == 1);
					groups.add(group);
				} catch (JSONException e) {
					continue;
				}
			}
		} catch (JSONException e) {
			return null;
		}
		return groups;
	}
	
}
