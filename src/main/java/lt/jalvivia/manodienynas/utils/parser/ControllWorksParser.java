/*
 * Parses a reply that is either an error object or an array of groups, each with a grouplabel and
 * a list of controls carrying label, description and date. The return type depends on the reply:
 * an Integer error code for an object, otherwise an ArrayList of ControllWorksEntity. The
 * request-side overload builds no parameters.
 */
package lt.jalvivia.manodienynas.utils.parser;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.LinkedList;

import lt.jalvivia.manodienynas.utils.entities.ControllEntity;
import lt.jalvivia.manodienynas.utils.entities.ControllWorksEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControllWorksParser implements ToSendParser, ResponseParser{

    @Override
    public Object parse(String jsonString) {
        Object o = new ArrayList< >();
        try {
            // A leading "{" selects the error branch; any other start is parsed as an array.
            if(jsonString.startsWith("{")){
                // Error responses carry a numeric error code
                o = Integer.valueOf(new JSONObject(jsonString).getString("error"));
            }else{
                JSONArray jArr = new JSONArray(jsonString);
                for(int i = 0; i < jArr.length(); i++){
                    JSONObject _o = jArr.getJSONObject(i);
                    String gLabel = _o.getString("grouplabel");
                    ControllWorksEntity entity = new ControllWorksEntity(gLabel);
                    JSONArray _controls = _o.getJSONArray("controls");
                    for(int j = 0; j < _controls.length(); j++){
                        JSONObject __o = _controls.getJSONObject(j);
                        String label = __o.getString("label");
                        String description = __o.getString("description");
                        String date = __o.getString("date");
                        ControllEntity _entity = new ControllEntity(label, description, date);
                        entity.Controlls().add(_entity);
                    }
                    ((ArrayList)o).add(entity);
                }
            }
        } catch (NumberFormatException e) {
            // A non-numeric error code or malformed JSON is printed and o is returned as it
            // stands, which in the error branch is still the empty list.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }

    @Override
    public RequestParams parse(LinkedList<Object> params) {
        return null;
    }
}
