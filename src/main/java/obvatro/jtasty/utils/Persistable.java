package obvatro.jtasty.utils;

import java.util.Set;

/**
 * A class that can exist in the n-dimensional dataspace. Dimensions and Ties are both
 * Persistables.
 */
public interface Persistable {

    /** all persistable children of this object */
    public Set getAllPersistableChildren();

    /** takes this object out of the collections of its parents, before it is deleted */
    public void removeFromCollections();
}
