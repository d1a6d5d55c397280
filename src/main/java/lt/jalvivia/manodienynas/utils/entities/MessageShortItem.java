/*
 * Small immutable-looking but settable record of a message id, a sender string and a shortened
 * message text, set together by its only constructor and changed individually through setters.
 */
package lt.jalvivia.manodienynas.utils.entities;

public class MessageShortItem {
    private long mId;
    private String mSender;
    private String mShortMessage;

    public MessageShortItem(long id, String sender, String shortMessage) {
        this.mId = id;
        this.mSender = sender;
        this.mShortMessage = shortMessage;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getSender() {
        return mSender;
    }

    public void setSender(String sender) {
        mSender = sender;
    }

    public String getShortMessage() {
        return mShortMessage;
    }

    public void setShortMessage(String shortMessage) {
        mShortMessage = shortMessage;
    }
}
