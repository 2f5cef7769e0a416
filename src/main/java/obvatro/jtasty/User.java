package obvatro.jtasty;

import obvatro.jtasty.utils.Dimension;
import obvatro.jtasty.utils.Tie;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An example of how to implement a class
        that contains dimensions:
        -User contains tags and items.
        A Dimension is a class that lies at the heart of the n-dimensional structure.
        Items, Users, and Tags are all Dimensions.  By implementing these interfaces,
        classes can be inserted into an n-dimensional set.
 *          UserItem and UserTag describe the individual row-objects in a user-table.
 */
public class User implements Serializable, Dimension {
    
    /** our Log */
    protected final Log logger = LogFactory.getLog(getClass());
     
    /**
     * Null until assigned through setId; toString prints only this value.
     */
    private Long id;
    private String name;
    private Service service;
    private Set userTags;
    private Set userItems;

    /** a global that is used to identify all available persistable children objects of this object*/
    public static Set childClasses = new HashSet();

    static Class itemClass;
    static Class tagClass;

    static {
        // Item and Tag are loaded by name and cached in static fields; a name that cannot be
        // loaded fails class initialization with NoClassDefFoundError.
        childClasses.add(itemClass != null ? itemClass :
		    (itemClass = User.classForName("obvatro.jtasty.Item")));
        childClasses.add(tagClass != null ? tagClass :
		    (tagClass = User.classForName("obvatro.jtasty.Tag")));
    }
    
    /**
     * Constructors
     * @param name
     * @param service
     * @param userTags
     * @param userItems
     */
    public User(String name, Service service, Set userTags, Set userItems) {

        this.name = name;
        this.service = service;
        this.userTags = userTags;
        this.userItems = userItems;

        // Registering with the service here means a user built with a non-null service is in its
        // users set before the constructor returns.
        if (this.service != null) {
            this.service.getUsers().add(this);
        }
    }

    /**
     * Constructors
     * @param name
     * @param service
     */
    public User(String name, Service service) {
        this.name = name;
        this.service = service;
        // Fresh empty sets, so getAllPersistableChildren and getTies never see null from a user
        // built this way.
        this.userTags = new HashSet();
        this.userItems = new HashSet();

        if (this.service != null) {
            this.service.getUsers().add(this);
        }
    }

    /**
     * Constructors
     * @param userTags
     * @param userItems
     */
    public User(Set userTags, Set userItems) {
        this.userTags = userTags;
        this.userItems = userItems;
    }


    /**
     * Leaves both tie sets null, so getAllPersistableChildren throws NullPointerException until
     * they are set.
     */
    public User() {}

    
    static Class userItemClass;
    static Class userTagClass;
    /**
     * Maps an Item class to UserItem and a Tag class to UserTag; any other class gives null.
     * Comparison is by identity, so a subclass of Item or Tag also gives null.
     */
    public Class getTie(Class DimensionClass) {
        
        if (DimensionClass ==
                                    (itemClass != null ? itemClass :
		    (itemClass = User.classForName("obvatro.jtasty.Item")))) {

            return userItemClass != null ? userItemClass :
		    (userItemClass = User.classForName("obvatro.jtasty.UserItem"));

        }

        if (DimensionClass ==
                                    (tagClass != null ? tagClass :
		    (tagClass = User.classForName("obvatro.jtasty.Tag")))) {

            return userTagClass != null ? userTagClass :
		    (userTagClass = User.classForName("obvatro.jtasty.UserTag"));
        }
        
        return null;
    }        
    
    /**
     * Returns the live tie set, not a copy, for Item or Tag; null for any other class.
     */
    public Collection getTies(Class DimensionClass){
         if (DimensionClass ==
                                    (itemClass != null ? itemClass :
		    (itemClass = User.classForName("obvatro.jtasty.Item")))) {
             return getUserItems();
         }
         
         if (DimensionClass ==
                                    (tagClass != null ? tagClass :
		    (tagClass = User.classForName("obvatro.jtasty.Tag")))) {
             return getUserTags();
         }
         
         return null;
    }
         
     
     /**
      * This is a bit complicated.  We need a way to fill in the blank in
      * making a new tie (or set in the n-dimensional space).  Here, we pass in
      * the obj, and make either a UserItem or a UserTag (which is a tie)
      *
      * @param obj
      * @return the new tie, or null if obj is neither an Item nor a Tag
      */
     public Tie createTie (Dimension obj) {
         Tie newTie = null;
    
         // Exact class match via equals, so a subclass instance of Item or Tag yields no tie and
         // null is returned. The new tie is not added to any set here.
         if (obj.getClass().equals(itemClass != null ? itemClass :
		     (itemClass = User.classForName("obvatro.jtasty.Item")))) {
             newTie = new UserItem (this, (Item) obj);
        }
    
         if (obj.getClass().equals(tagClass != null ? tagClass :
		     (tagClass = User.classForName("obvatro.jtasty.Tag")))) {
             newTie = new UserTag(this, (Tag) obj);
         }
    
         return newTie;
     }
     
     /** return the classes of the persistable children */
     public Set getChildClasses() {
        return childClasses;
     }

     /** return all persistable children */
     public Set getAllPersistableChildren() {
        // A new set each call; ties present in both sets appear once.
        Set children = new HashSet();
        children.addAll(this.userTags);
        children.addAll(this.userItems);
        return children;
     }

     /** clean up internal representation within a collection */
     public void removeFromCollections() {
        // Only the service's users set is touched; this user's own tie sets are left as they are.
        if (this.service != null) {
            Set parentCollection = this.service.getUsers();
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
     * @return Returns the name.
     */
    public String getName() {
        return name;
    }
    /**
     * @param name The name to set.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return Returns the service.
     */
    public Service getService() {
        return service;
    }
    /**
     * @param service The service to set.
     */
    public void setService(Service service) {
        this.service = service;
    }

    /**
     * @return Returns the userTags.
     */
    public Set getUserTags() {
        return userTags;
    }
    /**
     * @param userTags The userTags to set.
     */
    public void setUserTags(Set userTags) {
        this.userTags = userTags;
    }
    /**
     * @return Returns the userItems.
     */
    public Set getUserItems() {
        return userItems;
    }
    /**
     * @param userItems The userItems to set.
     */
    public void setUserItems(Set userItems) {
        this.userItems = userItems;
    }

    /**
     * Only the id is printed, so two unsaved users both show a null id.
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
            // The checked ClassNotFoundException is kept as the cause of the unchecked error.
            throw (NoClassDefFoundError)(new NoClassDefFoundError().initCause(e));
        }
    }

}
