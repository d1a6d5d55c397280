/*
 * Parses per-lesson rating data from the lessons array of a JSON object into RatingEntity items.
 * Each item has a lesson name, a place, a mark count and the child and class averages, and the
 * result is a LinkedList that may hold only part of the data.
 */
package lt.jalvivia.manodienynas.utils.parser;

import com.loopj.android.http.RequestParams;

import java.util.LinkedList;

import lt.jalvivia.manodienynas.utils.entities.RatingEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatingParser implements ToSendParser, ResponseParser{

	@Override
	public RequestParams parse(LinkedList<Object> params) {
		return null;
	}

	@Override
	public Object parse(String jsonString) {
		LinkedList<RatingEntity> entityList = new LinkedList<RatingEntity>();
        try {
            JSONArray ratingJArr = (new JSONObject(jsonString)).getJSONArray("lessons");
            for (int i = 0; i != ratingJArr.length(); i++) {
                JSONObject currItem = ratingJArr.getJSONObject(i);
                RatingEntity entity = new RatingEntity();
                entity.setLessonName(currItem.getString("lesson"));
                // place is kept as text, just as it arrives.
                entity.setRatio(currItem.getString("place"));
                entity.setCountOfMarks(currItem.getInt("mark_count"));
                // The averages arrive as strings and are parsed one by one. A missing key or
                // non-numeric text such as "-" becomes 0.0 instead of failing the entry.
                Double av = 0.0;
                try {
                	av = Double.parseDouble(currItem.getString("child_average"));
                } catch (Exception e){
                	av = 0.0;
                }
                Double clav = 0.0;
                try {
                	clav = Double.parseDouble(currItem.getString("class_average"));
                } catch (Exception e){
                	clav = 0.0;
                }
                entity.setChildAverage(av);
                entity.setClassAverage(clav);
                entityList.add(entity);
            }
        } catch (JSONException e) {
            // A JSONException, such as a missing lesson, place or mark_count, stops the loop, and
            // entities added before it stay in the returned list.
            e.printStackTrace();
        }

		
		return entityList;
	}
}
