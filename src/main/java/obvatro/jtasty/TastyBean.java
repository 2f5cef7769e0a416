/*
 * Serves a REST-style tagging store in which users, items and tags belong to a named service and
 * are linked by pairwise ties (UserItem, UserTag, ItemTag) and by UserItemTag triples. The public
 * tastyGet, tastyPost, tastyPut and tastyDelete methods parse a request string with
 * TastyRestRequest, branch on its type string and call one handler. Each handler first resolves
 * the Service by name through getService, then reads or writes through the injected JTastyDAO and
 * returns JSON text, "ok", a type string or null. The DAO and URL prefix are set through setters
 * and are shared by every call, so setDao must run before any request is handled. A static cache
 * of entity Class objects, filled lazily by classForName, is shared by all instances.
 */
package obvatro.jtasty;

import obvatro.jtasty.dao.JTastyDAO;
import obvatro.jtasty.utils.Dimension;
import obvatro.jtasty.utils.Tie;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.dao.DataRetrievalFailureException;

public class TastyBean {
    
    /**
     * Named after the runtime class, so a subclass logs under its own category.
     */
    protected final Log logger = LogFactory.getLog(getClass());

    private ReloadableResourceBundleMessageSource messageSource;
    /**
     * Every lookup, save and delete in this class goes through this DAO; if it is still null when
     * a handler runs, the first DAO call throws NullPointerException.
     */
    private JTastyDAO dao;
    private String tastyServerUrl;
    /**
     * Handed to every TastyRestRequest, which uses it while parsing the request string.
     */
    private String urlPrefix;

    public TastyBean () {
	super();
    }

    /**
     * Delegates straight to tastyPost, so a PUT is parsed with the "POST" method label and takes
     * exactly the same branches.
     */
    public String tastyPut(String requestString) throws Exception {
	return tastyPost(requestString);
    }

    /**
     * The request types "invalid" and "unsupported" are echoed back to the caller unchanged;
     * three_d_post and service_post are dispatched to their handlers; any other type returns "ok"
     * without touching the database.
     */
    public String tastyPost(String requestString) throws Exception {
	this.logger.info("tastyPost");
	String requestType = null;
        TastyRestRequest trr = 
	    new TastyRestRequest("POST", requestString, this.urlPrefix);
	requestType = trr.getType();
	if (requestType.equals("invalid")) {
	    return requestType;
	}
	else if (requestType.equals("unsupported")) {
	    return requestType;
	}
	else if (requestType.equals("three_d_post")) {
	    return three_d_post(trr);
	}
	else if (requestType.equals("service_post")) {
	    return service_post(trr);
	}
	else {
	    return "ok";
	}
    }

    /**
     * Dispatches three_d_delete, tags_delete and service_delete; a type matching none of the
     * branches leaves resultString null, so the caller gets null. The handlers themselves return
     * null when the service or a named object is missing and "ok" otherwise.
     */
    public String tastyDelete(String requestString) throws Exception {
	this.logger.info("tastyDelete");
	this.logger.debug("Prefix is " + this.urlPrefix);
	String resultString = null;
        TastyRestRequest trr = 
	    new TastyRestRequest("DELETE", requestString, this.urlPrefix);
	String requestType = trr.getType();
	if (requestType.equals("invalid")) {
	    resultString = requestType;
	}
	else if (requestType.equals("unsupported")) {
	    resultString = requestType;
	}
	else if (requestType.equals("three_d_delete")) {
	    resultString = three_d_delete(trr);
	}
	else if (requestType.equals("tags_delete")) {
	    resultString = tags_delete(trr);
	}
	else if (requestType.equals("service_delete")) {
	    resultString = service_delete(trr);
	}
	return resultString;
    }

    /**
     * Dispatches the four read handlers, each of which returns JSON text or null; an unmatched
     * type also yields null.
     */
    public String tastyGet(String requestString) throws Exception {
	this.logger.info("tastyGet");
	this.logger.debug("Prefix is " + this.urlPrefix);
	String resultString = null;
        TastyRestRequest trr = 
	    new TastyRestRequest("GET", requestString, this.urlPrefix);
	String requestType = trr.getType();
	if (requestType.equals("invalid")) {
	    resultString = requestType;
	}
	else if (requestType.equals("unsupported")) {
	    resultString = requestType;
	}
	else if (requestType.equals("two_d_get")) {
	    resultString = two_d_get(trr);
	}
	else if (requestType.equals("one_d_get")) {
	    resultString = one_d_get(trr);
	}
	else if (requestType.equals("zero_d_get")) {
	    resultString = zero_d_get(trr);
	}
	else if (requestType.equals("cloud")) {
	    resultString = cloud(trr);
	}
	// add more request types here.
	return resultString;
    }

    /**
     * Cache of entity classes shared by all instances. Each use follows the pattern "x == null ? x
     * = classForName(...) : x", so the first use loads and stores the class and later uses reuse
     * it.
     */
    static Class userClass = null;
    static Class itemClass = null;
    static Class tagClass = null;
    static Class userItemTagClass = null;
    static Class serviceClass = null;
    static Class userItemClass = null;
    static Class userTagClass = null;
    static Class itemTagClass = null;

    /**
     * Gets or creates the service, makes sure every named user, item and tag exists, then links
     * them all. Example: users {ann}, items {x, y}, tags {t} gives triples (ann,x,t) and (ann,y,t)
     * plus ties ann–t, ann–x, ann–y, x–t and y–t.
     */
    public String three_d_post(TastyRestRequest trr)
        throws Exception {
	this.logger.info("three_d_post");
	Service s = getService(trr, true);
	// The objects are collected into HashSets, so objects that are equal under the entities'
	// equals are linked only once.
	Set users = new HashSet();
	Set items = new HashSet();
	Set tags = new HashSet();
        Iterator it = null;
        // Go through the lists of users, items, and tags
        // making sure each of these exists in the DB.
	// any created or located will get thrown into some local set.
	it = trr.getUsers().iterator();
	while (it.hasNext()) {
	    // createIfNeeded throws when more than one object has the name; this method has no catch,
	    // so that exception reaches the caller of tastyPost.
	    users.add((User) createIfNeeded(s, (userClass == null ? userClass = classForName("obvatro.jtasty.User") : userClass), (String) it.next()));
	}
	it = trr.getItems().iterator();
	while (it.hasNext()) {
	    items.add((Item) createIfNeeded(s, (itemClass == null ? itemClass = classForName("obvatro.jtasty.Item") : itemClass), (String) it.next()));
	}
	it = trr.getTags().iterator();
	while (it.hasNext()) {
	    tags.add((Tag) createIfNeeded(s, (tagClass == null ? tagClass = classForName("obvatro.jtasty.Tag") : tagClass), (String) it.next()));
	}
        // Now connect each of these objects to each other, creating new UIT's
	// as necessary.
	logger.debug("About to enter BuildAll.");
	buildAllRelationships(users, items, tags);
	return "ok";
    }

    /**
     * The service is created if it is absent; "ok" comes back whether it already existed or not.
     */
    public String service_post(TastyRestRequest trr)
        throws Exception {
	this.logger.info("service_post");
	getService(trr, true);
	return "ok";
    }

