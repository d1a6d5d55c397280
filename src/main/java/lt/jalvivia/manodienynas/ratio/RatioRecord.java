/*
 * Holds one group for the rating list: a label, such as the summary or a lesson name, and its
 * ordered data items.
 */
package lt.jalvivia.manodienynas.ratio;

import java.util.ArrayList;

public class RatioRecord {
    private String label;
    private ArrayList<RatioRecordDataItem> data;

    public RatioRecord(){
        // Both constructors start data as an empty list, so addDataItem works until setData
        // replaces the list.
        data = new ArrayList<>();
    }

    public RatioRecord(String label){
        this.label = label;
        this.data = new ArrayList<>();
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ArrayList<RatioRecordDataItem> getData() {
        return data;
    }

    public void setData(ArrayList<RatioRecordDataItem> data) {
        this.data = data;
    }

    public void addDataItem(RatioRecordDataItem item){
        this.data.add(item);
    }
}
