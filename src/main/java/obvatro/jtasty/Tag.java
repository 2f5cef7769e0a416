/*
 * Defines a tag that belongs to a Service and is linked to users and items through UserTag and
 * ItemTag ties, held in the userTags and itemTags sets. The constructors that take a service add
 * the tag to that service's tag set. User and Item classes are cached in static fields on first
 * use, and createTie and getTies compare against them to choose the tie type or set.
 * getAllPersistableChildren merges both tie sets, and removeFromCollections takes the tag out of
 * its service.
 */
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

public class Tag implements Serializable, Dimension {

    private Long id;
    private String name;
    private Service service;
    private Set userTags;
    private Set itemTags;
    
    /**
     * The static block below fills this with the User and Item classes once. All instances share
     * it.
     */
    public static Set childClasses = new HashSet();
    protected final Log logger = LogFactory.getLog(getClass());

    //	 other dim
    static Class userClass;
    //	 other dim
    static Class itemClass;
    
    
    static {childClasses.add(userClass==null?(userClass=loadClass("obvatro.jtasty.User")):userClass);
    childClasses.add(itemClass==null?(itemClass=loadClass("obvatro.jtasty.Item")):itemClass);
    }
    
    /**
     * The given sets are stored by reference. The service's getTags() must not be null, or the add
     * throws.
     */
    public Tag (String name, Service service,Set userTags, Set itemTags) {
        this.name=name;
        this.service=service;
        this.userTags=userTags;
        this.itemTags=itemTags;
        if (this.service!= null) this.service.getTags().add(this);
    }
    public Tag () {}
    public Tag (String name, Service service) {
        this.name=name;
        this.service=service;
        this.userTags=new HashSet();
        this.itemTags=new HashSet();
        if (this.service!= null) this.service.getTags().add(this);
    }
    /**
     * Leaves name and service null, so removeFromCollections does nothing for such a tag.
     */
    public Tag (Set userTags, Set itemTags) {
        
        
        this.userTags=userTags;
        this.itemTags=itemTags;
    }
    
    /**
     * Matches the exact runtime class of obj. An Item gives a new ItemTag, a User gives a new
     * UserTag, and anything else gives null. The new tie is not added to any set here.
     */
    public Tie createTie(Dimension obj){
        Tie newTie=null;
        if (obj.getClass().equals(itemClass==null?(itemClass=loadClass("obvatro.jtasty.Item")):itemClass))
            newTie= new ItemTag((Item)obj,this);
        if (obj.getClass().equals(userClass==null?(userClass=loadClass("obvatro.jtasty.User")):userClass))
            newTie= new UserTag((User)obj,this);
        return newTie;
    }
    /**
     * Compares classes by reference and returns the live set. Any class other than Item or User
     * gives null.
     */
    public Collection getTies(Class DimensionClass){
        if(DimensionClass==(itemClass==null?(itemClass=loadClass("obvatro.jtasty.Item")):itemClass))
            return getItemTags();
        
        else if (DimensionClass==(userClass==null?(userClass=loadClass("obvatro.jtasty.User")):userClass))
            return getUserTags();
        return null;
    }
    
    
    /**
     * Needs both tie sets to be non-null.
     */
    public Set getAllPersistableChildren() {
        
        Set children=new HashSet();
        children.addAll(userTags);
        children.addAll(itemTags);
        
        return children;
    }
    
    /**
     * Only the service's tag set is changed. Ties held in userTags and itemTags stay as they are.
     */
    public void removeFromCollections(){
        
        Set parentCollection;
        if(service!=null){
            parentCollection=service.getTags();
            if(parentCollection!=null)
                parentCollection.remove(this);
        }
        
    }
    
    public Set getChildClasses(){
        return childClasses;
    }
    
    public Long getId() {
        return this.id;
    }
    
    public void setId(Long id) {
        this.id = id;
    }
    
    public String getName() {
        return this.name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public Service getService() {
        return this.service;
    }
    
    public void setService(Service service) {
        this.service = service;
    }
    //	 dim begin
    public Set getUserTags() {
        return this.userTags;
    }
    
    public void setUserTags(Set userTags) {
        this.userTags = userTags;
    }
    //	 dim end
    //	 dim begin
    public Set getItemTags() {
        return this.itemTags;
    }
    
    public void setItemTags(Set itemTags) {
        this.itemTags = itemTags;
    }
    //	 dim end
    
    public String toString() {
        return new ToStringBuilder(this)
        .append("id", getId())
        .toString();
    }
    
    
    static Class loadClass( String className ) {
        try {
            return( Class.forName( className ) );
        }
        catch( ClassNotFoundException ex ) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause( ex );
        }
    }
}
