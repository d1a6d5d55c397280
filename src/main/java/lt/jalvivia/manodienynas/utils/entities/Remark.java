/*
 * Plain holder for one remark: a numeric id, date and type strings, a description and an int flag,
 * each read by a no-argument accessor and written by a same-named one-argument overload.
 */
package lt.jalvivia.manodienynas.utils.entities;

public class Remark {
    private long mID;
    private String mDate;
    private String mType;
    private String mRemarkDescription;
    /**
     * Kept as an int, not a boolean, and defaults to 0 until set.
     */
    private int mIsRemark;

    public long ID() {
        return mID;
    }

    public void ID(long iD) {
        mID = iD;
    }

    public String Date() {
        return mDate;
    }

    public void Date(String date) {
        mDate = date;
    }

    public String Type() {
        return mType;
    }

    public void Type(String type) {
        mType = type;
    }

    public String RemarkDescription() {
        return mRemarkDescription;
    }

    public void RemarkDescription(String remarkDescription) {
        this.mRemarkDescription = remarkDescription;
    }

    public int IsRemark() {
        return mIsRemark;
    }

    public void IsRemark(int isRemark) {
        mIsRemark = isRemark;
    }
}
