/*
 * Plain holder for a named box with a display title, a total count and an unread count. It also
 * keeps a flag for whether a context menu is used and an integer icon resource id. Nothing here
 * links the two counts or checks them.
 */
package lt.jalvivia.manodienynas.utils.entities;

public class MBox {
    private String name;
    private String title;
    private int total = 0;
    private int unread = 0;
    private boolean useContextMenu = true;
    private int iconResource = 0;

    public MBox(){

    }

    /**
     * The shorter constructors fill the missing arguments with the same defaults as the field
     * initialisers: context menu on and icon resource 0. A box built with four arguments therefore
     * matches one built with the six-argument form ending in true and 0.
     */
    public MBox(String name, String title, int total, int unread){
        this.name = name;
        this.title = title;
        this.total = total;
        this.unread = unread;
        this.useContextMenu = true;
        this.iconResource = 0;
    }

    public MBox(String name, String title, int total, int unread, boolean useContextMenu){
        this.name = name;
        this.title = title;
        this.total = total;
        this.unread = unread;
        this.useContextMenu = useContextMenu;
        this.iconResource = 0;
    }

    /**
     * Only this constructor takes an icon resource; every other path leaves it at 0 until
     * setIconResource is called.
     */
    public MBox(String name, String title, int total, int unread, boolean useContextMenu, int iconResource){
        this.name = name;
        this.title = title;
        this.total = total;
        this.unread = unread;
        this.useContextMenu = useContextMenu;
        this.iconResource = iconResource;
    }

    public String getName(){ return name; }
    public void setName(String name){ this.name = name; }
    public String getTitle() { return title;}
    public void setTitle(String title){ this.title = title; }
    public int getTotal(){ return total; }
    public void setTotal(int total){ this.total = total; }
    public int getUnread(){ return unread; }
    public void setUnread(int unread){ this.unread = unread; }

    public void setUseContextMenu(boolean useContextMenu) {
        this.useContextMenu = useContextMenu;
    }

    public boolean isUseContextMenu() {

        return useContextMenu;
    }

    public void setIconResource(int iconResource) {
        this.iconResource = iconResource;
    }

    public int getIconResource() {
        return iconResource;
    }
}
