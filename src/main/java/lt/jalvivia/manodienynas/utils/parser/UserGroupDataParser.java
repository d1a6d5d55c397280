/*
 * Parses one recipient group object into UserGroupData. It maps the type text to a number and the
 * data object to either a user list or a list of classes, each class with its own users. Missing
 * top-level fields or invalid JSON give null, while bad entries inside the data are skipped one at
 * a time.
 */
package lt.jalvivia.manodienynas.utils.parser;

import java.util.ArrayList;
import java.util.Iterator;

import lt.jalvivia.manodienynas.utils.entities.GroupClass;
import lt.jalvivia.manodienynas.utils.entities.GroupUser;
import lt.jalvivia.manodienynas.utils.entities.UserGroupData;

import org.json.JSONException;
import org.json.JSONObject;

public class UserGroupDataParser {

	public static UserGroupData parse(String jsonResponse) {
		UserGroupData data;
		try {
			JSONObject o = new JSONObject(jsonResponse);
			data = new UserGroupData();
			try {
				data.setId(o.getLong("groupId"));
				data.setLabel(o.getString("label"));
				String type = o.getString("type");
				// "user" becomes 1, "group" 2 and "class" 3. Any other type leaves type and data
				// unset, but the object is still returned with its id and label.
				if (type.equals("user")) {
					data.setType(1);
					data.setData( parseUserList(o.getJSONObject("data")) );
				} else if (type.equals("group")) {
					data.setType(2);
					data.setData( parseClassList(o.getJSONObject("data")) );
				}  else if (type.equals("class")) {
					data.setType(3);
					data.setData( parseClassList(o.getJSONObject("data")) );
				}
			} catch (JSONException e) {
				return null;
			}
		} catch (JSONException e) {
			return null;
		}

		return data;
	}

	private static ArrayList<GroupUser> parseUserList(JSONObject u) {
		ArrayList<GroupUser> users = new ArrayList<GroupUser>();
		// Keys serve only to reach each entry, and order follows the JSONObject's key iteration.
		// Entries that are not objects, or lack glid or label, are left out.
		Iterator<?> i = u.keys();
		while (i.hasNext()) {
			String key = (String) i.next();
			try {
				JSONObject user = u.getJSONObject(key);
				long id = user.getLong("glid");
				String label = user.getString("label");
				users.add(new GroupUser(id, label));
			} catch (JSONException e) {
				continue;
			}
		}
		return users;
	}

	private static ArrayList<GroupClass> parseClassList(JSONObject c) {
		ArrayList<GroupClass> list = new ArrayList<GroupClass>();
		Iterator<?> i = c.keys();
		while (i.hasNext()) {
			String key = (String) i.next();
			try {
				JSONObject cl = c.getJSONObject(key);
				GroupClass gc = new GroupClass();
				gc.setId(cl.getLong("id"));
				gc.setLabel(cl.getString("label"));
				
				// A class without a users object is skipped entirely rather than kept with an
				// empty list.
				ArrayList<GroupUser> users 
					= parseUserList(cl.getJSONObject("users"));
				
				gc.setUsers(users);
				list.add(gc);
			} catch (JSONException e) {
				continue;
			}
		}
		return list;
	}

}
