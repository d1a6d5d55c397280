/*
 * A single row of a message list: id, direction, thread length, sender and date as strings,
 * subject, school id, an integer unread value and several flags. It also holds the recipient names
 * and a selected flag. OUT and IN are the two direction values the class defines, but setDirection
 * stores any int it is given. The two constructors leave the optional fields in different states,
 * shown below.
 */
package lt.jalvivia.manodienynas.utils.entities;

import java.util.ArrayList;

public class MessageBoxItem {
    /**
     * Intended values for direction; nothing in this class checks direction against them.
     */
    public static final int OUT = 1;
    public static final int IN = 2;

    private long id;
    private int direction;
    private int chainLength;
    private String sender;
    private String date;
    private String subject;
    private long schoolId;
    /**
     * Held as an int, unlike the boolean flags next to it, and passed through without any
     * conversion.
     */
    private int unread;
    private boolean important;
    private boolean hasAttachments;
    private ArrayList<String> recipients;
    /**
     * Selection state that no constructor argument sets; both constructors start it at false.
     */
    private boolean selected;
    private String senderType;
    private long senderGlid;

    private boolean advert;

    /**
     * Sender and subject start as empty strings rather than null, and recipients as an empty list
     * so that addRecipient works. senderType stays null here, while the full constructor sets it
     * to "".
     */
    public MessageBoxItem(){
        this.recipients = new ArrayList<>();
        this.selected = false;
        this.sender = "";
        this.subject = "";
    }

    /**
     * The recipients list is kept as passed, and senderGlid stays 0 until setSenderGlid is called.
     */
    public MessageBoxItem(long id, int direction, int chainLength, String sender, String date, String subject, long schoolId, int unread, boolean important, boolean hasAttachments, ArrayList<String> recipients){
        this.id = id;
        this.direction = direction;
        this.chainLength = chainLength;
        this.sender = sender;
        this.date = date;
        this.subject = subject;
        this.schoolId = schoolId;
        this.unread = unread;
        this.important = important;
        this.hasAttachments = hasAttachments;
        this.recipients = recipients;
        this.selected = false;
        this.advert = false;

        this.senderType = "";
    }

    public long getId(){ return this.id; }
    public void setId(long id){ this.id = id; }

    public int getDirection(){ return this.direction; }
    public void setDirection(int direction){ this.direction = direction; }

    public int getChainLength(){ return this.chainLength; }
    public void setChainLength(int chainLength){ this.chainLength = chainLength; }

    public String getSender(){ return this.sender; }
    public void setSender(String sender){ this.sender = sender; }

    public String getDate(){ return this.date; }
    public void setDate(String date){ this.date = date; }

    public String getSubject(){ return this.subject; }
    public void setSubject(String subject){ this.subject = subject; }

    public long getSchoolId(){ return this.schoolId; }
    public void setSchoolId(long schoolId){ this.schoolId = schoolId; }

    public void setUnread(int unread){ this.unread = unread; }
    public int getUnread(){ return this.unread; }

    public boolean isImportant(){ return this.important; }
    public void setImportant(boolean important){ this.important = important; }

    public boolean isHasAttachments(){ return this.hasAttachments; }
    public void setHasAttachments(boolean hasAttachments){ this.hasAttachments = hasAttachments; }

    public ArrayList<String> getRecipients(){ return this.recipients; }
    public void setSelected(boolean selected){ this.selected = selected; }
    public boolean isSelected(){ return this.selected; }
    public void setRecipients(ArrayList<String> recipients){ this.recipients = recipients; }
    public void addRecipient(String recipient){ this.recipients.add(recipient); }

    public void setAdvert(boolean advert) { this.advert = advert; }
    public boolean isAdvert() { return this.advert;    }

    public long getSenderGlid() { return senderGlid;    }
    public void setSenderGlid(long senderGlid) { this.senderGlid = senderGlid; }

    public void setSenderType(String senderType) { this.senderType = senderType; }
    public String getSenderType() { return this.senderType; }
}
