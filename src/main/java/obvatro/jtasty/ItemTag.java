/*
 * Links one Item to one Tag. getParent returns whichever side matches a given class, and
 * removeFromCollections removes the link from the itemTags sets on both sides. Item and Tag
 * classes are loaded by name on first use and cached in static fields.
 */
package obvatro.jtasty;

import obvatro.jtasty.utils.Dimension;
import obvatro.jtasty.utils.Tie;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;

public class ItemTag implements Serializable, Tie {
    
    private Long id;
    private Item item;
    private Tag tag;
  	static Class itemClass;
	static Class tagClass;
    
    /**
     * Does not add itself to either side's itemTags set. The caller must do that.
     */
    public ItemTag (Item item, Tag tag){
        
        this.item=item;
        this.tag=tag;
    }
    public ItemTag (){}
    
    
    /**
     * Uses equals on the class. For example, Item.class gives the item, Tag.class gives the tag,
     * and any other class gives null.
     */
    public Dimension getParent(Class clazz){
        Dimension parent=null;
        if(clazz.equals(itemClass==null?(itemClass=loadClass("obvatro.jtasty.Item")):itemClass)){
                parent=item;
        }
        else if (clazz.equals(tagClass==null?(tagClass=loadClass("obvatro.jtasty.Tag")):tagClass))
            parent=tag;
        return parent;
    }
    
    /**
     * A tie has nothing beneath it, so this returns a new empty set each call.
     */
    public Set getAllPersistableChildren() {
        
        Set children=new HashSet();
        return children;
    }
    
    /**
     * Each side is checked on its own, so a tie missing its item or its tag is still removed from
     * the side it has.
     */
    public void removeFromCollections(){
        
        Set parentCollection;
        if(item!=null){
            parentCollection=item.getItemTags();
            if(parentCollection!=null)
                parentCollection.remove(this);
        }
        if(tag!=null){
            parentCollection=tag.getItemTags();
            if(parentCollection!=null)
               parentCollection.remove(this);
        }
    
    }
    public Long getId() {
        return this.id;
    }
    
    public void setId(Long id) {
        this.id = id;
    }
    
    public Item getItem() {
        return this.item;
    }
    
    public void setItem(Item item) {
        this.item = item;
    }
    
    public Tag getTag() {
        return this.tag;
    }
    
    public void setTag(Tag tag) {
        this.tag = tag;
    }
    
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
