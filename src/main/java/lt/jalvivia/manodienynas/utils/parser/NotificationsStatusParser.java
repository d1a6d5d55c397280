/*
 * Reports whether a JSON response has status equal to 1. A null input, unparsable text, a missing
 * status or any other number gives false.
 */
package lt.jalvivia.manodienynas.utils.parser;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsStatusParser {
	public static String STATUS = "status";
	
	public static boolean parse (String response){
		boolean result = false;
		if ( response == null ) return result;
		
		try {
			JSONObject o = new JSONObject(response);
			result = o.getInt(STATUS) == 1;
		} catch (JSONException e) {
			result = false;
		}
		
		return result;
	}
}
