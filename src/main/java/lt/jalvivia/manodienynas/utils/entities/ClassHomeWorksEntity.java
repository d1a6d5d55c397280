/*
 * Groups the homework items of one lesson in a list that callers can read and extend.
 */
package lt.jalvivia.manodienynas.utils.entities;

import java.util.ArrayList;
import java.util.List;

public class ClassHomeWorksEntity {
    private LessonEntity lesson;
    private List<ClassHomeWorkEntity> items;

    /**
     * Starts with an empty list so addItem works at once.
     */
    public ClassHomeWorksEntity() {
        items = new ArrayList<>();
    }

    public ClassHomeWorksEntity(LessonEntity lesson) {
        this.lesson = lesson;
        items = new ArrayList<>();
    }

    /**
     * Keeps the given list itself, so addItem and later changes reach the caller's list. A null
     * list makes addItem throw.
     */
    public ClassHomeWorksEntity(LessonEntity lesson, List<ClassHomeWorkEntity> items) {
        this.lesson = lesson;
        this.items = items;
    }

    public LessonEntity getLesson() {
        return lesson;
    }

    public void setLesson(LessonEntity lesson) {
        this.lesson = lesson;
    }

    public List<ClassHomeWorkEntity> getItems() {
        // Returns the live list, not a copy.
        return items;
    }

    public void setItems(List<ClassHomeWorkEntity> items) {
        this.items = items;
    }

    public void addItem(ClassHomeWorkEntity item) {
        this.items.add(item);
    }
}
