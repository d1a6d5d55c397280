/*
 * Reads a JSON reply with a lessons array and returns a two-element LinkedList: first the names of
 * the lessons that have marks, then one GradesEntity array per such lesson, in the same order. An
 * error value in the reply instead yields the errNoData string resource id. The request-side
 * overload builds no parameters.
 */
package lt.jalvivia.manodienynas.utils.parser;

import com.loopj.android.http.RequestParams;

import java.util.LinkedList;

import lt.jalvivia.manodienynas.R;
import lt.jalvivia.manodienynas.utils.entities.GradesEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildMarksParser implements ToSendParser, ResponseParser{

    @Override
    public Object parse(String jsonString) {
        // Typed as Object because the method can also return a resource id; the casts at the end
        // add the two lists into it.
        Object o = new LinkedList< >();
        LinkedList<String> lessonsList = new LinkedList<String>();
        LinkedList<GradesEntity[]> entityList = new LinkedList<GradesEntity[]>();
        try {
            JSONObject obj = new JSONObject(jsonString);
            if(!obj.isNull("error")){
                return R.string.errNoData;
            }
            JSONArray gradesJArr = obj.getJSONArray("lessons");
            for (int i = 0; i < gradesJArr.length(); i++){
                // Lessons without marks are left out of both lists, so index i in the names
                // matches index i in the arrays; for example, Math with no marks and Art with two
                // marks give names [Art] and arrays [[g1, g2]].
                if(gradesJArr.getJSONObject(i).getJSONArray("marks").length() > 0){
                    lessonsList.add(gradesJArr.getJSONObject(i).getString(("lesson")));
                }
                JSONObject lesson = gradesJArr.getJSONObject(i);
                JSONArray marks = lesson.getJSONArray("marks");
                if(marks.length() > 0){
                    GradesEntity[] gradesEntitys = new GradesEntity[marks.length()];
                    for (int j = 0; j < marks.length(); j++){
                        JSONObject markJObj = marks.getJSONObject(j);
                        String mark = markJObj.getString("mark");
                        String teacher = markJObj.getString("teacher");
                        String date = markJObj.getString("date");
                        String teacherID = markJObj.getString("teacherid");
                        // Numeric fields arrive as strings; a non-numeric value throws
                        // NumberFormatException, which is not caught here.
                        int type = Integer.parseInt(markJObj.getString("mark_type"));
                        String mark_type_label = markJObj.getString("mark_type_label");
                        String mark_type_short = markJObj.getString("mark_type_short");
                        String pupil_ratio = markJObj.getString("pupilRatio");
                        int workdate_type = Integer.parseInt(markJObj.getString("workdate_type"));
                        float group_average = Float.parseFloat(markJObj.getString("groupAverage"));
                        gradesEntitys[j] = new GradesEntity(mark, teacher, date, type, teacherID, mark_type_label, mark_type_short, workdate_type, group_average, pupil_ratio);
                    }
                    entityList.add(gradesEntitys);
                }
            }
        } catch (JSONException e) {
            // On a JSON failure, both lists are returned as filled up to that point.
            e.printStackTrace();
        }
        ((LinkedList)o).add(lessonsList);
        ((LinkedList)o).add(entityList);
        return o;
    }

    @Override
    public RequestParams parse(LinkedList<Object> params) {
        return null;
    }
}
