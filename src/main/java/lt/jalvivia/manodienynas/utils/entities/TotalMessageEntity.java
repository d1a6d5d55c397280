/*
 * Tracks a total message count next to a linked list of chats, each chat a string map read through
 * the CHAT_ID and CHAT_MESSAGE_COUNT keys. addChat creates the list on first use, while the index
 * readers assume it already exists.
 */
package lt.jalvivia.manodienynas.utils.entities;

import java.util.HashMap;
import java.util.LinkedList;

public class TotalMessageEntity {
    private int totalMessages;
    private LinkedList<HashMap<String, String>> chats;

    public TotalMessageEntity() {
    }

    public TotalMessageEntity(int totalMessages, LinkedList<HashMap<String, String>> chats) {
        setTotalMessages(totalMessages);
        setChats(chats);
    }

    public int getTotalMessages() {
        return totalMessages;
    }

    public void setTotalMessages(int totalMessages) {
        this.totalMessages = totalMessages;
    }

    public LinkedList<HashMap<String, String>> getChats() {
        return chats;
    }

    public void setChats(LinkedList<HashMap<String, String>> chats) {
        this.chats = chats;
    }

    public void addChat(HashMap<String, String> chat) {
        if (this.getChats() == null) {
            this.setChats(new LinkedList<>());
        }
        // Skips a chat whose map contents equal one already stored; contains scans the whole list,
        // so each add costs time linear in the chat count.
        if (!this.getChats().contains(chat)) {
            this.chats.add(chat);
        }
    }

    public HashMap<String, String> getChat(int index) {
        // Throws if no list was ever set or added, or if index is outside 0 to size minus one.
        return this.getChats().get(index);
    }

    public String getIdOfChatAtIndex(int index) {
        // Returns null when the chat map lacks this key.
        return this.getChat(index).get("CHAT_ID");
    }

    public String getMsgCountOfChatAtIndex(int index) {
        return this.getChat(index).get("CHAT_MESSAGE_COUNT");
    }
}
