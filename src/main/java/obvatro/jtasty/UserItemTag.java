package obvatro.jtasty;

import obvatro.jtasty.utils.Dimension;
import obvatro.jtasty.utils.Persistable;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * An example of how to implement a class
        that contains dimensions and a tie (UserItemTag contains
        User, Item and Tag, and maintains the relationships between all of them)
        A Persistable is a class that can exist in the n-dimensional dataspace.
        Dimensions and Ties are both Persistables.  By implementing these interfaces,
        classes can be inserted into an n-dimensional set.
<P></P>
 *
 *      this is another way to go about things: the middle guy 
        *          interconnects User, Item, Tag
 */
public class UserItemTag implements Serializable, Persistable {
    private Long id;
    private User user;
    private Item item;
    private Tag tag;
    
    static Class userClass;
    static Class itemClass;
    static Class tagClass;

    /**
     * Holds all three dimensions directly; nothing is registered with the user, item or tag.
     */
    public UserItemTag(User user, Item item, Tag tag) {
        this.user = user;
        this.item = item;
        this.tag = tag;
    }

    /**
     * All references stay null until set, so getDimension returns null for every class.
     */
    public UserItemTag() {}
    
    /**
     * Holds no children, so each call gives a new empty set.
     */
    public Set getAllPersistableChildren() {
        return new HashSet();
    }
    
    /** remove from internal collection specified in parent */
    public void removeFromCollections() {
        //no parent collection holds this object, so there is nothing to remove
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
     * Returns the held dimension of the given class, or null if there is none.
     */
    public Dimension getDimension(Class objClass) {
        // Compared by identity with the loaded classes, so only User, Item or Tag themselves
        // match; any other class, including a subclass, gives null.
        if (objClass == (userClass != null ? userClass :
		    (userClass = UserItemTag.classForName("obvatro.jtasty.User")))) {
            return this.user;
        }
        if (objClass == (itemClass != null ? itemClass :
		    (itemClass = UserItemTag.classForName("obvatro.jtasty.Item")))) {
            return this.item;
        }
        if (objClass == (tagClass != null ? tagClass :
		    (tagClass = UserItemTag.classForName("obvatro.jtasty.Tag")))) {
            return this.tag;
        }
        
        return null;
    }
    
    
    /**
     * @param item The item to set.
     */
    public void setItem(Item item) {
        this.item = item;
    }
    /**
     * @return Returns the tag.
     */
    public Tag getTag() {
        return tag;
    }
    /**
     * @param tag The tag to set.
     */
    public void setTag(Tag tag) {
        this.tag = tag;
    }
    
    /**
     * Only the id is printed, not the three held dimensions.
     */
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
            // Keeps the ClassNotFoundException as cause so the failure stays traceable.
            throw (NoClassDefFoundError)(new NoClassDefFoundError().initCause(e));
        }
    }
	
}
