/*
 * Parses the remarks array of a JSON object into RemarkEntity groups, one per teacher, each
 * holding that teacher's Remark objects in input order. parse reads each remark together with its
 * teacher and passes both to addToList. addToList either appends the remark to the existing group
 * with the same teacher id or starts a new group at the end. A missing field or a non-numeric id
 * stops parsing and returns the groups built so far.
 */
package lt.jalvivia.manodienynas.utils.parser;

import com.loopj.android.http.RequestParams;

import java.util.LinkedList;
import java.util.List;

import lt.jalvivia.manodienynas.utils.entities.Remark;
import lt.jalvivia.manodienynas.utils.entities.RemarkEntity;
import lt.jalvivia.manodienynas.utils.entities.TeacherEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemarksParser implements ToSendParser, ResponseParser {

	@Override
	public RequestParams parse(LinkedList<Object> params) {
		return null;
	}
	
    @Override
    public Object parse(String jsonString) {
        LinkedList<RemarkEntity> entityList = new LinkedList<RemarkEntity>();
        try {
            JSONObject remarksJSONObject = new JSONObject(jsonString);
            JSONArray array = remarksJSONObject.getJSONArray("remarks");
            if (array.length() > 0) {
            	for (int i = 0; i < array.length(); i++) {
                    JSONObject remarkObj = array.getJSONObject(i);
                    
                    // remark data
                    long id = Long.parseLong(remarkObj.getString("remark_id"));                    
                    String date = remarkObj.getString("remark_date");
                    
                    // Both ids are read as text and converted with Long.parseLong, so a
                    // non-numeric value throws NumberFormatException, which is caught below.
                    long teacher_id = Long.parseLong(remarkObj.getString("teacher_id"));
                    String teacher_name = remarkObj.getString("teacher_name");
                    String teacher_surname = remarkObj.getString("teacher_surname");
                    String type = remarkObj.getString("remark_type");
                    
                    String remarkDescription = remarkObj.getString("remark");                    
                    
                    // Parsed from a string as well; like the ids, a non-numeric value ends the
                    // parse with the remarks read so far.
                    int is_remark = Integer.parseInt(remarkObj.getString("isremark"));
                    
                    // teacher entity
                    TeacherEntity teacher = new TeacherEntity(teacher_id, teacher_name, teacher_surname);
                    // remark entity
                    Remark remark = new Remark();
                    remark.ID(id);
                    remark.Date(date);
                    remark.Type(type);
                    remark.RemarkDescription(remarkDescription);
                    remark.IsRemark(is_remark);
                    
                    // Grouping happens as each remark is read, so groups appear in the order of
                    // each teacher's first remark.
                    addToList(entityList, teacher, remark);
                }
            }
        } catch (JSONException | NumberFormatException e) {
            // Either kind of failure ends the loop, and remarks already grouped stay in the list.
            e.printStackTrace();
        }
        return entityList;
    }
    
	/**
	 * Finds the group whose teacher id equals teacher.ID() with a linear scan and appends the
	 * remark to it; otherwise it appends a new group. For example, teachers 5, 8, 5 give two
	 * groups: 5 with two remarks and 8 with one.
	 */
	private void addToList(List<RemarkEntity> list, TeacherEntity teacher, Remark remark)
	{
		// An empty list skips the scan and goes straight to creating the first group.
		if (list.size() != 0)
		{
			boolean contains = false;
			RemarkEntity entity = null;
			for (RemarkEntity e : list)
			{
				// The first match wins, and there is at most one group per id because a new group
				// is made only when no match exists.
				if (e.Teacher().ID() == teacher.ID())
		        {
					contains = true;
					entity = e;
					break;
				}
			}
				
			if (contains)
			{
				entity.Remarks().add(remark);
				return;
			}
			
			RemarkEntity entity1 = new RemarkEntity(teacher);
			entity1.Remarks().add(remark);
			list.add(entity1);
			return;
		}
		
		RemarkEntity entity = new RemarkEntity(teacher);
		entity.Remarks().add(remark);
		list.add(entity);
	}
}
