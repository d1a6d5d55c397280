/*
 * Builds the request parameters for a message count query and parses the reply into a
 * TotalMessageEntity. The request side ignores its argument list and takes the login, password and
 * active school id from the Globals singleton. The reply is expected to be an array whose first
 * element carries the overall total and whose later elements each describe one chat.
 */
package lt.jalvivia.manodienynas.utils.parser;

import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.LinkedList;

import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.entities.TotalMessageEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TotalMessageDataParser implements ResponseParser, ToSendParser {

    @Override
    public RequestParams parse(LinkedList<Object> params) {

        RequestParams _params = new RequestParams();
        _params.put("username", Globals.getInstance().login());
        _params.put("password", Globals.getInstance().password());
        _params.put("school_id", String.valueOf(Globals.getInstance()
                .getActiveSchool().getId()));
        return _params;
    }

    @Override
    public Object parse(String response) {
        TotalMessageEntity entity = new TotalMessageEntity();

        try {

            JSONArray array = new JSONArray(response);
            // Index 0 holds only the total, so the chat loop starts at 1. For an array of three
            // objects, two chats are added.
            entity.setTotalMessages(array.getJSONObject(0).getInt("ALTOGETHER"));
            for (int i = 1; i < array.length(); i++) {

                JSONObject o = array.getJSONObject(i);
                HashMap<String, String> chat = new HashMap<String, String>();
                chat.put("CHAT_ID", o.getString("CHAT_ID"));
                chat.put("CHAT_MESSAGE_COUNT", o.getString("CHAT_MESSAGE_COUNT"));

                entity.addChat(chat);
            }

        } catch (JSONException e) {
            // The error is only printed, so the caller gets the entity with whatever was read
            // before the failure, never null.
            e.printStackTrace();
        }

        return entity;
    }
}
