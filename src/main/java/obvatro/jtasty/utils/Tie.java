package obvatro.jtasty.utils;

/**
 * Relates Dimensions that are stored in the n-dimensional dataspace.
 */
public interface Tie extends Persistable {

    /** the end of this tie of the given class */
    public Dimension getParent(Class clazz);
}
