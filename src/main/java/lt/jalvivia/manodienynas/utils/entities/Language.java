/*
 * Describes a selectable language: a flag id, a name given either as text or as an int id, and a
 * locale name.
 */
package lt.jalvivia.manodienynas.utils.entities;

public class Language {
    private int flagR;
    private int nameR;
    private String name;
    private String localeName;

    /**
     * Leaves every field 0 or null, to be filled through the setters.
     */
    public Language(){

    }

    /**
     * Text-name form: nameR stays 0.
     */
    public Language(int flagR, String name, String localeName) {
        this.flagR = flagR;
        this.name = name;
        this.localeName = localeName;
    }

    /**
     * Id-name form: name stays null, so getName returns null and callers should use getNameR.
     */
    public Language(int flagR, int nameR, String localeName) {
        this.flagR = flagR;
        this.nameR = nameR;
        this.localeName = localeName;
    }

    public int getFlagR() {
        return flagR;
    }

    public String getName() {
        return name;
    }

    public int getNameR() {
        return nameR;
    }

    public String getLocaleName() {
        return localeName;
    }

    public void setFlagR(int flagR) {
        this.flagR = flagR;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNameR(int nameR) {
        this.nameR = nameR;
    }

    public void setLocaleName(String localeName) {
        this.localeName = localeName;
    }
}
