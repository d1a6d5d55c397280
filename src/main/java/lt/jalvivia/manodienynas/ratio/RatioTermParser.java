/*
 * Reads "termInterval" from a rating response as the server's term number.
 */
package lt.jalvivia.manodienynas.ratio;

import org.json.JSONException;
import org.json.JSONObject;

public class RatioTermParser {
    public static int parse(String response){
        // Null input, text that is not JSON, or a missing key all give 0.
        int termInterval = 0;

        if(response != null){
            try {
                JSONObject jsonObject = new JSONObject(response);
                termInterval = jsonObject.optInt("termInterval");
            } catch (JSONException e) {
            }
        }

        return termInterval;
    }
}
