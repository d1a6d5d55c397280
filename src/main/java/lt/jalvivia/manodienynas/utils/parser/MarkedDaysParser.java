/*
 * Reads the days array of a JSON reply into a list of strings without duplicates, keeping
 * first-seen order, so [x, y, x] gives [x, y]. Any parse failure returns null rather than a
 * partial list.
 */
package lt.jalvivia.manodienynas.utils.parser;

import com.loopj.android.http.RequestParams;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarkedDaysParser implements ToSendParser, ResponseParser{

    @Override
    public Object parse(String jsonString) {
        LinkedList<String> stringList = new LinkedList<String>();
        try {
            JSONObject obj = new JSONObject(jsonString);
            JSONArray daysJArr = obj.getJSONArray("days");
            for(int j = 0; j != daysJArr.length(); j++){
                String day = daysJArr.getString(j);
                // contains scans the whole list, so n days cost up to n squared comparisons.
                if(!stringList.contains(day)) {stringList.add(day);}
            }
        } catch (JSONException e) {
            stringList = null;
        }
        return stringList;
    }

    @Override
    public RequestParams parse(LinkedList<Object> params) {
        return null;
    }
}