    /**
     * Fixes exactly one name in each of two dimensions and lists the names of the third. Example:
     * user "ann" and item "x" give dim0 Tag, and the result is {"tags":[{"tag":"t1"},...]}, with
     * one entry for each UserItemTag matching ann and x.
     */
    public String two_d_get(TastyRestRequest trr)
        throws Exception {
	this.logger.info("two_d_get");
	// This first lookup sits outside the try, so a request without a service name throws
	// RuntimeException out of the method instead of being logged below.
	Service s = getService(trr, false);
	Class dim0 = null;
	Class dim1 = null;
	Class dim2 = null;
        String name0 = null;
        String name0s = null;
        String name1 = null;
        String name1s = null;
        String name2 = null;
        String name2s = null;
        Dimension target1 = null;
        Dimension target2 = null;
	List targets = null;
	JSONObject results = new JSONObject();
	// Any exception inside this block is logged at debug level with its stack trace, and the
	// method then returns whatever results holds, which is "{}" if nothing was put yet.
	try {
	    logger.debug("In 2d get.");
	    s = getService(trr, false);
	    if (s == null) {
		logger.debug("Service not found.");
		return null;
	    }
	    // figure out what dimension we want to find results in.
	    // It will be the Dim 0 argument.
	    // 1. Figure out the dimensions of interest. The ones that we have
	    // exactly one coord for in the argument
	    boolean hasUser = trr.getUsers().size() == 1;
	    boolean hasItem = trr.getItems().size() == 1;
	    boolean hasTag = trr.getTags().size() == 1;
	    // 2. supply them in the correct order.
	    if (hasUser && hasItem) {
		// dim0 is the free dimension and dim1 and dim2 are the fixed ones. When all three counts
		// are one, every block runs and the last one wins, so users are listed. When fewer than
		// two counts are one, the dims stay null.
		dim0 = (tagClass == null ? tagClass = classForName("obvatro.jtasty.Tag") : tagClass); 
		dim1 = (userClass == null ? userClass = classForName("obvatro.jtasty.User") : userClass);
		dim2 = (itemClass == null ? itemClass = classForName("obvatro.jtasty.Item") : itemClass);
	    }
	    if (hasUser && hasTag) {
		dim0 = (itemClass == null ? itemClass = classForName("obvatro.jtasty.Item") : itemClass);
		dim1 = (userClass == null ? userClass = classForName("obvatro.jtasty.User") : userClass); 
		dim2 = (tagClass == null ? tagClass = classForName("obvatro.jtasty.Tag") : tagClass);
	    }
	    if (hasItem && hasTag) {
		dim0 = (userClass == null ? userClass = classForName("obvatro.jtasty.User") : userClass);
		dim1 = (itemClass == null ? itemClass = classForName("obvatro.jtasty.Item") : itemClass); 
		dim2 = (tagClass == null ? tagClass = classForName("obvatro.jtasty.Tag") : tagClass);
	    }
	    // 3. Work out the singular and plural names of each dimension.
	    this.logger.info("dim0 is " + dim0);
	    // The singular names serve both as JSON keys and as UserItemTag property names for the DAO
	    // query; the plural names select the request collection through getCollection.
	    name0 = singularName(dim0);
	    name0s = pluralName(dim0);
	    name1 = singularName(dim1);
	    name1s = pluralName(dim1);
	    name2 = singularName(dim2);
	    name2s = pluralName(dim2);
	    // 4. Now find the specific objects needed in order to extract the triples.
	    // 4a. Resolve the dim 1 name to a real object in the database.
	    targets = findByName(s, dim1, (String) getOnly(trr.getCollection(name1s)));
	    // findByName returns every object with that name in the service. An empty list makes the
	    // method return null, and only the first match is used.
	    if (targets.size() == 0) {
		logger.debug("" + dim1 + " by name " + getOnly(trr.getCollection(name1s)) + " not found.");
		return null;
	    }
	    target1 = (Dimension) targets.get(0);
	    // 4b. Resolve the dim 2 name to a real object in the database.
	    logger.debug("Getting the items");
	    targets = findByName(s, dim2, (String) getOnly(trr.getCollection(name2s)));
	    if (targets.size() == 0) {
		logger.debug("" + dim2 + " by name " + getOnly(trr.getCollection(name2s)) + " not found.");
		return null;
	    }
	    target2 = (Dimension) targets.get(0);
	    // 5. Now go fetch the UIT's and start plugging names into properly defined json.
	    logger.debug("Getting the uit's");
	    // Both fixed coordinates constrain the query, with the property names equal to the
	    // singular names, e.g. "user" = target1 and "item" = target2.
	    List uitList = dao.findByTwoPropertyValues((userItemTagClass == null ? userItemTagClass = classForName("obvatro.jtasty.UserItemTag") : userItemTagClass), name1, target1, name2, target2);
	    Iterator uitIt = uitList.iterator();
	    JSONArray matches = new JSONArray();
	    while (uitIt.hasNext()) {
		logger.debug("Found a uit");
		UserItemTag uit = (UserItemTag) uitIt.next();
		JSONObject match = new JSONObject();
		// Each matching triple adds its dim0 member's name as a separate object, so the array has
		// one entry per triple.
		match.put(name0, uit.getDimension(dim0).getName());
		matches.put(match);
	    }
	    results.put(name0s, matches);
	}
	catch (Exception e) {
	    logger.debug(e.toString());
	    StackTraceElement el[] = e.getStackTrace();
	    for (int i = 0; i < el.length; i++) {
		logger.debug(el[i].toString());
	    }
	}
	return results.toString();
    }
 
