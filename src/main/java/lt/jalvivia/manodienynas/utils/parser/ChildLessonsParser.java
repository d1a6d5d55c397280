/*
 * Turns a JSON reply with a child_lessons array into a list of LessonEntity objects, one per
 * element, each carrying label, llevel, lesson id and group id. The request-building overload
 * produces no parameters.
 */
package lt.jalvivia.manodienynas.utils.parser;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lt.jalvivia.manodienynas.utils.entities.LessonEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildLessonsParser implements ToSendParser, ResponseParser{

    @Override
    public Object parse(String jsonString) {
        List<LessonEntity> entityList = new ArrayList<LessonEntity>();
        try {
            JSONObject allEntities = new JSONObject(jsonString);
            JSONArray lessonsArr = allEntities.getJSONArray("child_lessons");
            if (lessonsArr.length() > 0) {
                for (int i = 0; i < lessonsArr.length(); i++) {
                    JSONObject lesson = lessonsArr.getJSONObject(i);
                    String label = lesson.getString("label");
                    String llevel = lesson.getString("llevel");
                    // Ids arrive as JSON strings and are parsed, so "12" becomes 12; a non-numeric
                    // id throws NumberFormatException, which is not caught here and reaches the
                    // caller.
                    int lesson_id = Integer.parseInt(lesson.getString("lesson_id"));
                    LessonEntity entity = new LessonEntity(label, llevel, lesson_id);
                    long group_id = Long.parseLong(lesson.getString("group_id"));
                    entity.setGroupID(group_id);
                    entityList.add(entity);
                }
            }
        } catch (JSONException e) {
            // A missing key stops the loop, and the lessons read before it stay in the returned
            // list.
            e.printStackTrace();
        }
        return entityList;
    }

    @Override
    public RequestParams parse(LinkedList<Object> params) {
        return null;
    }

}
