/*
 * Builds the request parameters for the recipient-types call from the stored login, password and
 * active school. It also parses the response, a JSON array of name/value pairs, into
 * RecipientsTypesEntity items.
 */
package lt.jalvivia.manodienynas.utils.parser;

import com.loopj.android.http.RequestParams;

import java.util.LinkedList;

import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.entities.RecipientsTypesEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecipientsTypesParser implements ResponseParser, ToSendParser {
	
	@Override
	public RequestParams parse(LinkedList<Object> params) {
		// The params argument is ignored and every value comes from the Globals singleton, so
		// getActiveSchool must return a school or getId fails.
		RequestParams _params = new RequestParams();
		_params.put("username", Globals.getInstance().login());
		_params.put("password", Globals.getInstance().password());
		// The school id is sent as its decimal string.
		_params.put("school_id", String.valueOf(Globals.getInstance().getActiveSchool().getId()));
		return _params;
	}

	@Override
	public Object parse(String response) {
		LinkedList<RecipientsTypesEntity> items = new LinkedList<RecipientsTypesEntity>();
		
		try {
			JSONArray array = new JSONArray(response);
			for (int i = 0; i < array.length(); i ++ ){
				JSONObject o = array.getJSONObject(i);
				RecipientsTypesEntity entity = new RecipientsTypesEntity();
				entity.Name(o.getString("name"));
				entity.Value(o.getString("value"));
				items.add(entity);
			}
		} catch (JSONException e) {
			// On a JSON error, the entities read before it are still returned.
			e.printStackTrace();
		}
		
		return items;
	}
}
