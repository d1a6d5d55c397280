/*
 * Collects one lesson's grade strings in four separate lists (term average, term, second term and
 * final), each starting empty so callers can append without null checks.
 */
package lt.jalvivia.manodienynas.utils.entities;

import java.util.ArrayList;
import java.util.List;

public class TrimesterSemesterEntity {
    private String mLesson;
    private List<String> mTermAverage = new ArrayList<>();
    private List<String> mTerm = new ArrayList<>();
    /**
     * Term and Term2 are independent lists; nothing keeps their lengths aligned.
     */
    private List<String> mTerm2 = new ArrayList<>();
    private List<String> mFinal = new ArrayList<>();

    public TrimesterSemesterEntity(String lesson) {
        Lesson(lesson);
    }

    public String Lesson() {
        return mLesson;
    }

    public void Lesson(String lesson) {
        mLesson = lesson;
    }

    public List<String> TermAverage() {
        return mTermAverage;
    }

    public void TermAverage(List<String> termAverage) {
        mTermAverage = termAverage;
    }

    public List<String> Term() {
        return mTerm;
    }

    public void Term(List<String> term) {
        mTerm = term;
    }

    public List<String> Final() {
        return mFinal;
    }

    public void Final(List<String> _final) {
        mFinal = _final;
    }

    public List<String> Term2() {
        return mTerm2;
    }

    public void Term2(List<String> term2) {
        mTerm2 = term2;
    }


    @Override
    public String toString() {
        // The string form is the lesson name alone; no list contents are included.
        return Lesson();
    }
}
