/*
 * Parses a weekly schedule JSON object into ScheduleDayEntity items, one for each entry of days.
 * Each item holds LessonEntity objects built from a lesson's name, start time, end time and
 * number. When the object carries a non-null error value, the JSONObject itself is returned
 * instead of a list, so callers must check the type of the result.
 */
package lt.jalvivia.manodienynas.utils.parser;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lt.jalvivia.manodienynas.utils.entities.LessonEntity;
import lt.jalvivia.manodienynas.utils.entities.ScheduleDayEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleParser implements ToSendParser, ResponseParser {

	@Override
	public RequestParams parse(LinkedList<Object> params) {
		return null;
	}

	@Override
	public Object parse(String jsonString) {
		List<ScheduleDayEntity> items = new ArrayList<ScheduleDayEntity>();
        try {
            JSONObject object = new JSONObject(jsonString);           
            // isNull is true both for an absent error key and for a JSON null, and either case
            // goes on to parse the schedule.
            if (!object.isNull("error")) {
                return object;
            }
                         
            // days is required, and without it the catch returns an empty list.
            JSONArray days = new JSONObject(jsonString).getJSONArray("days");
            for (int i = 0; i < days.length(); i++) {
                JSONObject dayObj = days.getJSONObject(i);
                
                String dayName = dayObj.getString("day");
                ScheduleDayEntity entity = new ScheduleDayEntity(dayName);
                
                JSONArray lessonArray = dayObj.getJSONArray("lessons");
                for (int j = 0; j < lessonArray.length(); j++)
                {
                	JSONObject lessonObj = lessonArray.getJSONObject(j);
                	
                	String label = lessonObj.getString("lesson_name");
                	String timeFrom = lessonObj.getString("lesson_time_from");
                	String timeTo = lessonObj.getString("lesson_time_to");
                	// lesson_number is kept as text.
                	String number = lessonObj.getString("lesson_number");
                	
                	LessonEntity lessonEntity = new LessonEntity(label, timeFrom, timeTo, number);
                	entity.Lessons().add(lessonEntity);
                }
                
                items.add(entity);
            }
        	return items;
        } catch (JSONException e) {
            // A JSON error returns the days completed so far, and a day whose lessons failed
            // partway is not added.
            e.printStackTrace();
            return items;
        }     
	}
}
