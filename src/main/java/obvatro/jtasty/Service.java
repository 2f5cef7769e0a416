/*
 * Acts as the root that owns sets of users, items and tags. Items and tags created with this
 * service add themselves to these sets. getAllPersistableChildren merges all three sets into one
 * new set. removeFromCollections does nothing, since a service has no parent set.
 */
package obvatro.jtasty;

import obvatro.jtasty.utils.Persistable;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;

public class Service implements Serializable, Persistable{
    
    private Long id;
    private String name;
    private Set users;
    private Set items;
    private Set tags;
    
    /**
     * Starts with three empty sets, so children can register and getAllPersistableChildren works
     * at once.
     */
    public Service (String name){
        this.name=name;
        
        this.users=new HashSet();
        this.items=new HashSet();
        this.tags=new HashSet();
        
    }
    /**
     * The sets are stored as passed, not copied, and are shared with the caller.
     */
    public Service (String name,Set users, Set items,Set tags) {
        this.name=name;
        
        this.users=users;
        this.items=items;
        this.tags=tags;
        
    }
    /**
     * Leaves name null.
     */
    public Service (Set users, Set items,Set tags) {
        
        this.users=users;
        this.items=items;
        this.tags=tags;
        
    }
    public Service () {}
    
    /**
     * All three sets must be non-null. The no-argument constructor leaves them null until the
     * setters are called.
     */
    public Set getAllPersistableChildren() {
        
        Set children=new HashSet();
        children.addAll(users);
        children.addAll(items);
        children.addAll(tags);
        
        return children;
    }
    
    public void removeFromCollections(){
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
    //	 dim begin
    public Set getUsers() {
        return this.users;
    }
    
    public void setUsers(Set users) {
        this.users = users;
    }
    //	 dim end
    //	 dim begin
    public Set getItems() {
        return this.items;
    }
    
    public void setItems(Set items) {
        this.items = items;
    }
    //	 dim end
    //	 dim begin
    public Set getTags() {
        return this.tags;
    }
    
    public void setTags(Set tags) {
        this.tags = tags;
    }
    //	 dim end
    
    public String toString() {
        return new ToStringBuilder(this)
        .append("id", getId())
        .toString();
    }
    
}
