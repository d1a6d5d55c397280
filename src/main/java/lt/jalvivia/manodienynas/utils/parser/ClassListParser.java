/*
 * Reads the classList array from a JSON reply and returns a LinkedList of ClassEntity; the
 * request-side overload returns null.
 */
package lt.jalvivia.manodienynas.utils.parser;

import com.loopj.android.http.RequestParams;

import java.util.LinkedList;

import lt.jalvivia.manodienynas.utils.entities.ClassEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassListParser implements ToSendParser, ResponseParser{

    @Override
    public Object parse(String jsonString) {
        LinkedList<ClassEntity> entityList = new LinkedList<ClassEntity>();
        try {
            // A reply without classList, or text that is not a JSON object, throws JSONException;
            // the trace is printed and the list is still returned.
            JSONArray classArr = (new JSONObject(jsonString)).getJSONArray("classList");
            if (classArr.length() > 0){
                for(int i = 0; i < classArr.length(); i++){
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return entityList;
    }

    @Override
    public RequestParams parse(LinkedList<Object> params) {
        return null;
    }
}
