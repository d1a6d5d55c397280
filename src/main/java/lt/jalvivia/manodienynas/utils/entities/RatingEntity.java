/*
 * Stores one lesson's rating row: its name, a ratio string, a count of marks, and a child average
 * and class average. The String getters prepare these values for display.
 */
package lt.jalvivia.manodienynas.utils.entities;

public class RatingEntity {
    private String lessonName;
    private String ratio;
    private int countOfMarks;
    private double childAverage;
    private double classAverage;

    public String getLessonName() { return lessonName; }
    public void setLessonName(String lessonName) { this.lessonName = lessonName;    }

    public String getRatio() {
        return ratio;
    }
    public void setRatio(String ratio) {
        this.ratio = ratio;
    }

    public int getCountOfMarks() {
        return countOfMarks;
    }
    /**
     * Always gives the number, so a count of 0 shows as "0".
     */
    public String getCountOfMarksString() {
        return String.valueOf(this.countOfMarks);
    }
    public void setCountOfMarks(int countOfMarks) {
        this.countOfMarks = countOfMarks;
    }

    public double getChildAverage() {
        return childAverage;
    }
    /**
     * Only positive averages are shown: 8.5 gives "8.5", while 0.0, or any value at or below zero,
     * gives an empty string, so an unset average shows as blank.
     */
    public String getChildAverageString() {
        if (childAverage > 0)
            return String.valueOf(childAverage);
        else
            return "";
    }
    public void setChildAverage(double childAverage) {
        this.childAverage = childAverage;
    }

    public double getClassAverage() {
        return classAverage;
    }
    /**
     * Uses the same rule as getChildAverageString, applied to the class average.
     */
    public String getClassAverageString() {
        if (classAverage > 0)
            return String.valueOf(classAverage);
        else
            return "";
    }
    public void setClassAverage(double classAverage) {
        this.classAverage = classAverage;
    }
}
