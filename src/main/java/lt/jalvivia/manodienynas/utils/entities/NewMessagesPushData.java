/*
 * Carries the data for a new-messages notification: a total count and a list of short message
 * items. The total is stored separately from the list, so it may be larger than the number of
 * items held.
 */
package lt.jalvivia.manodienynas.utils.entities;

import java.util.ArrayList;

public class NewMessagesPushData {
    private int mTotal;
    private ArrayList<MessageShortItem> mMessages;

    public NewMessagesPushData() {
        this.mTotal = 0;
        this.mMessages = new ArrayList<>();
    }

    /**
     * A null list is replaced with an empty one, so getMessages and addMessage work after either
     * constructor.
     */
    public NewMessagesPushData(int total, ArrayList<MessageShortItem> messages) {
        this.mTotal = total;
        if (messages == null) {
            this.mMessages = new ArrayList<>();
        } else {
            this.mMessages = messages;
        }
    }

    public int getTotal() {
        return mTotal;
    }

    public void setTotal(int total) {
        this.mTotal = total;
    }

    public ArrayList<MessageShortItem> getMessages() {
        return mMessages;
    }

    /**
     * Unlike the constructor, this setter stores null as given.
     */
    public void setMessages(ArrayList<MessageShortItem> messages) {
        this.mMessages = messages;
    }

    public void addMessage(MessageShortItem message) {
        this.mMessages.add(message);
    }
}