    /**
     * Fixes one dimension and returns the distinct members of the other two plus every pair.
     * Example: user "ann" gives dim1 Tag and dim2 Item, and the keys are "tags", "items" and
     * "tag_items", where each tag_items entry is [{"tag":t},{"item":i}] taken from one triple.
     */
    public String one_d_get(TastyRestRequest trr)
        throws Exception {
	this.logger.debug("one_d_get");
	Service s = getService(trr, false);
	Class dim0 = null;
	Class dim1 = null;
	Class dim2 = null;
        String name0 = null;
        String name0s = null;
        String name1 = null;
        String name1s = null;
        String name2 = null;
        String name2s = null;
	List targets = null;
	JSONObject results = new JSONObject();
	try {
	    logger.debug("In 1D get.");
	    s = getService(trr, false);
	    if (s == null) {
		logger.debug("Service not found.");
		return null;
	    }
	    // figure out what dimension we want to find results in.
	    // It will be the Dim 0 argument.
	    // 1. Figure out the dimensions of interest. The ones that we have
	    // exactly one coord for in the argument
	    boolean hasUser = trr.getUsers().size() == 1;
	    boolean hasItem = trr.getItems().size() == 1;
	    boolean hasTag = trr.getTags().size() == 1;
	    // 2. supply them in the correct order.
	    if (hasTag) {
		// The checks run tag, then item, then user, so when several counts are one, user wins over
		// item and item wins over tag. Each branch puts the two remaining classes in dim1 and dim2
		// in a fixed order.
		dim0 = (tagClass == null ? tagClass = classForName("obvatro.jtasty.Tag") : tagClass); 
		dim1 = (userClass == null ? userClass = classForName("obvatro.jtasty.User") : userClass);
		dim2 = (itemClass == null ? itemClass = classForName("obvatro.jtasty.Item") : itemClass);
	    }
	    if (hasItem) {
		dim0 = (itemClass == null ? itemClass = classForName("obvatro.jtasty.Item") : itemClass);
		dim1 = (userClass == null ? userClass = classForName("obvatro.jtasty.User") : userClass); 
		dim2 = (tagClass == null ? tagClass = classForName("obvatro.jtasty.Tag") : tagClass);
	    }
	    if (hasUser) {
		dim0 = (userClass == null ? userClass = classForName("obvatro.jtasty.User") : userClass); 
		dim1 = (tagClass == null ? tagClass = classForName("obvatro.jtasty.Tag") : tagClass);
		dim2 = (itemClass == null ? itemClass = classForName("obvatro.jtasty.Item") : itemClass);
	    }
	    // 3. Work out the singular and plural names of each dimension.
	    name0 = singularName(dim0);
	    name0s = pluralName(dim0);
	    name1 = singularName(dim1);
	    name1s = pluralName(dim1);
	    name2 = singularName(dim2);
	    name2s = pluralName(dim2);
	    // 4. Resolve the dim 0 name to a real object in the database.
	    targets = findByName(s, dim0, (String) getOnly(trr.getCollection(name0s)));
	    // A missing name ends the request with null rather than an empty JSON object.
	    if (targets == null || targets.size() == 0) {
		return null;
	    }
	    Dimension target = (Dimension) targets.get(0);
	    // These sets drop repeated dimension objects, as judged by the entities' equals and
	    // hashCode, so each name appears once in matches1 and matches2. matches_tie keeps one pair
	    // per triple.
	    Set dim1s = new HashSet();
	    Set dim2s = new HashSet();
            JSONArray matches1 = new JSONArray();
            JSONArray matches2 = new JSONArray();
            JSONArray matches_tie = new JSONArray();
	    // 5. Now go fetch the UIT's and start plugging names into properly defined json.
	    List uitList = dao.findByPropertyValue((userItemTagClass == null ? userItemTagClass = classForName("obvatro.jtasty.UserItemTag") : userItemTagClass), name0, target);
	    Iterator uitIt = uitList.iterator();
	    while (uitIt.hasNext()) {
		logger.debug("Found a uit.");
		UserItemTag uit = (UserItemTag) uitIt.next();
		JSONObject matchComponent1 = new JSONObject();
		matchComponent1.put(name1, uit.getDimension(dim1).getName());
		JSONObject matchComponent2 = new JSONObject();
		matchComponent2.put(name2, uit.getDimension(dim2).getName());
		JSONArray tieArray = new JSONArray();
		tieArray.put(matchComponent1);
		tieArray.put(matchComponent2);
		matches_tie.put(tieArray);
		dim1s.add(uit.getDimension(dim1));
		dim2s.add(uit.getDimension(dim2));
	    }
	    Iterator it1 = dim1s.iterator();
	    while (it1.hasNext()) {
		Dimension d = (Dimension) it1.next();
		JSONObject match = new JSONObject();
		match.put(name1, d.getName());
		matches1.put(match);
	    }
	    Iterator it2 = dim2s.iterator();
	    while (it2.hasNext()) {
		Dimension d = (Dimension) it2.next();
		JSONObject match = new JSONObject();
		match.put(name2, d.getName());
		matches2.put(match);
	    }
	    // Example: name1 "tag" and name2s "items" give the key "tag_items".
	    String tieName = name1 + "_" + name2s;
	    results.put(name1s, matches1);
	    results.put(name2s, matches2);
	    results.put(tieName, matches_tie);
	}
	catch (Exception e) {
	    logger.debug(e.toString());
	    StackTraceElement el[] = e.getStackTrace();
	    for (int i = 0; i < el.length; i++) {
		logger.debug(el[i].toString());
	    }
	}
	return results.toString();
    }
 
    /**
     * Dumps the whole service: every user, item and tag name, plus every triple reached from any
     * of them. Keys are "users", "items", "tags" and "user_item_tags", and each triple is written
     * as [{"user":u},{"item":i},{"tag":t}].
     */
    public String zero_d_get(TastyRestRequest trr)
        throws Exception {
	this.logger.debug("zero_d_get");
	Service s = getService(trr, false);
	// 1. Figure out what information matters.
	// user:name item:name tag:name
	// user_item_tag:user item tag
	JSONObject results = new JSONObject();
	try {
	    s = getService(trr, false);
	    if (s == null) {
		logger.debug("Service not found.");
		return null;
	    }
	    JSONArray userNames = new JSONArray();
	    JSONArray itemNames = new JSONArray();
	    JSONArray tagNames = new JSONArray();
	    JSONArray userItemTagNames = new JSONArray();
	    // A triple is reached once from its user, once from its item and once from its tag;
	    // gathering into a Set keeps it once, as far as UserItemTag equality allows.
	    Set uits = new HashSet();
	    // Entities are selected by their "service" property, so only this service's users are
	    // listed.
	    Iterator userIt = dao.findByPropertyValue((userClass == null ? userClass = classForName("obvatro.jtasty.User") : userClass), "service", s).iterator();
	    while (userIt.hasNext()) {
		User u = (User) userIt.next();
		uits.addAll(getUITs(u));
		userNames.put(new JSONObject().put("user", u.getName()));
	    }
	    Iterator itemIt = dao.findByPropertyValue((itemClass == null ? itemClass = classForName("obvatro.jtasty.Item") : itemClass), "service", s).iterator();
	    while (itemIt.hasNext()) {
		Item i = (Item) itemIt.next();
		uits.addAll(getUITs(i));
		itemNames.put(new JSONObject().put("item", i.getName()));
	    }
	    Iterator tagIt = dao.findByPropertyValue((tagClass == null ? tagClass = classForName("obvatro.jtasty.Tag") : tagClass), "service", s).iterator();
	    while (tagIt.hasNext()) {
		Tag t = (Tag) tagIt.next();
		uits.addAll(getUITs(t));
		tagNames.put(new JSONObject().put("tag", t.getName()));
	    }
	    Iterator uitIt = uits.iterator();
	    while (uitIt.hasNext()) {
		UserItemTag uit = (UserItemTag) uitIt.next();
		// Writes one triple as a three-element array of single-key objects, e.g.
		// [{"user":"ann"},{"item":"x"},{"tag":"t1"}].
		userItemTagNames.put(new JSONArray().put(new JSONObject().put("user", uit.getUser().getName())).put(new JSONObject().put("item", uit.getItem().getName())).put(new JSONObject().put("tag", uit.getTag().getName())));
	    }
	    results.put("users", userNames);
	    results.put("items", itemNames);
	    results.put("tags", tagNames);
	    results.put("user_item_tags", userItemTagNames);
	}
	catch (Exception e) {
	    logger.debug(e.toString());
	    StackTraceElement el[] = e.getStackTrace();
	    for (int i = 0; i < el.length; i++) {
		logger.debug(el[i].toString());
	    }
	}
	return results.toString();
    }
 
