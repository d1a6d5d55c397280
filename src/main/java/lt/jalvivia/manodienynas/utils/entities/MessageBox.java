/*
 * Holds the per-folder counts of a mailbox (unread, inbox, sent, deleted, important) together with
 * a list of message rows. The counts are set independently of the list, so the list size need not
 * match any of them.
 */
package lt.jalvivia.manodienynas.utils.entities;

import java.util.ArrayList;

public class MessageBox {

    private int unread;
    private int inbox;
    private int sent;
    private int deleted;
    private int important;

    private ArrayList<MessageBoxItem> items;

    /**
     * Starts with an empty list so that addItem works at once; the other constructor uses the
     * caller's list as is.
     */
    public MessageBox(){
        this.items = new ArrayList<>();
    }

    public MessageBox(int unread, int inbox, int sent, int deleted, int important, ArrayList<MessageBoxItem> items){
        this.unread = unread;
        this.inbox = inbox;
        this.sent = sent;
        this.deleted = deleted;
        this.important = important;
        this.items = items;
    }

    public int getUnread(){ return this.unread; }
    public void setUnread(int unread){ this.unread = unread; }

    public int getInbox(){ return this.inbox; }
    public void setInbox(int inbox){ this.inbox = inbox; }

    public int getSent(){ return this.sent; }
    public void setSent(int sent){ this.sent = sent; }

    public int getDeleted(){ return this.deleted; }
    public void setDeleted(int deleted){ this.deleted = deleted; }

    public int getImportant(){ return this.important; }
    public void setImportant(int important){ this.important = important; }

    public ArrayList<MessageBoxItem> getItems(){ return this.items; }
    public void setItems(ArrayList<MessageBoxItem> items){ this.items = items; }
    public void addItem(MessageBoxItem item){
        this.items.add(item);
    }
}
