/*
 * Defines an item that belongs to a Service and is linked to users and tags through tie objects,
 * kept in the userItems and itemTags sets. The constructors that take a service also add the item
 * to that service's item set. The User, Tag, UserItem and ItemTag classes are loaded by name on
 * first use and cached in static fields. getTie, getTies and createTie compare a given class
 * against these cached classes to choose which tie type or set applies. getAllPersistableChildren
 * merges both tie sets, and removeFromCollections unlinks the item from its service.
 */
package obvatro.jtasty;

import obvatro.jtasty.utils.Dimension;
import obvatro.jtasty.utils.Tie;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;

public class Item implements Serializable, Dimension {

    private Long id;
    private String name;
    private Service service;
    private Set itemTags;
    private Set userItems;
    
   /**
    * Filled once during class initialization with the User and Tag classes. Every instance returns
    * this same set from getChildClasses.
    */
   public static Set childClasses = new HashSet();
    //	 other dim
    static Class userClass;
    //	 other dim
    static Class tagClass;
    /**
     * Unlike userClass and tagClass, these two are not loaded by the static block; getTie loads
     * them the first time it needs them.
     */
    static Class userItemClass;
    static Class itemTagClass;

   static {childClasses.add(userClass==null?(userClass=loadClass("obvatro.jtasty.User")):userClass);
   childClasses.add(tagClass==null?(tagClass=loadClass("obvatro.jtasty.Tag")):tagClass);
    }
   
    /**
     * The given sets are stored as passed, not copied. The service's getItems() must not return
     * null, or the add throws.
     */
    public Item (String name, Service service,Set itemTags, Set userItems) {
        this.name=name;
        this.service=service;
        this.itemTags=itemTags;
        this.userItems=userItems;
        if (this.service!= null) this.service.getItems().add(this);
    }
    public Item (String name, Service service) {
        this.name=name;
        this.service=service;
        this.itemTags=new HashSet();
        this.userItems=new HashSet();
        if (this.service!= null) this.service.getItems().add(this);
    }
    /**
     * Leaves name and service null, so removeFromCollections has nothing to unlink.
     */
    public Item (Set itemTags, Set userItems) {
        
        this.itemTags=itemTags;
        this.userItems=userItems;
    }
    public Item () {}   
    
   
    /**
     * Compares by reference. For example, User.class gives UserItem.class, Tag.class gives
     * ItemTag.class, and any other class gives null.
     */
    public Class getTie(Class DimensionClass){
        if(DimensionClass==(userClass==null?(userClass=loadClass("obvatro.jtasty.User")):userClass))
            return userItemClass==null?(userItemClass=loadClass("obvatro.jtasty.UserItem")):userItemClass;
        else if (DimensionClass==(tagClass==null?(tagClass=loadClass("obvatro.jtasty.Tag")):tagClass))
            return itemTagClass==null?(itemTagClass=loadClass("obvatro.jtasty.ItemTag")):itemTagClass;
        return null;
    }
   /**
    * Returns the live tie set rather than a copy, so changes to it affect this item.
    */
   public Collection getTies(Class DimensionClass){
        if(DimensionClass==(userClass==null?(userClass=loadClass("obvatro.jtasty.User")):userClass))
            return getUserItems();
        
        else if (DimensionClass==(tagClass==null?(tagClass=loadClass("obvatro.jtasty.Tag")):tagClass))
            return getItemTags();
        return null;
    }
    
   /**
    * Matches the exact runtime class, so a subclass of User or Tag gets null. At most one of the
    * two checks can match.
    */
   public Tie createTie(Dimension obj){
        Tie newTie=null;
        if (obj.getClass().equals(userClass==null?(userClass=loadClass("obvatro.jtasty.User")):userClass))
            newTie= new UserItem((User)obj,this);
        if (obj.getClass().equals(tagClass==null?(tagClass=loadClass("obvatro.jtasty.Tag")):tagClass))
            newTie= new ItemTag(this,(Tag)obj);
        return newTie;
    }

   
   /**
    * Both tie sets must be non-null. The no-argument constructor leaves them null unless the
    * setters fill them.
    */
   public Set getAllPersistableChildren() {
       
        Set children=new HashSet();
        children.addAll(userItems);
        children.addAll(itemTags);

        return children;
    }

   /**
    * Removes the item only from its service's set. Its ties stay in place.
    */
   public void removeFromCollections(){
        
        Set parentCollection;
        if(service!=null){
            parentCollection=service.getItems();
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
    public Set getItemTags() {
        return this.itemTags;
    }
    
    public void setItemTags(Set itemTags) {
        this.itemTags = itemTags;
    }
    //	 dim end
    //	 dim begin
    public Set getUserItems() {
        return this.userItems;
    }
    
    public void setUserItems(Set userItems) {
        this.userItems = userItems;
    }
    //	 dim end

    public String toString() {
        return new ToStringBuilder(this)
            .append("id", getId())
            .toString();
    }
    
    /**
     * A missing class becomes a NoClassDefFoundError that carries the original exception as its
     * cause.
     */
    static Class loadClass( String className ) {
		try {
			return( Class.forName( className ) );
		}
		catch( ClassNotFoundException ex ) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause( ex );
		}
	}
}