    /**
     * Counts, for one user, how many of that user's triples mention each item and each tag.
     * Example: (ann,x,t1), (ann,x,t2) and (ann,y,t1) give items x:2 and y:1, and tags t1:2 and
     * t2:1.
     */
    public String cloud(TastyRestRequest trr)
        throws Exception {
	this.logger.debug("cloud");
	Service s = getService(trr, false);
	JSONObject results = new JSONObject();
	try {
	    s = getService(trr, false);
	    if (s == null) {
		logger.debug("Service not found.");
		return null;
	    }
	    // getOnly throws unless exactly one user name was given; the catch below then turns that
	    // into "{}".
	    List users = findByName(s, (userClass == null ? userClass = classForName("obvatro.jtasty.User") : userClass), (String) getOnly(trr.getUsers()));
	    if (users.size() == 0) {
		logger.debug("User not found..");
		return null;
	    }
	    User user = (User) users.get(0);
	    Map itemMap = new HashMap();
	    logger.debug("Fetched items.");
	    Map tagMap = new HashMap();
	    List uitList = dao.findByPropertyValue((userItemTagClass == null ? userItemTagClass = classForName("obvatro.jtasty.UserItemTag") : userItemTagClass), "user", user);
	    Iterator uitIt = uitList.iterator();
	    while (uitIt.hasNext()) {
		logger.debug("Found a uit.");
		UserItemTag uit = (UserItemTag) uitIt.next();
		Item i = (Item) uit.getDimension((itemClass == null ? itemClass = classForName("obvatro.jtasty.Item") : itemClass));
                String itemName = i.getName();
		// A missing map entry starts the count at 1, and an existing one is incremented.
		if (itemMap.get(itemName) != null) {
		    int currentCount = ((Integer) itemMap.get(itemName)).intValue();
		    itemMap.put(itemName, new Integer(currentCount + 1));
		}
		else {
		    itemMap.put(itemName, new Integer(1));
		}
		Tag t = (Tag) uit.getDimension((tagClass == null ? tagClass = classForName("obvatro.jtasty.Tag") : tagClass));
                String tagName = t.getName();
		if (tagMap.get(tagName) != null) {
		    int currentCount = ((Integer) tagMap.get(tagName)).intValue();
		    tagMap.put(tagName, new Integer(currentCount + 1));
		}
		else {
		    tagMap.put(tagName, new Integer(1));
		} 
	    }
	    JSONArray tagNames = new JSONArray();
	    // Iteration follows HashMap order, so the order of the tags in the array is not fixed.
	    Iterator tagMapIter = tagMap.keySet().iterator();
	    while (tagMapIter.hasNext()) {
		String theTag = (String) tagMapIter.next();
		Integer theCount = (Integer) tagMap.get(theTag);
		// The count is written as a string, e.g. "count":"2", not as a JSON number.
		tagNames.put(new JSONObject().put("tag", theTag).put("count", theCount.toString()));
	    }
	    logger.debug("Starting second pass.");
	    JSONArray itemNames = new JSONArray();
	    Iterator itemMapIter = itemMap.keySet().iterator();
	    while (itemMapIter.hasNext()) {
		String theItem = (String) itemMapIter.next();
		Integer theCount = (Integer) itemMap.get(theItem);
		logger.debug("Adding item " + theItem);
		itemNames.put(new JSONObject().put("item", theItem).put("count", theCount.toString()));
	    }
	    logger.debug("Done with second pass.");
	    results.put("tags", tagNames);
	    results.put("items", itemNames);
	}
	catch (Exception e) {
	    logger.debug(e.toString());
	    StackTraceElement el[] = e.getStackTrace();
	    for (int i = 0; i < el.length; i++) {
		logger.debug(el[i].toString());
	    }
	}
	      
	return results.toString();
    }

    /**
     * Removes one (user, item, tag) triple by calling deleteBunch with singleton sets. That also
     * removes the pairwise ties no other triple still needs, and any of the three objects left
     * with no triples.
     */
    public String three_d_delete(TastyRestRequest trr)
        throws Exception {
	this.logger.debug("three_d_delete");
	String userName = null;
	String itemName = null;
	String tagName = null;
	// The service is looked up outside the try, so a missing service name propagates as
	// RuntimeException while an unknown service returns null.
	Service s = getService(trr, false);
	if (s == null) {
	    logger.debug("Service not found.");
	    return null;
	}
	try {
	    // getOnly throws unless exactly one name is present, and getUser, getItem and getTag throw
	    // on duplicate names. Both are caught below, and the method still returns "ok".
	    userName = (String) getOnly(trr.getUsers());
	    itemName = (String) getOnly(trr.getItems());
	    tagName = (String) getOnly(trr.getTags());
	    User u = getUser(s, userName);
	    Item i = getItem(s, itemName);
	    Tag t = getTag(s, tagName);
	    // make sure the request doesn't point to nonexistent
	    // objects.
	    if (u == null) {
		logger.debug("User " + userName + " not found.");
		return null;
	    }
	    if (i == null) {
		logger.debug("Item " + itemName + " not found.");
		return null;
	    }
	    if (t == null) {
		logger.debug("Tag " + tagName + " not found.");
		return null;
	    }
	    Set users = new HashSet();
	    Set items = new HashSet();
	    Set tags = new HashSet();
	    users.add(u); items.add(i); tags.add(t);
	    deleteBunch(users, items, tags);
	}
	catch (Exception e) {
	    logger.debug(e.toString());
	    StackTraceElement el[] = e.getStackTrace();
	    for (int i = 0; i < el.length; i++) {
		logger.debug(el[i].toString());
	    }
	}
	return "ok";
    }

    /**
     * Removes the triples linking one user and one item with each listed tag, through the same
     * cross-product deletion as three_d_delete.
     */
    public String tags_delete(TastyRestRequest trr)
        throws Exception {
	this.logger.debug("tags_delete");
	String userName = null;
	String itemName = null;
	Service s = getService(trr, false);
	if (s == null) {
	    logger.debug("Service not found.");
	    return null;
	}
	try {
	    logger.debug("Here we are in tags_delete.");
	    userName = (String) getOnly(trr.getUsers());
	    itemName = (String) getOnly(trr.getItems());
	    User u = getUser(s, userName);
	    Item i = getItem(s, itemName);
	    // make sure the request doesn't point to nonexistent
	    // objects.
	    if (u == null) {
		logger.debug("User " + userName + " not found.");
		return null;
	    }
	    if (i == null) {
		logger.debug("Item " + itemName + " not found.");
		return null;
	    }
	    Set tags = new HashSet();
	    Iterator it = trr.getTags().iterator();
	    String tagName = null;
	    Tag t = null;
	    // Each requested tag name is resolved separately within the service.
	    while (it.hasNext()) {
		tagName = (String) it.next();
		logger.debug("Adding" + tagName + "to the list of tags to axe.");
		t = getTag(s, tagName);
		if (t == null) {
		    logger.debug("Tag not found!!!");
		}
		tags.add(t);
	    }
	    Set users = new HashSet();
	    users.add(u);
	    Set items = new HashSet();
	    items.add(i);
	    deleteBunch(users, items, tags);
	}
	catch (Exception e) {
	    logger.debug(e.toString());
	    StackTraceElement el[] = e.getStackTrace();
	    for (int i = 0; i < el.length; i++) {
		logger.debug(el[i].toString());
	    }
	}
	return "ok";
    }

    /**
     * Deletes everything belonging to the named service; an unknown service name returns null, and
     * a failure during deletion is logged with "ok" still returned.
     */
    public String service_delete(TastyRestRequest trr)
        throws Exception {
	this.logger.debug("service_delete");
	Service s = getService(trr, false);
	if (s == null) {
	    logger.debug("Service not found.");
	    return null;
	}
	try {
	    logger.debug("About to delete service..");
	    deleteService(s);
	    logger.debug("Service deleted..");
	}
	catch (Exception e) {
	    logger.debug(e.toString());
	    StackTraceElement el[] = e.getStackTrace();
	    for (int i = 0; i < el.length; i++) {
		logger.debug(el[i].toString());
	    }
	}
	return "ok";
    }

