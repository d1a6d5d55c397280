package lt.jalvivia.manodienynas.utils.entities;

/**
 * The privacy policy text (HTML) and whether the user has accepted it. A fresh instance has empty
 * text and is not accepted.
 */
public class PrivacyPolicy {
    private String text = "";
    private boolean accepted = false;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }
}
