/*
 * Holds one parent's profile fields, filled through setters; only the global id, the email and the
 * space-joined full name can be read back out.
 */
package lt.jalvivia.manodienynas.utils.entities;

public class ParentEntity {
    private long globalId;
    private String name;
    private String surname;
    private String address;
    private String company;
    private String email;
    private String phone;
    private String workTitle;

    public long getGlobalId() {
        return globalId;
    }

    public void setGlobalId(long globalId) {
        this.globalId = globalId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getFullName() {
        // Plain string concatenation with no null check, so an unset part becomes the text null:
        // name "Ana" with no surname set gives "Ana null".
        return name + " " + surname;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setWorkTitle(String workTitle) {
        this.workTitle = workTitle;
    }
}