    /**
     * Returns the first of the two dimension classes other than d: User gives Item, Item gives
     * User, Tag gives User, and anything else gives null. Together with d2 it yields both
     * remaining classes.
     */
    public Class d1(Class d) {
	if (d == (userClass == null ? userClass = classForName("obvatro.jtasty.User") : userClass)) {
	    return (itemClass == null ? itemClass = classForName("obvatro.jtasty.Item") : itemClass);
	}
	else if (d == (itemClass == null ? itemClass = classForName("obvatro.jtasty.Item") : itemClass)) {
	    return (userClass == null ? userClass = classForName("obvatro.jtasty.User") : userClass);
	}
	else if (d == (tagClass == null ? tagClass = classForName("obvatro.jtasty.Tag") : tagClass)) {
	    return (userClass == null ? userClass = classForName("obvatro.jtasty.User") : userClass);
	}
	else {
	    return null;
	}
    }

    /**
     * Returns the second remaining dimension class: User gives Tag, Item gives Tag, Tag gives
     * Item, and anything else gives null.
     */
    public Class d2(Class d) {
	if (d == (userClass == null ? userClass = classForName("obvatro.jtasty.User") : userClass)) {
	    return (tagClass == null ? tagClass = classForName("obvatro.jtasty.Tag") : tagClass);
	}
	else if (d == (itemClass == null ? itemClass = classForName("obvatro.jtasty.Item") : itemClass)) {
	    return (tagClass == null ? tagClass = classForName("obvatro.jtasty.Tag") : tagClass);
	}
	else if (d == (tagClass == null ? tagClass = classForName("obvatro.jtasty.Tag") : tagClass)) {
	    return (itemClass == null ? itemClass = classForName("obvatro.jtasty.Item") : itemClass);
	}
	else {
	    return null;
	}
    }

    /**
     * Uses the runtime class, and the comparison is by identity of the exact class, so an instance
     * of a subclass yields null.
     */
    public Class d1(Dimension d) {
	return d1(d.getClass());
    }

    public Class d2(Dimension d) {
	return d2(d.getClass());
    }

    // This function starts with a triple of sets,
    // and creates all the ties and uits.
    // Note that it does not create any new users, items or tags.
    public void buildAllRelationships(Set users, Set items, Set tags) {
	logger.debug("Starting BuildAll.");
	User u = null;
	Item i = null;
	Tag t = null;
	logger.debug("There are " + users.size() + " users ");
	logger.debug("There are " + items.size() + " items ");
	logger.debug("There are " + tags.size() + " tags ");
        Iterator usersIt = null; 
        Iterator itemsIt = null;
        // Tags form the outer loop, so an empty tag set creates nothing at all, not even user–item
        // ties.
        Iterator tagsIt = tags.iterator();
        while (tagsIt.hasNext()) {
	    t = (Tag) tagsIt.next();
	    usersIt = users.iterator();
	    while (usersIt.hasNext()) {
		u = (User) usersIt.next();
		logger.debug("Connecting " + u.getName() + " with " + t.getName());
		// Each user–tag pair is connected once for every tag, and each user–item pair once for
		// every tag. connect returns early when a tie already exists, so the repeats add no
		// duplicate ties.
		connect(u, t);
		itemsIt = items.iterator();
		while (itemsIt.hasNext()) {
		    i = (Item) itemsIt.next();
		    logger.debug("Connecting " + u.getName() + " with " + i.getName());
		    connect(u, i);
		    logger.debug("Adding uit.");
		    // Creates the triple for every combination in users × items × tags.
		    addUIT(u, i, t);
		}
	    }
	    // Item–tag ties are made per tag, after its users are handled.
	    itemsIt = items.iterator();
	    while (itemsIt.hasNext()) {
		i = (Item) itemsIt.next();
		logger.debug("Connecting " + i.getName() + " with " + t.getName());
		connect(i, t);
	    }
	}
    }

    // This function connects two objects with a Tie.
    public void connect(Dimension obj1, Dimension obj2) {
	// Makes the call idempotent: an existing tie between the two objects leaves everything
	// unchanged.
	if (areConnected(obj1,obj2)) {
	    return;
	}
        Tie newTie = obj1.createTie(obj2);
	Class class1 = obj1.getClass();
	Class class2 = obj2.getClass();
	Class tieClass = newTie.getClass();
        // The new tie is added to each side's collection, keyed by the other side's class, so it
        // can be reached from either end.
        Collection obj1Ties = obj1.getTies(class2);
	obj1Ties.add(newTie);
        Collection obj2Ties = obj2.getTies(class1);
	obj2Ties.add(newTie);
	// Saves in this order: the first object's service, both objects, the tie, then both tie
	// collections.
	dao.save((serviceClass == null ? serviceClass = classForName("obvatro.jtasty.Service") : serviceClass), obj1.getService());
	dao.save(class1, obj1);
	dao.save(class2, obj2);
	dao.save(tieClass, newTie);
	dao.saveCollection(tieClass, obj1Ties);
	dao.saveCollection(tieClass, obj2Ties);
    }

    /**
     * Saves a new triple only when the DAO finds none with this exact user, item and tag, which
     * keeps triples unique.
     */
    public void addUIT(User u, Item i, Tag t) {
	List results = dao.findByThreePropertyValues((userItemTagClass == null ? userItemTagClass = classForName("obvatro.jtasty.UserItemTag") : userItemTagClass), "user", u, "item", i, "tag", t);
	if (results.size() == 0) {
	    logger.debug("Saving UserItemTag.");
	    dao.save((userItemTagClass == null ? userItemTagClass = classForName("obvatro.jtasty.UserItemTag") : userItemTagClass), new UserItemTag(u, i, t));
	}
    }


    // This function returns true if the two passed in objects are
    // connected by a tie. The tie's properties are looked up by the
    // lowercased simple names of the two classes.
    public boolean areConnected(Dimension obj1, Dimension obj2) {
	Class class1 = obj1.getClass();
	Class class2 = obj2.getClass();
	Class tieClass = tieClass(class1, class2);
	String name1 = class1.getName();
	// Example: "obvatro.jtasty.User" becomes "user", which is the tie property queried below. A
	// class name with no dot, i.e. the default package, is left as is and not lowercased.
	if (name1.lastIndexOf('.') > 0) {
	    name1 = name1.substring(name1.lastIndexOf('.') + 1).toLowerCase();
	}
        String name2 = class2.getName();
	if (name2.lastIndexOf('.') > 0) {
	    name2 = name2.substring(name2.lastIndexOf('.') + 1).toLowerCase();
	}
	// Any tie row of the right class with obj1 and obj2 on the named properties counts as a
	// connection.
	List l = dao.findByTwoPropertyValues(tieClass, name1, obj1, name2, obj2);
	return (l.size() > 0);
    }

