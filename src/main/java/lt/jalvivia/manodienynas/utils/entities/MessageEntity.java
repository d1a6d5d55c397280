/*
 * Holds one message record: message, user, sender-status and chat ids, a date string, a title, a
 * sender name, an integer status and a checked flag. Public static strings give the key names that
 * go with these values. Each property uses one overloaded pair of methods, where the call with no
 * arguments reads the value and the call with one argument writes it; hasAttachments is the one
 * property that uses is and set names instead.
 */
package lt.jalvivia.manodienynas.utils.entities;

public class MessageEntity {
    /**
     * Key names kept as static strings; some differ from their constant names, such as DATE
     * holding "DATETIME".
     */
    public static String MESSAGE_ID = "MESSAGE_ID";
    public static String DATE = "DATETIME";
    public static String TITLE = "TITLE";
    public static String CHAT = "CHAT";
    public static String USER_ID = "USER_ID";
    public static String RECIPIENT_ID = "RECIPIENT_ID";
    public static String STATUS = "STATUS";
    public static String STATUS_SENDER = "STATUS_SENDER";
    public static String SENDER = "MSENDER_NAME";
    public static String RECIPIENT = "RECIPIENTNAME";
    public static String ATTACHMENTS = "ATTACHMENTS";

    private long mMessageID;
    private long mUserID;
    private long mStatusSender;
    private long mChat;
    private String mDate;
    private String mTitle;
    private String mSenderName;
    private int mStatus;
    /**
     * Both flags default to false when the no-argument constructor is used.
     */
    private boolean mChecked = false;
    private boolean hasAttachments = false;

    public MessageEntity(){

    }

    public MessageEntity(long messageID, long userID, long statusSender, long chat, String date, String title, String senderName, int status, boolean checked, boolean hasAttachments){
        mMessageID = messageID;
        mUserID = userID;
        mStatusSender = statusSender;
        mChat = chat;
        mDate = date;
        mTitle = title;
        mSenderName = senderName;
        mStatus = status;
        mChecked = checked;
        this.hasAttachments = hasAttachments;
    }

    /**
     * Overloaded pair: Status() returns the value and Status(int) replaces it. The same pattern is
     * used for every property down to Checked.
     */
    public int Status(){ return mStatus; }
    public void Status(int status){ mStatus = status; }

    public String Date(){ return mDate; }
    public void Date(String date){ mDate = date; }

    public String Title(){ return mTitle; }
    public void Title(String title){ mTitle = title; }

    public String SenderName(){ return mSenderName; }
    public void SenderName(String senderName){ mSenderName = senderName; }

    public long StatusSender(){ return mStatusSender; }
    public void StatusSender(long statusSender){ mStatusSender = statusSender; }

    public long MessageID(){ return mMessageID; }
    public void MessageID(long messageID){ mMessageID = messageID; }

    public long Chat(){ return mChat; }
    public void Chat(long chat){ mChat = chat; }

    public long UserID(){ return mUserID; }
    public void UserID(long userID){ mUserID = userID; }

    public boolean Checked(){ return mChecked; }
    public void Checked(boolean checked){ mChecked = checked; }

    public boolean isHasAttachments() { return this.hasAttachments; }
    public void setHasAttachments(boolean hasAttachments) { this.hasAttachments = hasAttachments; }
}
