package obvatro.jtasty.dao;

import obvatro.jtasty.utils.Persistable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.query.Query;

/**
 * Stores the model through Hibernate. One session serves the DAO for its whole life, so an object
 * read back is the very instance that was saved or read before; the methods are synchronized
 * because a session serves one thread at a time. Each call commits its own transaction.
 */
public class JTastyDAO {

    private SessionFactory sessionFactory;
    /**
     * Opened on first use by getSession and kept until close.
     */
    private Session session;

    public synchronized void save(Class objClass, Object obj) {
        // A single object goes through the collection path, so both share one transaction and the
        // same rollback.
        saveCollection(objClass, Collections.singleton(obj));
    }

    /**
     * Saves each object of the collection, or updates it when it is stored already.
     */
    public synchronized void saveCollection(Class objClass, Collection objs) {
        // One transaction covers the whole collection: if any saveOrUpdate throws, commit is
        // skipped, end rolls back, and none of the collection is committed.
        Transaction tx = getSession().beginTransaction();
        try {
            Iterator it = objs.iterator();
            while (it.hasNext()) {
                // The entity name is taken from objClass, so it must be the mapped class, not just
                // any supertype of the object.
                getSession().saveOrUpdate(objClass.getName(), it.next());
            }
            tx.commit();
        } finally {
            end(tx);
        }
    }

    public synchronized void delete(Class objClass, Object obj) {
        deleteCollection(objClass, Collections.singleton(obj));
    }

    /**
     * Each object is first taken out of the sets of its ends, so that a later save of those sets
     * does not bring it back.
     */
    public synchronized void deleteCollection(Class objClass, Collection objs) {
        Transaction tx = getSession().beginTransaction();
        try {
            Iterator it = objs.iterator();
            while (it.hasNext()) {
                // Every object must be a Persistable; any other throws ClassCastException here and
                // the transaction is rolled back.
                Persistable obj = (Persistable) it.next();
                obj.removeFromCollections();
                getSession().delete(obj);
            }
            tx.commit();
        } finally {
            end(tx);
        }
    }

    public synchronized Object findById(Class objClass, Serializable id) {
        Transaction tx = getSession().beginTransaction();
        try {
            // get answers null when no row has that id; the null is returned after the commit.
            Object obj = getSession().get(objClass, id);
            tx.commit();
            return obj;
        } finally {
            end(tx);
        }
    }

    public synchronized List findAll(Class objClass) {
        // With no properties the query is "from <class> where 1 = 1", which matches every row.
        return find(objClass, new String[0], new Object[0]);
    }

    public synchronized List findByPropertyValue(Class objClass, String property, Object value) {
        return find(objClass, new String[] {property}, new Object[] {value});
    }

    public synchronized List findByTwoPropertyValues(Class objClass, String property1,
            Object value1, String property2, Object value2) {
        return find(objClass, new String[] {property1, property2},
            new Object[] {value1, value2});
    }

    public synchronized List findByThreePropertyValues(Class objClass, String property1,
            Object value1, String property2, Object value2, String property3, Object value3) {
        return find(objClass, new String[] {property1, property2, property3},
            new Object[] {value1, value2, value3});
    }

    /**
     * Finds the objects whose properties all equal the given values. An object that is not
     * stored is pointed at by nothing stored, so a value that is one finds nothing.
     */
    private List find(Class objClass, String[] properties, Object[] values) {
        // "where 1 = 1" lets every condition start with " and ". For User with property "name" the
        // text becomes "from obvatro.jtasty.User where 1 = 1 and name = :value0".
        StringBuffer hql = new StringBuffer("from " + objClass.getName() + " where 1 = 1");
        for (int i = 0; i < properties.length; i++) {
            // This check runs before any transaction begins, so an unsaved value returns an empty
            // list without touching the database.
            if (values[i] instanceof Persistable && !getSession().contains(values[i])) {
                return new ArrayList();
            }
            // Property names go into the query text as given, while values are only bound as
            // parameters; properties and values must have the same length.
            hql.append(" and " + properties[i] + " = :value" + i);
        }
        Transaction tx = getSession().beginTransaction();
        try {
            Query query = getSession().createQuery(hql.toString());
            for (int i = 0; i < values.length; i++) {
                query.setParameter("value" + i, values[i]);
            }
            List results = query.list();
            tx.commit();
            return results;
        } finally {
            end(tx);
        }
    }

    /**
     * Not synchronized itself; every caller is a synchronized method, so the lazy open happens
     * under the DAO lock.
     */
    private Session getSession() {
        if (session == null) {
            session = sessionFactory.openSession();
        }
        return session;
    }

    // Closes the session when the context shuts down.
    public synchronized void close() {
        // Does nothing when no call ever opened a session.
        if (session != null) {
            session.close();
        }
    }

    // Rolls back a transaction that did not commit.
    private void end(Transaction tx) {
        // After a commit the transaction is no longer active, so only a failed call rolls back;
        // its exception still propagates past the finally.
        if (tx.isActive()) {
            tx.rollback();
        }
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }
}