    // Looks up the service named in the request, optionally creating it.
    public Service getService(TastyRestRequest trr, boolean createIfNotFound) 
	throws Exception {
        // first, get the name of the service from the trr.
	String serviceName = trr.getService();
	if (serviceName == null) {
	    throw new RuntimeException("No service found in the rest request, so can't fetch it.");
	}
        // attempt to fetch it by that name.
        List l = dao.findByPropertyValue((serviceClass == null ? serviceClass = classForName("obvatro.jtasty.Service") : serviceClass), "name", serviceName);
	Service theService = null;
	// With several services of the same name, the first one returned is used.
	if (l.size() >= 1) {
	    logger.debug("Found service");
	    theService =  (Service) l.get(0);
	}
	else {
	    logger.debug("Service not found.");
	    // When the service is absent and creation is not requested, null is returned, and every
	    // read and delete handler checks for that.
	    if (createIfNotFound) {
		logger.debug("Creating new service.");
		theService = new Service(serviceName);
		dao.save((serviceClass == null ? serviceClass = classForName("obvatro.jtasty.Service") : serviceClass), theService);
	    }
	}
	return theService;
    }

    // Collects the objects of childClass tied to obj1.
    public Set getKids(Class parentClass, Dimension obj1, Class childClass) {
	Set results = new HashSet();
	Class class1 = obj1.getClass();
	Class tieClass = tieClass(class1, childClass);
	String name1 = class1.getName();
	if (name1.lastIndexOf('.') > 0) {
	    name1 = name1.substring(name1.lastIndexOf('.') + 1).toLowerCase();
	}
	// Selects the ties whose property named after obj1's class (e.g. "item") equals obj1, then
	// collects the end that getParent yields for childClass from each one.
	List l = dao.findByPropertyValue(tieClass, name1, obj1);
	if (l.size() == 0) {
	    return results;
	}
	Iterator iter = l.iterator();
	while (iter.hasNext()) {
	    Tie tie = (Tie) iter.next();
	    results.add(tie.getParent(childClass));
	}
	return results;
    }

    /**
     * Zero matches give null and one match gives that user; more than one throws RuntimeException,
     * since name is expected to be unique within a service.
     */
    public User getUser (Service s, String userName) {
	List all = findByName(s, (userClass == null ? userClass = classForName("obvatro.jtasty.User") : userClass), userName);
	if (all.size() > 1) {
	    throw new RuntimeException("More than one User found for that name in that service.");
	}
	else if (all.size() == 0) {
	    return null;
	}
	else {
	    return (User) all.get(0);
	}
    }

    /**
     * Same rule as getUser: null for none, the item for one, RuntimeException for several.
     */
    public Item getItem (Service s, String itemName) {
	List all = findByName(s, (itemClass == null ? itemClass = classForName("obvatro.jtasty.Item") : itemClass), itemName);
	if (all.size() > 1) {
	    throw new RuntimeException("More than one Item found for that name in that service.");
	}
	else if (all.size() == 0) {
	    return null;
	}
	else {
	    return (Item) all.get(0);
	}
    }

    /**
     * Same rule as getUser: null for none, the tag for one, RuntimeException for several.
     */
    public Tag getTag (Service s, String tagName) {
	List all = findByName(s, (tagClass == null ? tagClass = classForName("obvatro.jtasty.Tag") : tagClass), tagName);
	if (all.size() > 1) {
	    throw new RuntimeException("More than one Tag found for that name in that service.");
	}
	else if (all.size() == 0) {
	    return null;
	}
	else {
	    return (Tag) all.get(0);
	}
    }

    public List getUITs (Dimension obj1) {
	// The property name comes from the runtime class, e.g. an Item queries "item" = obj1 on
	// UserItemTag.
	return dao.findByPropertyValue((userItemTagClass == null ? userItemTagClass = classForName("obvatro.jtasty.UserItemTag") : userItemTagClass), singularName(obj1.getClass()), obj1);
    }

    public int countUITs (Dimension obj1) {
	List uits = getUITs(obj1);
	return uits.size();
    }

    // We will say that an object is an orphan if it is attached to at most one UIT.

    public boolean isOrphan (Dimension d) {
	// Zero or one triple counts as orphaned; two or more do not.
	int c = countUITs(d);
	if (c > 1) {
	    return false;
	}
	else {
	    return true;
	}
    }

