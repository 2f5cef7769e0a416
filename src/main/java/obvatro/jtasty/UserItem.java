package obvatro.jtasty;

import obvatro.jtasty.utils.Dimension;
import obvatro.jtasty.utils.Tie;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * An example of how to implement a class
        that contains a tie (essentially a class that has relationships with
        other classes -- rather than representing things we say it should
 *      keep track of the meeting: i.e. User and Item)
        UserItem contains User and Item:
        A Tie is a special class that relates Dimensions that are stored in the n-dimensional dataspace.
        A Tie can be as simple as a wrapper class that groups Dimensions related to each other,
        or a higher dimensional entity that carries more information.
        UserItem and UserTag describe the individual row-objects in a user-table.
 *
 */
public class UserItem implements Serializable, Tie {
    private Long id;
    private User user;
    private Item item;

    static Class userClass;
    static Class itemClass;

    /**
     * Stores both parents but does not add this tie to either parent's userItems set.
     */
    public UserItem(User user, Item item) {
        this.user = user;
        this.item = item;
    }

    /**
     * Leaves user and item null; getParent then returns null and removeFromCollections does
     * nothing.
     */
    public UserItem() {}
    
    /**
     * Get the Parent associated with this tie
     */
    public Dimension getParent (Class clazz) {
        Dimension parent = null;
        
        // Equality on Class, so only User or Item themselves match; any other class, including a
        // subclass, gives null. A null clazz throws NullPointerException.
        if ( clazz.equals(userClass != null ? userClass :
		    (userClass = UserItem.classForName("obvatro.jtasty.User")))) {
            parent = this.user;
        } else if ( clazz.equals(itemClass != null ? itemClass :
		    (itemClass = UserItem.classForName("obvatro.jtasty.Item")))) {
            parent = this.item;
        }
        
        return parent;
    }

    /**
     * get all persistable children
     */
    public Set getAllPersistableChildren() {
        // A tie has no children of its own, so callers always get an empty, new set.
        return new HashSet();
    }

    /**
     * clean up internal representation within a container
     */
    public void removeFromCollections() {
        //we need to remove this object from both User and Item parent collections
        if (this.user != null) {
            // Each side is skipped independently when its parent or that parent's set is null, so
            // a half-filled tie can still be detached.
            Set parentCollection = this.user.getUserItems();
            if (parentCollection != null) {
                parentCollection.remove(this);
            }
        }
        
        if (this.item != null) {
            Set parentCollection = this.item.getUserItems();
            if (parentCollection != null) {
                parentCollection.remove(this);
            }
        }
    }
    /**
     * @return Returns the id.
     */
    public Long getId() {
        return id;
    }
    /**
     * @param id The id to set.
     */
    public void setId(Long id) {
        this.id = id;
    }
    /**
     * @return Returns the user.
     */
    public User getUser() {
        return user;
    }
    /**
     * @param user The user to set.
     */
    public void setUser(User user) {
        this.user = user;
    }
    /**
     * @return Returns the item.
     */
    public Item getItem() {
        return item;
    }
    /**
     * @param item The item to set.
     */
    public void setItem(Item item) {
        this.item = item;
    }
    
    public String toString() {
        return new ToStringBuilder(this)
                .append("id", this.getId())
                .toString();
    }

    /**
     *  Static method to allow the use of a String to specify a class.
     *
     * @param   className   A fully qualified name of the class.
     * @return              The class corresponding to the provided name.
     * @throws              A NoClassDefFound error is thrown if the class cannot
     *                          be created.
     */
    static Class classForName(String className) {
        try{
            return Class.forName(className);
        }catch(ClassNotFoundException e){
            // Wraps the checked exception so a missing class fails as an unchecked error with its
            // cause kept.
            throw (NoClassDefFoundError)(new NoClassDefFoundError().initCause(e));
        }
    }
}
