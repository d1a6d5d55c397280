package lt.jalvivia.manodienynas.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for parsing JSON supplied in response where
 * we are looking for alternate billing token "billingToken" key.
 */
public class TokenParser {
    public static String parse (String json) {
        String token = null;
        if (json != null) {
            JSONObject r = null;
            try {
                r = new JSONObject(json);
                token = r.getString("billingToken");
            } catch (JSONException e) {
                token = null;
            }
        }
        return token;
    }
}
