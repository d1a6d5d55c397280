/*
 * Reads a JSON reply with a work array and groups its homework items by lesson, with each
 * ClassHomeWorksEntity holding one lesson and its items. Groups keep the order in which lessons
 * first appear, and items keep input order. For example, work for lesson ids 5, 7, 5 gives two
 * groups: lesson 5 with items one and three, and lesson 7 with item two. The request-side overload
 * builds no parameters.
 */
package lt.jalvivia.manodienynas.utils.parser;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lt.jalvivia.manodienynas.utils.entities.AssistantEntity;
import lt.jalvivia.manodienynas.utils.entities.ClassHomeWorkEntity;
import lt.jalvivia.manodienynas.utils.entities.ClassHomeWorksEntity;
import lt.jalvivia.manodienynas.utils.entities.LessonEntity;
import lt.jalvivia.manodienynas.utils.entities.TeacherEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassHomeWorksParser implements ToSendParser, ResponseParser{

    @Override
    public Object parse(String jsonString) {
        List<ClassHomeWorksEntity> entityList = new ArrayList<ClassHomeWorksEntity>();
        try {
            JSONObject allEntities = new JSONObject(jsonString);
            JSONArray array = allEntities.getJSONArray("work");
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++){
                    JSONObject work = array.getJSONObject(i);

                    String description = work.getString("description");
                    String assign_date = work.getString("assign_date");
                    String finish_date = work.getString("finish_date");

                    // Ids arrive as strings and are parsed to long; non-numeric text throws
                    // NumberFormatException, which this method does not catch.
                    long teacher_id = Long.parseLong(work.getString("teacher_id"));
                    String teacher_name = work.getString("teacher_name");
                    String teacher_surname = work.getString("teacher_surname");

                    long lesson_id = Long.parseLong(work.getString("lesson_id"));
                    String lesson_label = work.getString("lesson_label");
                    String worktype_label = work.getString("worktype_label");

                    long assistant_id = Long.parseLong(work.getString("assistant_id"));
                    String assistant_name = work.getString("assistant_name");
                    String assistant_surname = work.getString("assistant_surname");

                    // The lesson level is not in this reply, so it is left null; this LessonEntity
                    // is kept only when it starts a new group, so each group shows the label of
                    // its first item.
                    LessonEntity lessonEntity = new LessonEntity(lesson_label, null, lesson_id);
                    TeacherEntity teacherEntity = new TeacherEntity(teacher_id, teacher_name, teacher_surname);
                    AssistantEntity assistantEntity = new AssistantEntity(assistant_id, assistant_name, assistant_surname);

                    ClassHomeWorkEntity classHomeWorkEntity = new ClassHomeWorkEntity(description, assign_date, finish_date, worktype_label, teacherEntity, assistantEntity);


                    // Looks up an existing group for this lesson id; null means this is the first
                    // item for that lesson.
                    ClassHomeWorksEntity entity = findEntity(entityList, lesson_id);
                    if(entity == null){
                        entity = new ClassHomeWorksEntity(lessonEntity);
                        entity.addItem(classHomeWorkEntity);
                        entityList.add(entity);
                    }else {
                        entity.addItem(classHomeWorkEntity);
                    }
                }

            }
        } catch (JSONException e) {
            // A malformed item ends parsing, and the groups built so far are returned.
            e.printStackTrace();
        }
        return entityList;
    }

    /**
     * Linear search by lesson id that returns the first match or null; with n groups, each lookup
     * costs up to n comparisons.
     */
    private ClassHomeWorksEntity findEntity(List<ClassHomeWorksEntity> list, long lessonID){
        ClassHomeWorksEntity entity = null;
        for (ClassHomeWorksEntity e : list){
            if(e.getLesson().getLesson_id() == lessonID){
                entity = e;
                break;
            }
        }
        return entity;
    }

    @Override
    public RequestParams parse(LinkedList<Object> params) {
        return null;
    }
}
