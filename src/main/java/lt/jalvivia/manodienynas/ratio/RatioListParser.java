/*
 * Turns a rating response's JSON text into a list of records. The summary comes first, then one
 * record per entry of the "lessons" array, each with data items built by parseItems. A non-empty
 * "error" field, or text that is not JSON, gives an empty list.
 */
package lt.jalvivia.manodienynas.ratio;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatioListParser {

    public static final String LOG_TAG = "RATIO_LIST_PARSER";

    public static ArrayList<RatioRecord> parse(String response){
        ArrayList<RatioRecord> result = new ArrayList<>();

        try {
            JSONObject rObject = new JSONObject(response);
            // optString returns an empty string when "error" is missing, so a response without the
            // field counts as a success.
            String error = rObject.optString("error");
            if(error.isEmpty()){
                JSONObject summary = rObject.getJSONObject("summary");
                RatioRecord summaryRecord = new RatioRecord(summary.getString("label"));
                summaryRecord.setData(parseItems(summary.getJSONArray("data")));
                // Added before the lessons so that the summary is always at index 0.
                result.add(summaryRecord);
                JSONArray lessons = rObject.getJSONArray("lessons");
                for(int i = 0; i < lessons.length(); i++){
                    JSONObject lesson = lessons.getJSONObject(i);
                    RatioRecord lRecord = new RatioRecord(lesson.getString("label"));
                    lRecord.setData(parseItems(lesson.getJSONArray("data")));
                    result.add(lRecord);
                }
            }
        } catch (JSONException e) {
            // On a parse failure, any records already added are still returned. For example, if
            // the third lesson is missing "data", the result holds the summary and the first two
            // lessons.
            Log.e(LOG_TAG, e.getMessage());
        }

        return result;
    }

    /**
     * Every item needs all five keys. A missing key or non-integer flag throws, and the exception
     * goes up to parse. Flags count as true only when they equal 1.
     */
    public static ArrayList<RatioRecordDataItem> parseItems(JSONArray items) throws JSONException {
        ArrayList<RatioRecordDataItem> result = new ArrayList<>();

        for(int i = 0; i < items.length(); i++){
            JSONObject iObject = items.getJSONObject(i);
            RatioRecordDataItem ratioRecordDataItem = new RatioRecordDataItem();
            ratioRecordDataItem.setLabel(iObject.getString("label"));
            ratioRecordDataItem.setKey(iObject.getString("key"));
            ratioRecordDataItem.setValue(iObject.getString("value"));
            ratioRecordDataItem.setHighlighted(iObject.getInt("highlighted") == 1);
            ratioRecordDataItem.setUnderlined(iObject.getInt("underlined") == 1);
            result.add(ratioRecordDataItem);
        }

        return result;
    }
}
