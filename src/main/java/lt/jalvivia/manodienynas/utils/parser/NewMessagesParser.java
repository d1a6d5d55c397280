/*
 * Reads a new-messages push payload into a NewMessagesPushData holding a total and one
 * MessageShortItem for each entry of the messages array. A null input or any JSON error gives
 * null.
 */
package lt.jalvivia.manodienynas.utils.parser;

import lt.jalvivia.manodienynas.utils.entities.MessageShortItem;
import lt.jalvivia.manodienynas.utils.entities.NewMessagesPushData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewMessagesParser {
	public static final String TOTAL = "total"; 
	public static final String SENDER = "sender";
	public static final String MESSAGES = "messages";
	public static final String ID = "id";
	public static final String SHORT_MESSAGE = "short_text";
	
	public static NewMessagesPushData parse (String json){
		NewMessagesPushData result = null;
		
		if ( json == null ){
			return result;			
		}
		
		try {
			JSONObject data = new JSONObject(json);
			result = new NewMessagesPushData();
			// total is optional and defaults to 0, while messages and each entry's id, sender and
			// short_text are required.
			result.setTotal(data.optInt(TOTAL, 0));
			JSONArray a = data.getJSONArray(MESSAGES);
			for ( int i = 0 ; i < a.length(); i++ ){
				JSONObject o = a.getJSONObject(i);
				long id = o.getLong(ID);
				String sender = o.getString(SENDER);
				String shortMessage = o.getString(SHORT_MESSAGE);
				
				result.addMessage(new MessageShortItem(id, sender, shortMessage));
			}
		} catch (JSONException e) {
			// Resetting result throws away messages already added, so a single bad entry voids the
			// whole payload.
			result = null;
		}
		
		return result;
	}
}
