/*
 * Reads a stored user location object into a UserLocation with coordinates, accuracy, provider and
 * a timestamp. JSON or date errors are logged and give null.
 */
package lt.jalvivia.manodienynas.utils.parser;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lt.jalvivia.manodienynas.utils.entities.UserLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLocationJSONParser {
	
	private static final String LOG_TAG = "LOCATION_JSON_PARSER";
	
	public static UserLocation parse(String jsonResponse) {
		UserLocation location;
		if (jsonResponse == null) {
			location = null;
		} else {
			
			try {
				location = new UserLocation();
				JSONObject r = new JSONObject(jsonResponse);
				location.setLongitude(r.getDouble("lng"));
				location.setLatitude(r.getDouble("lat"));
				location.setAccuracy( (float) r.getDouble("accuracy") );
				location.setProvider(r.getString("provider"));
				
				// The date text is read in the device's default time zone and stored as
				// milliseconds since the epoch. The English locale keeps parsing independent of
				// the device language.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
				Date date = df.parse( r.getString("date") );
				location.setTime( date.getTime() );
			} catch (JSONException e) {
				Log.e(LOG_TAG, "error: " + e.getMessage());
				location = null;
			} catch (ParseException e) {
				Log.e(LOG_TAG, "error: " + e.getMessage());
				location = null;
			}
			
		}
		return location;
	}

}
