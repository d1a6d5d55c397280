/*
 * Pairs a day label with its ordered LessonEntity list; the list starts empty and the getter
 * returns the live list, so additions made by callers change this object.
 */
package lt.jalvivia.manodienynas.utils.entities;

import java.util.ArrayList;
import java.util.List;

public class ScheduleDayEntity {
    private String mDay;
    private List<LessonEntity> mLessons = new ArrayList<>();

    public ScheduleDayEntity(String day) {
        Day(day);
    }

    public String Day() {
        return mDay;
    }

    public void Day(String day) {
        mDay = day;
    }

    public List<LessonEntity> Lessons() {
        return mLessons;
    }

    public void Lessons(List<LessonEntity> lessons) {
        mLessons = lessons;
    }
}
