/*
 * Pairs a recipient id with a name using overloaded accessors, where the no-argument form reads
 * and the one-argument form writes. toString returns the name, which is null if no name was set.
 */
package lt.jalvivia.manodienynas.utils.entities;

public class RecipientEntity {
    private long mID;
    private String mName;

    public RecipientEntity(){

    }

    public RecipientEntity(long id, String name){
        ID(id);
        Name(name);
    }

    public long ID(){ return mID; }
    public void ID(long id){ mID = id; }
    public String Name(){ return mName; }
    public void Name(String name){ mName = name; }

    @Override
    public String toString() {
        return Name();
    }
}
