package obvatro.jtasty.utils;

import obvatro.jtasty.Service;

import java.util.Collection;

/**
 * A class that lies at the heart of the n-dimensional structure: Users, Items and Tags, tied to
 * each other by Ties.
 */
public interface Dimension extends Persistable {

    public Long getId();

    public String getName();

    /**
     * Names are scoped by service: the tests keep a user named ann under two services at once.
     */
    public Service getService();

    /** a new tie between this dimension and obj, added to no set */
    public Tie createTie(Dimension obj);

    /** the live set of ties to dimensions of the given class */
    public Collection getTies(Class DimensionClass);
}
