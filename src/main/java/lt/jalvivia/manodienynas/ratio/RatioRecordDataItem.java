package lt.jalvivia.manodienynas.ratio;

/**
 * One row of a rating record. An underlined row is followed by a separator line, a highlighted one
 * has its label marked.
 */
public class RatioRecordDataItem {
    private String label;
    private String key;
    private String value;
    private boolean highlighted;
    private boolean underlined;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean isUnderlined() {
        return underlined;
    }

    public void setUnderlined(boolean underlined) {
        this.underlined = underlined;
    }
}