    // more sophisticated version exempts some set from consideration.
    public boolean isOrphan (Dimension d, Set uits) {
	// d is orphaned when every triple it belongs to is in uits. Example: d in triples A and B with
	// uits {A} leaves {B}, so the result is false; with uits {A, B} it is true.
	Set myUits = new HashSet();
	myUits.addAll(getUITs(d));
	myUits.removeAll(uits);
	if (myUits.isEmpty()) {
	    logger.debug(d.getName() + " is about to be orphaned.");
	}
	return (myUits.isEmpty());
    }

    
    // This method deletes a set of objects from the database.
    // Always returns true.
    // Be warned that it deletes everything in the cross
    // product of its arguments... So be careful what one
    // asks it to delete.
    public boolean deleteBunch (Set users, Set items, Set tags) {

	// Works in phases: gather every triple touching any given object; mark for deletion the
	// triples whose user, item and tag are all in the given sets; collect their pairwise ties;
	// keep any tie a surviving triple still needs; then delete the objects whose triples are all
	// marked. Example: given {ann}, {x}, {t1} with triples (ann,x,t1) and (ann,x,t2), only
	// (ann,x,t1) goes, ann–x stays for (ann,x,t2), ann–t1 and x–t1 go, and t1 goes if it has no
	// other triple.
	Set userItemTags = new HashSet();
	Set userItemsToDelete = new HashSet();
	Set userTagsToDelete = new HashSet();
	Set itemTagsToDelete = new HashSet();

	Set potentialOrphanUsers = new HashSet();
	Set potentialOrphanItems = new HashSet();
	Set potentialOrphanTags = new HashSet();

	Set usersToDelete = new HashSet();
	Set itemsToDelete = new HashSet();
	Set tagsToDelete = new HashSet();
	Set userItemTagsToDelete = new HashSet();
	
	Iterator iter = users.iterator();
	while (iter.hasNext()) {
	    userItemTags.addAll(dao.findByPropertyValue((userItemTagClass == null ? userItemTagClass = classForName("obvatro.jtasty.UserItemTag") : userItemTagClass), "user", (User) iter.next()));
	}
	iter = items.iterator();
	while (iter.hasNext()) {
	    userItemTags.addAll(dao.findByPropertyValue((userItemTagClass == null ? userItemTagClass = classForName("obvatro.jtasty.UserItemTag") : userItemTagClass), "item", (Item) iter.next()));
	}
	iter = tags.iterator();
	while (iter.hasNext()) {
	    userItemTags.addAll(dao.findByPropertyValue((userItemTagClass == null ? userItemTagClass = classForName("obvatro.jtasty.UserItemTag") : userItemTagClass), "tag", (Tag) iter.next()));
	}
	// now we should have everything we need to make our decisions about
	// everything.
	iter = userItemTags.iterator();
	while (iter.hasNext()) {
	    UserItemTag uit = (UserItemTag) iter.next();
	    // Every member of a touched triple becomes a candidate, even when the triple itself is not
	    // deleted; the orphan check below decides.
	    potentialOrphanUsers.add(uit.getUser());
	    potentialOrphanItems.add(uit.getItem());
	    potentialOrphanTags.add(uit.getTag());
	    // Membership uses the sets' contains, so the entities' equals decides whether a triple
	    // lies in the cross product.
	    if (users.contains(uit.getUser()) && items.contains(uit.getItem()) && tags.contains(uit.getTag())) {
		userItemsToDelete.addAll(dao.findByTwoPropertyValues((userItemClass == null ? userItemClass = classForName("obvatro.jtasty.UserItem") : userItemClass), "user", uit.getUser(), "item", uit.getItem()));
		userTagsToDelete.addAll(dao.findByTwoPropertyValues((userTagClass == null ? userTagClass = classForName("obvatro.jtasty.UserTag") : userTagClass), "user", uit.getUser(), "tag", uit.getTag()));
		itemTagsToDelete.addAll(dao.findByTwoPropertyValues((itemTagClass == null ? itemTagClass = classForName("obvatro.jtasty.ItemTag") : itemTagClass), "item", uit.getItem(), "tag", uit.getTag()));
		userItemTagsToDelete.add(uit);
	    }
	}
	// A tie stays while a UserItemTag that is not deleted still joins its two ends.
	iter = userItemTags.iterator();
	// Because this pass runs after all ties have been marked, a tie shared by a deleted and a
	// surviving triple is always kept.
	while (iter.hasNext()) {
	    UserItemTag uit = (UserItemTag) iter.next();
	    if (!userItemTagsToDelete.contains(uit)) {
		userItemsToDelete.removeAll(dao.findByTwoPropertyValues((userItemClass == null ? userItemClass = classForName("obvatro.jtasty.UserItem") : userItemClass), "user", uit.getUser(), "item", uit.getItem()));
		userTagsToDelete.removeAll(dao.findByTwoPropertyValues((userTagClass == null ? userTagClass = classForName("obvatro.jtasty.UserTag") : userTagClass), "user", uit.getUser(), "tag", uit.getTag()));
		itemTagsToDelete.removeAll(dao.findByTwoPropertyValues((itemTagClass == null ? itemTagClass = classForName("obvatro.jtasty.ItemTag") : itemTagClass), "item", uit.getItem(), "tag", uit.getTag()));
	    }
	}
	iter = potentialOrphanUsers.iterator();
	while (iter.hasNext()) {
	    User u = (User) iter.next();
	    logger.debug("determining if is orphan: " + u.getName());
	    // Compared against the marked triples only, so an object whose other triples survive is
	    // kept.
	    if (isOrphan (u, userItemTagsToDelete)) {
		usersToDelete.add(u);
	    }
	}
	iter = potentialOrphanItems.iterator();
	while (iter.hasNext()) {
	    Item i = (Item) iter.next();
	    logger.debug("determining if is orphan: " + i.getName());
	    if (isOrphan (i, userItemTagsToDelete)) {
		itemsToDelete.add(i);
	    }
	}
	iter = potentialOrphanTags.iterator();
	while (iter.hasNext()) {
	    Tag t = (Tag) iter.next();
	    logger.debug("determining if is orphan: " + t.getName());
	    if (isOrphan (t, userItemTagsToDelete)) {
		tagsToDelete.add(t);
	    }
	}
	// At this point all the sets of things to delete should
	// be filled up with things we are ready to delete.
        logger.debug("Here go userItemTags");
	// Rows that refer to dimensions are removed first, triples and then ties, before the users,
	// items and tags themselves.
	dao.deleteCollection((userItemTagClass == null ? userItemTagClass = classForName("obvatro.jtasty.UserItemTag") : userItemTagClass), userItemTagsToDelete);
	logger.debug("Here go ties:");
	dao.deleteCollection((itemTagClass == null ? itemTagClass = classForName("obvatro.jtasty.ItemTag") : itemTagClass), itemTagsToDelete);
	dao.deleteCollection((userItemClass == null ? userItemClass = classForName("obvatro.jtasty.UserItem") : userItemClass), userItemsToDelete);
	dao.deleteCollection((userTagClass == null ? userTagClass = classForName("obvatro.jtasty.UserTag") : userTagClass), userTagsToDelete);
	logger.debug("Here go dimensions:");
	dao.deleteCollection((userClass == null ? userClass = classForName("obvatro.jtasty.User") : userClass), usersToDelete);
	dao.deleteCollection((itemClass == null ? itemClass = classForName("obvatro.jtasty.Item") : itemClass), itemsToDelete);
	dao.deleteCollection((tagClass == null ? tagClass = classForName("obvatro.jtasty.Tag") : tagClass), tagsToDelete);
	logger.debug("all set!");
	return true;
    }

    // This method deletes a service and everything in it.
    // Always returns true.
    public boolean deleteService (Service s) {

	// Collects every user, item and tag whose "service" property is s, then every tie and triple
	// touching any of them. Sets merge the same row found from several ends before the deletes
	// run.
	Set userItemTags = new HashSet();
	Set userItems = new HashSet();
	Set userTags = new HashSet();
	Set itemTags = new HashSet();

	Set users = new HashSet();
	Set items = new HashSet();
	Set tags = new HashSet();
	
	// fetch all the stuff for this
	// service.
	users.addAll(dao.findByPropertyValue((userClass == null ? userClass = classForName("obvatro.jtasty.User") : userClass), "service", s));
	items.addAll(dao.findByPropertyValue((itemClass == null ? itemClass = classForName("obvatro.jtasty.Item") : itemClass), "service", s));
	tags.addAll(dao.findByPropertyValue((tagClass == null ? tagClass = classForName("obvatro.jtasty.Tag") : tagClass), "service", s));
	// accumulate the ties from the bunches of users,
	// bunches of items, and bunches of tags.
	Iterator iter = users.iterator();
	while (iter.hasNext()) {
	    User u = (User) iter.next();
	    userItems.addAll(dao.findByPropertyValue((userItemClass == null ? userItemClass = classForName("obvatro.jtasty.UserItem") : userItemClass), "user", u));
	    userTags.addAll(dao.findByPropertyValue((userTagClass == null ? userTagClass = classForName("obvatro.jtasty.UserTag") : userTagClass), "user", u));
	    userItemTags.addAll(dao.findByPropertyValue((userItemTagClass == null ? userItemTagClass = classForName("obvatro.jtasty.UserItemTag") : userItemTagClass), "user", u));
	}
	iter = items.iterator();
	while (iter.hasNext()) {
	    Item i = (Item) iter.next();
	    userItems.addAll(dao.findByPropertyValue((userItemClass == null ? userItemClass = classForName("obvatro.jtasty.UserItem") : userItemClass), "item", i));
	    itemTags.addAll(dao.findByPropertyValue((itemTagClass == null ? itemTagClass = classForName("obvatro.jtasty.ItemTag") : itemTagClass), "item", i));
	    userItemTags.addAll(dao.findByPropertyValue((userItemTagClass == null ? userItemTagClass = classForName("obvatro.jtasty.UserItemTag") : userItemTagClass), "item", i));
	}
	iter = tags.iterator();
	while (iter.hasNext()) {
	    Tag t = (Tag) iter.next();
	    userTags.addAll(dao.findByPropertyValue((userTagClass == null ? userTagClass = classForName("obvatro.jtasty.UserTag") : userTagClass), "tag", t));
	    itemTags.addAll(dao.findByPropertyValue((itemTagClass == null ? itemTagClass = classForName("obvatro.jtasty.ItemTag") : itemTagClass), "tag", t));
	    userItemTags.addAll(dao.findByPropertyValue((userItemTagClass == null ? userItemTagClass = classForName("obvatro.jtasty.UserItemTag") : userItemTagClass), "tag", t));
	}
	// At this point all the sets of things to delete should
	// be filled up with things we are ready to delete.
        logger.debug("Here go userItemTags");
	// Deletes triples, then ties, then tags, users and items, so the rows that refer to a
	// dimension go before it.
	dao.deleteCollection((userItemTagClass == null ? userItemTagClass = classForName("obvatro.jtasty.UserItemTag") : userItemTagClass), userItemTags);
	logger.debug("Here go ties:");
	logger.debug("item tags" + itemTags.size());
	logger.debug("user items" + userItems.size());
	logger.debug("user tags" + userTags.size());
	dao.deleteCollection((itemTagClass == null ? itemTagClass = classForName("obvatro.jtasty.ItemTag") : itemTagClass), itemTags);
	dao.deleteCollection((userItemClass == null ? userItemClass = classForName("obvatro.jtasty.UserItem") : userItemClass), userItems);
	dao.deleteCollection((userTagClass == null ? userTagClass = classForName("obvatro.jtasty.UserTag") : userTagClass), userTags);
	logger.debug("Here go dimensions:");
	dao.deleteCollection((tagClass == null ? tagClass = classForName("obvatro.jtasty.Tag") : tagClass), tags);
	dao.deleteCollection((userClass == null ? userClass = classForName("obvatro.jtasty.User") : userClass), users);
	dao.deleteCollection((itemClass == null ? itemClass = classForName("obvatro.jtasty.Item") : itemClass), items);
	logger.debug("all set!");
	return true;
    }

