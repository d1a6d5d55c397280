/*
 * Models one message with its sender, its recipients, its attachments and the messages nested
 * under it, which reuse this same class and so form a thread tree. Read state comes in two flags,
 * unread and hasUnread, which are set separately. recipientsToString turns the recipient list into
 * one display string.
 */
package lt.jalvivia.manodienynas.utils.entities;

import java.util.ArrayList;

public class MessageBound {
    private long id;
    private String text;
    private MessageSender sender;
    private String label;
    private String created;
    private ArrayList<MessageBound> subMails;
    private ArrayList<MailAttachment> attachments;
    private ArrayList<MessageSender> recipients;
    private boolean unread;
    private boolean hasUnread;

    private boolean advert;

    /**
     * Starts with empty lists so that addSubMail, addAttachment and addRecipient can be called
     * right away.
     */
    public MessageBound(){
        this.subMails = new ArrayList<>();
        this.attachments = new ArrayList<>();
        this.recipients = new ArrayList<>();
    }

    /**
     * The three lists are kept as given rather than copied, and the add methods append straight to
     * them. The unread flags are not set here and stay false.
     */
    public MessageBound(long id, String text, MessageSender sender, String label, String created, ArrayList<MessageBound> subMails, ArrayList<MailAttachment> attachments, ArrayList<MessageSender> recipients){
        this.id = id;
        this.text = text;
        this.sender = sender;
        this.label = label;
        this.created = created;
        this.subMails = subMails;
        this.attachments = attachments;
        this.recipients = recipients;
        this.advert = false;
    }

    public long getId(){
        return this.id;
    }
    public void setId(long id){
        this.id = id;
    }

    public String getText(){
        return this.text;
    }
    public void setText(String text){
        this.text = text;
    }

    public MessageSender getSender(){
        return this.sender;
    }
    public void setSender(MessageSender sender){
        this.sender = sender;
    }

    public String getLabel(){
        return this.label;
    }
    public void setLabel(String label){
        this.label = label;
    }

    public String getCreated(){
        return this.created;
    }
    public void setCreated(String created){
        this.created = created;
    }

    public ArrayList<MessageBound> getSubMails(){
        return this.subMails;
    }
    public  void setSubMails(ArrayList<MessageBound> subMails){
        this.subMails = subMails;
    }

    public ArrayList<MailAttachment> getAttachments(){
        return this.attachments;
    }
    public void setAttachments(ArrayList<MailAttachment> attachments){
        this.attachments = attachments;
    }

    public void setUnread(boolean unread){ this.unread = unread; }
    public boolean isUnread(){ return this.unread; }

    public void setHasUnread(boolean hasUnread){ this.hasUnread = hasUnread; }
    public boolean isHasUnread(){ return this.hasUnread; }

    public ArrayList<MessageSender> getRecipients() { return recipients;  }
    public void setRecipients(ArrayList<MessageSender> recipients) { this.recipients = recipients; }

    /**
     * Appends to whatever list is currently held, including one passed in through the constructor
     * or a setter.
     */
    public void addSubMail(MessageBound subMail){ this.subMails.add(subMail); }

    public void addAttachment(MailAttachment attachment){ this.attachments.add(attachment); }

    public void addRecipient(MessageSender recipient){ this.recipients.add(recipient); }

    /**
     * Joins the recipients' full names with a comma and a newline between them. The counter c
     * counts down so that no separator follows the last name: with A, B and C the result is "A,
     * \nB, \nC". An empty list gives an empty string.
     */
    public String recipientsToString() {
        StringBuffer sb = new StringBuffer();
        int c = this.recipients.size();
        for(MessageSender r: this.recipients) {
            c--;
            sb.append(r.getFullName());
            if (c>0) sb.append(", \n");
        }

        return sb.toString();
    }

    public void setAdvert(boolean advert) { this.advert = advert;  }
    public boolean isAdvert() { return this.advert; }
}
