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
 *      keep track of: i.e. User and Tag)
        UserTag contains User and Tag:
        A Tie is a special class that relates Dimensions that are stored in the n-dimensional dataspace.
        A Tie can be as simple as a wrapper class that groups Dimensions related to each other,
        or a higher dimensional entity that carries more information.
        UserItem and UserTag describe the individual row-objects in a user-table.
 *
 */
public class UserTag implements Serializable, Tie {
    private Long id;
    private User user;
    private Tag tag;
    
    static Class userClass;
    static Class tagClass;    

    /**
     * Stores both parents but does not add this tie to either parent's userTags set.
     */
    public UserTag(User user, Tag tag) {
        this.user = user;
        this.tag = tag;
    }

    /**
     * Leaves user and tag null; getParent then returns null and removeFromCollections does
     * nothing.
     */
    public UserTag() {}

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
     * Retrieve appropriate parent-dimension of this tie
     */
    public Dimension getParent (Class clazz) {
        Dimension parent = null;
        // Equality on Class, so only User or Tag themselves match; anything else gives null, and a
        // null clazz throws NullPointerException.
        if (clazz.equals(userClass != null ? userClass :
		    (userClass = UserTag.classForName("obvatro.jtasty.User")))) {
            parent = this.user;
        } else if (clazz.equals(tagClass != null ? tagClass :
		    (tagClass = UserTag.classForName("obvatro.jtasty.Tag")))) {
            parent = this.tag;
        }
        return parent;
    }    

    /**
     * retrieve all persistable children of this tie (there are none)
     */
    public Set getAllPersistableChildren() {
        // A tie has no children, so each call gives a new empty set.
        return new HashSet();
    }


    /**
     * clean up internal representation visa-a-vi collections
     */
    public void removeFromCollections() {
        // Removes this tie from both sides; either is skipped when its parent or that parent's set
        // is null.
        if (this.user != null) {
            Set parentCollection = this.user.getUserTags();
            if (parentCollection != null) {
                parentCollection.remove(this);
            }
        }

        if (this.tag != null) {
            Set parentCollection = this.tag.getUserTags();
            if (parentCollection != null) {
                parentCollection.remove(this);
            }
        }        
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
            // Turns the checked exception into an unchecked error with the cause kept.
            throw (NoClassDefFoundError)(new NoClassDefFoundError().initCause(e));
        }
    }

}
