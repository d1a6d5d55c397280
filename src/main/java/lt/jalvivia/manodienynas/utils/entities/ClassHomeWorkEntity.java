/*
 * Plain holder for one homework assignment: its text, assign and finish dates, work type label,
 * teacher and assistant, with a getter and a setter for each.
 */
package lt.jalvivia.manodienynas.utils.entities;

public class ClassHomeWorkEntity {
    private String description;
    /**
     * Both dates are kept as the strings given; no parsing or format check happens here.
     */
    private String assignDate;
    private String finishDate;
    private String worktypeLabel;
    private TeacherEntity teacher;
    /**
     * Stored as passed, and the constructor accepts null, so readers should handle a missing
     * assistant.
     */
    private AssistantEntity assistant;

    /**
     * Leaves every field null, to be filled later through the setters.
     */
    public ClassHomeWorkEntity() {
    }

    public ClassHomeWorkEntity(String description, String assignDate, String finishDate, String worktypeLabel, TeacherEntity teacher, AssistantEntity assistant) {

        // Each argument is assigned as is, without copying or null checks.
        this.description = description;
        this.assignDate = assignDate;
        this.finishDate = finishDate;
        this.worktypeLabel = worktypeLabel;
        this.teacher = teacher;
        this.assistant = assistant;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAssignDate() {
        return assignDate;
    }

    public void setAssignDate(String assignDate) {
        this.assignDate = assignDate;
    }

    public String getFinishDate() {
        return finishDate;
    }

    public void setFinishDate(String finishDate) {
        this.finishDate = finishDate;
    }

    public String getWorktypeLabel() {
        return worktypeLabel;
    }

    public void setWorktypeLabel(String worktypeLabel) {
        this.worktypeLabel = worktypeLabel;
    }

    public TeacherEntity getTeacher() {
        return teacher;
    }

    public void setTeacher(TeacherEntity teacher) {
        this.teacher = teacher;
    }

    public AssistantEntity getAssistant() {
        return assistant;
    }

    public void setAssistant(AssistantEntity assistant) {
        this.assistant = assistant;
    }
}
