package lt.jalvivia.manodienynas.utils.entities;

/**
 * A file attached to a message. size is human readable, type is the file extension.
 */
public class MailAttachment {
    private long id;
    private String name;
    private String size;
    private String type;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setType(String type) {
        this.type = type;
    }
}
