/*
 * Turns an autocomplete response, a JSON array of objects with id and name, into a list of
 * RecipientEntity. Entries that lack either field are logged and skipped.
 */
package lt.jalvivia.manodienynas.utils.parser;

import android.util.Log;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lt.jalvivia.manodienynas.utils.entities.RecipientEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecipientAutocompleteParser implements ToSendParser, ResponseParser {
	private final String LOG_TAG = "RECIPIENT_AUTOCOMPLETE_PARSER";
	
	@Override
	public Object parse(String response) {
		List<RecipientEntity> items = new ArrayList<RecipientEntity>();
		
		JSONArray array = new JSONArray(); 
		try {
			array = new JSONArray(response);
		} catch (JSONException e1) {
			Log.e(LOG_TAG, "Convert response to JSON array exception:" + e1.getMessage());
			// A response that cannot be parsed is logged and gives the empty list, not null.
			return items;
		}
		
		for (int i = 0; i < array.length(); i ++ ){
			Long id;
			String name;
			
			try {
				JSONObject o = array.getJSONObject(i);
	    		id = o.getLong("id");
	    		name = o.getString("name");
			} catch (JSONException e) {
				Log.e(LOG_TAG, "Parse JSON exception:" + e.getMessage());
				// continue skips only this element. For example, three entries where the middle
				// one has no name give two recipients.
				continue;
			}
    		
    		items.add(new RecipientEntity(id, name));
		}
		
		return items;
	}

	@Override
	public RequestParams parse(LinkedList<Object> params) {
		return null;
	}
}
