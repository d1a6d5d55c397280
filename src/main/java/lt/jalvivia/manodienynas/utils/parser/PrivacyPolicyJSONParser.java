/*
 * Reads a privacy policy's text and its accepted flag from a JSON object, and accepted is true
 * only when the value equals 1.
 */
package lt.jalvivia.manodienynas.utils.parser;

import lt.jalvivia.manodienynas.utils.entities.PrivacyPolicy;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyPolicyJSONParser {
	private static final String TEXT = "text";
	private static final String ACCEPTED = "accepted";
	
	public static PrivacyPolicy parse (String jsonString){
		PrivacyPolicy result = null;
		
		if ( jsonString == null ){
			return result;
		}
		
		// The object is created before parsing, so bad JSON still returns a PrivacyPolicy; only a
		// null input gives null.
		result = new PrivacyPolicy();
		
		try {
			JSONObject r = new JSONObject(jsonString);
			result.setText(r.getString(TEXT));
			result.setAccepted(r.getInt(ACCEPTED) == 1);
		} catch (JSONException e) {
			// keep whatever was parsed before the error
		}
		
		return result;
	}
}
