package lt.jalvivia.manodienynas.utils.entities;

/**
 * A sender or recipient of a message; id is the global id. Without a full name set, the full name
 * is the name and last name.
 */
public class MessageSender {
    private long id;
    private String name;
    private String lastName;
    private String fullName;
    private String type;

    public MessageSender() {

    }

    public MessageSender(long id, String name, String lastName) {
        this.id = id;
        this.name = name;
        this.lastName = lastName;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFullName() {
        if (fullName != null) {
            return fullName;
        }
        return name + " " + lastName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setType(String type) {
        this.type = type;
    }
}
