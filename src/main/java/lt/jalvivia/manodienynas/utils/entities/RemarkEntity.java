/*
 * Groups Remark records under one TeacherEntity; the list starts empty and the getter returns it
 * directly, so callers add remarks in place or replace the whole list through the setter.
 */
package lt.jalvivia.manodienynas.utils.entities;

import java.util.ArrayList;
import java.util.List;

public class RemarkEntity {
    private TeacherEntity mTeacher;
    private List<Remark> mRemarks = new ArrayList<>();

    public RemarkEntity(TeacherEntity teacherEntity) {
        Teacher(teacherEntity);
    }

    public TeacherEntity Teacher() {
        return mTeacher;
    }

    public void Teacher(TeacherEntity teacher) {
        mTeacher = teacher;
    }

    public List<Remark> Remarks() {
        return mRemarks;
    }

    public void Remarks(List<Remark> remarks) {
        mRemarks = remarks;
    }
}