    /**
     * Zero matches create and save a new object of the requested class, one match is returned as
     * is, and several throw Exception naming the class, the name and the service.
     */
    public Dimension createIfNeeded(Service service, Class objClass, String name) throws Exception {
	this.logger.debug("Can we find a " + objClass + " called " + name + "?");
	List found = findByName(service, objClass, name);
	Dimension obj = null;
	if (found.size() == 0) {
	    if (objClass == (userClass == null ? userClass = classForName("obvatro.jtasty.User") : userClass)) {
		logger.debug("No user found by that name.");
		obj = new User(name, service);
	    }
	    else if (objClass == (itemClass == null ? itemClass = classForName("obvatro.jtasty.Item") : itemClass)) {
		logger.debug("No item found by that name.");		
		obj = new Item(name, service);
	    }
	    else if (objClass == (tagClass == null ? tagClass = classForName("obvatro.jtasty.Tag") : tagClass)) {
		logger.debug("No tag found by that name.");
		obj = new Tag(name, service);
	    }
	    dao.save(objClass, obj);
	    return obj;
	}
	else if (found.size() == 1) {
	    logger.debug("Found one.");
	    return (Dimension) found.get(0);
	}
	else {
	    throw new Exception("More than  one " + objClass + " with name " + name + " found in service " + service.getName()); 
	}
    }

    /**
     * Matches both service and name, so equal names in different services never collide. The list
     * may be empty or hold several objects, and callers decide what that means.
     */
    public List findByName(Service service, Class objClass, String name) 
	throws DataRetrievalFailureException {
	if (null == objClass) {
            throw new IllegalArgumentException("findByPropertyValue: objClass was null");
        }
	this.logger.debug("finding objects of class " + objClass.getName() + " with name = " + name);
	return this.dao.findByTwoPropertyValues(objClass, "service", service, "name", name);
    }

    // A couple of function to help us write generic code for manipulating things.
 
    public static Class tieClass(Class class1, Class class2) {
	// The mapping ignores argument order: User with Tag gives UserTag, User with Item gives
	// UserItem, Item with Tag gives ItemTag. Any other pair, including two of the same class,
	// gives null.
	if ((class1 == (userClass == null ? userClass = classForName("obvatro.jtasty.User") : userClass) && class2 == (tagClass == null ? tagClass = classForName("obvatro.jtasty.Tag") : tagClass))
	    || (class2 == (userClass == null ? userClass = classForName("obvatro.jtasty.User") : userClass) && class1 == (tagClass == null ? tagClass = classForName("obvatro.jtasty.Tag") : tagClass))) {
	    return (userTagClass == null ? userTagClass = classForName("obvatro.jtasty.UserTag") : userTagClass);
	}
	else if ((class1 == (userClass == null ? userClass = classForName("obvatro.jtasty.User") : userClass) && class2 == (itemClass == null ? itemClass = classForName("obvatro.jtasty.Item") : itemClass))
		 || (class2 == (userClass == null ? userClass = classForName("obvatro.jtasty.User") : userClass) && class1 == (itemClass == null ? itemClass = classForName("obvatro.jtasty.Item") : itemClass))) {
	    return (userItemClass == null ? userItemClass = classForName("obvatro.jtasty.UserItem") : userItemClass);
	}
	else if ((class1 == (itemClass == null ? itemClass = classForName("obvatro.jtasty.Item") : itemClass) && class2 == (tagClass == null ? tagClass = classForName("obvatro.jtasty.Tag") : tagClass))
		 || (class2 == (itemClass == null ? itemClass = classForName("obvatro.jtasty.Item") : itemClass) && class1 == (tagClass == null ? tagClass = classForName("obvatro.jtasty.Tag") : tagClass))) {
	    return (itemTagClass == null ? itemTagClass = classForName("obvatro.jtasty.ItemTag") : itemTagClass);
	}
	return null;
    }

    public static String singularName(Class c) {
	// These strings double as JSON keys and as the DAO property names on ties and triples.
	if (c == (userClass == null ? userClass = classForName("obvatro.jtasty.User") : userClass)) {
	    return "user";
	}
	else if (c == (itemClass == null ? itemClass = classForName("obvatro.jtasty.Item") : itemClass)) {
	    return "item";
	}
	else if (c == (tagClass == null ? tagClass = classForName("obvatro.jtasty.Tag") : tagClass)) {
	    return "tag";
	}
	return null;
    }     

    public static String pluralName(Class c) {
	// Example: Tag gives "tags". A class singularName does not know gives "nulls", by string
	// concatenation of null.
	return singularName(c) + "s";
    }
    
    private Object getOnly(Set s) {
	// Any size other than one, empty included, throws the RuntimeException below.
	if (s.size() == 1) {
	    return s.iterator().next();
	}
	else {
	    throw new RuntimeException("Attempt to retrieve the only element of a set with more than one element.");
	}
    }
    public ReloadableResourceBundleMessageSource getMessageSource() {
        return messageSource;
    }

    public void setMessageSource(ReloadableResourceBundleMessageSource messageSource) {
        this.messageSource = messageSource;
    }
    
	public JTastyDAO getDao() {
		return dao;
	}
	
	/**
	 * Must be called before any request handler runs, since every handler reaches the database
	 * through this field.
	 */
	public void setDao(JTastyDAO dao) {
		this.dao = dao;
	}

    /**
     * Read each time a request is parsed, so a change affects only later requests.
     */
    public void setUrlPrefix(String value){
    	this.urlPrefix=value;
    }

    public String getUrlPrefix(){
    	return this.urlPrefix;
    }

    // Loads a class by name; the cached class fields above are filled from this.
    static Class classForName(String name) {
	// A missing class is rethrown as NoClassDefFoundError with the original as cause. Being an
	// Error, it is not caught by the handlers' catch (Exception) blocks.
	try {
	    return Class.forName(name);
	}
	catch (ClassNotFoundException e) {
	    throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
	}
    }

}
