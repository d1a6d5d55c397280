/*
 * Builds a SilentRegion from a JSON object with centre coordinates and a radius, plus optional
 * enabled and confirmed flags. A null input or any JSON error returns null.
 */
package lt.jalvivia.manodienynas.utils.parser;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import lt.jalvivia.manodienynas.gps.SilentRegion;

import org.json.JSONException;
import org.json.JSONObject;

public class SilentRegionJSONParser {
	private static final String LOG_TAG = "SILENT_REGION_PARSER";
	
	public static SilentRegion parse(String jsonResponse){
		SilentRegion result = null;
		
		if ( jsonResponse == null ){
			return result;
		}
		
		try {
			result = new SilentRegion();
			JSONObject r = new JSONObject(jsonResponse);
			result.setCenter(new LatLng(r.getDouble("center_lat"), r.getDouble("center_lng")));
			result.setRadius(r.getDouble("radius"));
			// enabled and confirmed are applied only when present, so SilentRegion's own defaults
			// hold otherwise, and a present value counts as true only when it is 1.
			if ( r.has("enabled") ){
				result.setEnabled(r.getInt("enabled") == 1);
			}
			
			if ( r.has("confirmed") ){
				result.setConfirmed(r.getInt("confirmed") == 1);
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "error: " + e.getMessage());
			// A partly filled region is thrown away, not returned.
			result = null;
		}
		
		return result;
	}
}
