/*
 * Drives a tag-sharing service end to end. Each test builds a Spring context from a test XML file,
 * takes the DAO, the TastyBean and the RestController from it, and sends mock HTTP requests whose
 * URIs name service, user, item and tag path segments. Answers are read as strings from the
 * "results" model entry, and GET answers are parsed as JSON. Tests check the JSON replies and also
 * the stored rows: the three dimensions, the pairwise ties (UserItem, ItemTag, UserTag) and the
 * UserItemTag triples. They also check that an item, tag or user with no triples left is deleted
 * after a DELETE.
 */
package obvatro.jtasty.test;

import obvatro.jtasty.Item;
import obvatro.jtasty.ItemTag;
import obvatro.jtasty.Service;
import obvatro.jtasty.Tag;
import obvatro.jtasty.TastyBean;
import obvatro.jtasty.User;
import obvatro.jtasty.UserItem;
import obvatro.jtasty.UserItemTag;
import obvatro.jtasty.UserTag;
import obvatro.jtasty.controllers.RestController;
import obvatro.jtasty.dao.JTastyDAO;
import obvatro.jtasty.utils.Dimension;
import obvatro.utils.test.AbstractTestCase;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.servlet.ModelAndView;

/**
 * Every test starts from a fresh application context made in setUp and closed in tearDown, so
 * beans changed in one test, such as the URL prefix, come from a new context in the next.
 */
public class JTastyTest extends AbstractTestCase {
    /**
     * Source of the dao, tastyBean and RestController beans; its lifetime is one test method.
     */
    private ApplicationContext ac;

    /**
     * In-memory fixtures built in setUp; only testDAO saves one of them, the others are used as
     * plain objects or handed to the TastyBean.
     */
    private Service service;
    /**
     * Raw map from name to User, keyed by the same string the User is named with, so every lookup
     * needs a cast.
     */
    private Map users;
    private Map items;
    private Map tags;

    private User user;
    private Item item;
    private Tag tag;

    /**
     * Used to check stored rows directly, bypassing the controller.
     */
    private JTastyDAO dao;
    private TastyBean tastyBean;

    /**
     * Empty, so request URIs begin at "/service"; testBadRequests shows that once the bean's URL
     * prefix is "/jtasty/", only URIs carrying that prefix parse.
     */
    public final static String PREFIX = "";
    protected final static Log logger = LogFactory.getLog(
        JTastyTest.class);

    /**
     * Create the test case
     * 
     * @param testName
     *            name of the test case
     */
    public JTastyTest(String testName) {
        super(testName);
    }

    public static Test suite() {
        return new TestSuite(JTastyTest.class);
    }

    public void setUp() throws Exception {
        // The path is relative to the working directory, so the test context file must already sit
        // under target/classes when tests run.
        ac = new FileSystemXmlApplicationContext(
            "target/classes/JTasty-testContext.xml");

        // All fixture dimensions share this one Service instance.
        service = new Service("testservice");
        user = new User("testuser", service);
        item = new Item("testitem", service);
        tag = new Tag("testtag", service);

        // Beans are fetched by name, so these names must match the ones in the context file.
        dao = (JTastyDAO) ac.getBean("dao");
        tastyBean = (TastyBean) ac.getBean("tastyBean");

        // Six users, four items and five tags; testBuildAll uses only a few of them.
        users = new HashMap();
        users.put("quill", new User("quill", service));
        users.put("brisk", new User("brisk", service));
        users.put("tamsin", new User("tamsin", service));
        users.put("orrin", new User("orrin", service));
        users.put("velda", new User("velda", service));
        users.put("hobart", new User("hobart", service));

        items = new HashMap();
        items.put("fernandez fierro", new Item("fernandez fierro", service));
        items.put("in flames", new Item("in flames", service));
        items.put("mastodon", new Item("mastodon", service));
        items.put("covenant", new Item("covenant", service));

        tags = new HashMap();
        tags.put("tango", new Tag("tango", service));
        tags.put("metal", new Tag("metal", service));
        tags.put("swedish", new Tag("swedish", service));
        tags.put("argentinian", new Tag("argentinian", service));
        tags.put("industrial", new Tag("industrial", service));
    }

    public void testDAO() throws Exception {
        dao.save(User.class, user);
        // The id is read after save, so save is expected to assign it.
        Long id = user.getId();
        User u2 = (User) dao.findById(User.class, id);
        // A Java assert statement, which the JVM evaluates only when assertions are enabled,
        // unlike the JUnit assert methods used elsewhere.
        assert (u2 != null);
        dao.delete(User.class, user);
        // The field now holds the copy loaded by id rather than the instance that was deleted.
        user = u2;
    }

    public void testBasics() throws Exception {
        assertEquals(service.getName(), "testservice");
        assertEquals(user.getName(), "testuser");
        assertEquals(item.getName(), "testitem");
        assertEquals(tag.getName(), "testtag");
    }

    public void testUnicode() throws Exception {
        // Checks that a non-ASCII name passes through each constructor and getter unchanged.
        Service s = new Service("王菲");
        assertEquals(s.getName(), "王菲");

        User u = new User("王菲", s);
        assertEquals(u.getName(), "王菲");

        Item i = new Item("王菲", s);
        assertEquals(i.getName(), "王菲");

        Tag t = new Tag("王菲", s);
        assertEquals(t.getName(), "王菲");
    }

    /**
     * Links single-element sets of users, items and tags with buildAllRelationships, then reads
     * the links back in every direction through getKids. A second call with the same user and a
     * new item and two tags shows the user becomes linked to both new tags.
     */
    public void testBuildAll() throws Exception {
        Map u = this.users;
        Map i = this.items;
        Map t = this.tags;

        Set users1 = new HashSet();
        users1.add(u.get("quill"));

        Set items1 = new HashSet();
        items1.add(i.get("fernandez fierro"));

        Set tags1 = new HashSet();
        tags1.add(t.get("tango"));

        // The maps are raw, so these checks confirm the values are the expected types before they
        // are cast below.
        assertEquals(u.get("quill").getClass(), User.class);
        assertEquals(i.get("fernandez fierro").getClass(), Item.class);
        assertEquals(t.get("tango").getClass(), Tag.class);

        tastyBean.buildAllRelationships(users1, items1, tags1);

        // Each cast picks which dimension is the source; the helpers pass its runtime class, so an
        // Item source asks getKids(Item.class, item, User.class).
        Collection quill_items = this.getItems((User) u.get("quill"));
        Collection fernandez_users = this.getUsers(
            (Item) this.items.get("fernandez fierro"));
        Collection fernandez_tags = this.getTags(
            (Item) this.items.get("fernandez fierro"));
        Collection tango_users = this.getUsers((Tag) t.get("tango"));
        Collection tango_items = this.getItems((Tag) t.get("tango"));

        assertTrue(quill_items.contains(i.get("fernandez fierro")));
        assertTrue(fernandez_users.contains(u.get("quill")));
        assertTrue(fernandez_tags.contains(t.get("tango")));
        assertTrue(tango_users.contains(u.get("quill")));
        assertTrue(tango_items.contains(i.get("fernandez fierro")));

        Set tags2 = new HashSet();
        tags2.add(t.get("metal"));
        tags2.add(t.get("swedish"));

        Set items2 = new HashSet();
        items2.add(i.get("in flames"));

        // users1 is reused, so quill now ties to "in flames", "metal" and "swedish" as well as the
        // earlier "fernandez fierro" and "tango".
        tastyBean.buildAllRelationships(users1, items2, tags2);

        Collection metal_items = this.getItems((Tag) t.get("metal"));
        Collection swedish_items = this.getItems((Tag) t.get("swedish"));
        Collection metal_users = this.getUsers((Tag) t.get("metal"));
        Collection swedish_users = this.getUsers((Tag) t.get("swedish"));

        assertTrue(metal_items.contains(i.get("in flames")));
        assertTrue(swedish_items.contains(i.get("in flames")));
        assertTrue(metal_users.contains(u.get("quill")));
        assertTrue(swedish_users.contains(u.get("quill")));
    }

    /**
     * Asks the TastyBean for the users linked to source, using the source's own runtime class as
     * the parent type.
     */
    Set getUsers(Dimension source) {
        return tastyBean.getKids(
            source.getClass(), source, User.class);
    }

    Set getItems(Dimension source) {
        return tastyBean.getKids(
            source.getClass(), source, Item.class);
    }

    Set getTags(Dimension source) {
        return tastyBean.getKids(
            source.getClass(), source, Tag.class);
    }

    /**
     * Walks one lifecycle through the controller. A POST naming user, item and tag creates all
     * three, three pairwise ties and one triple. GETs then read the triple back from each side. A
     * second POST adds a second triple, and two DELETEs remove the triples one at a time until
     * nothing is stored.
     */
    public void testStuff() throws Exception {
        JSONObject j;
        String s;
        
        logger.debug("Now starting testing of actual controllers:");
        logger.debug("*** create a service named testservice");
        s = this.tastyPost(PREFIX+"/service/testservice");
        assertEquals("ok", s);

        logger.debug("*** 'eddie' tags 'pie' with tag 'yum'.");
        s = this.tastyPost(PREFIX+"/service/testservice/user/eddie/item/pie/tag/yum");
        assertEquals("ok", s);
        logger.debug("*** Getting dimensions:");
        // findByPropertyValue returns a list, and get(0) throws if the POST did not create the
        // row.
        User eddie = (User)dao.findByPropertyValue(User.class,"name","eddie").get(0);
        Item pie = (Item)dao.findByPropertyValue(Item.class,"name","pie").get(0);
        Tag yum = (Tag)dao.findByPropertyValue(Tag.class,"name","yum").get(0);
        logger.debug("*** Check that ties get created.");
        assertEquals(1,dao.findByTwoPropertyValues(UserItem.class, "user", eddie, "item", pie).size());
        assertEquals(1,dao.findByTwoPropertyValues(ItemTag.class, "item", pie, "tag", yum).size());
        assertEquals(1,dao.findByTwoPropertyValues(UserTag.class, "user", eddie, "tag", yum).size());
        logger.debug("*** Check that the UIT gets created.");
        assertEquals(1,dao.findByThreePropertyValues(UserItemTag.class,"user",eddie,"item",pie,"tag",yum).size());

        logger.debug("*** GET the items of tag 'yum' for user 'eddie'");
        j = this.tastyGet(PREFIX+"/service/testservice/user/eddie/tag/yum");
        // The reply holds an "items" array of objects that carry the name under the key "item".
        assertEquals("pie",j.getJSONArray("items").getJSONObject(0).getString("item"));

        logger.debug("*** GET the tags of item 'pie' for user 'eddie'");
        j = this.tastyGet(PREFIX+"/service/testservice/user/eddie/item/pie");
        assertEquals("yum",j.getJSONArray("tags").getJSONObject(0).getString("tag"));

        logger.debug("*** GET the items, tags, and item_tags of 'eddie'");
        j = this.tastyGet(PREFIX+"/service/testservice/user/eddie");
        assertEquals("pie",j.getJSONArray("items").getJSONObject(0).getString("item"));
        assertEquals("yum",j.getJSONArray("tags").getJSONObject(0).getString("tag"));
        // "tag_items" is an array of arrays; the first inner array's first object holds the tag
        // name.
        assertEquals("yum",j.getJSONArray("tag_items").getJSONArray(0).getJSONObject(0).getString("tag"));

        // A GET for an unknown user in an existing service; its answer is only logged, not
        // checked.
        s = this.tastyRequest("GET",PREFIX+"/service/testservice/user/nobody");
        logger.debug(s);

        logger.debug("*** Getting service:");
        Service service = (Service)dao.findByPropertyValue(Service.class,"name","testservice").get(0);
        logger.debug(service);

        logger.debug("*** 'eddie' tags 'cake' with tag 'gross'.");
        s = this.tastyPost(PREFIX+"/service/testservice/user/eddie/item/cake/tag/gross");
        assertEquals("ok", s);

        logger.debug("*** Getting dimensions:");
        // Dimensions are loaded again after the second POST rather than reusing the objects found
        // earlier.
        eddie = (User)dao.findByPropertyValue(User.class,"name","eddie").get(0);
        pie = (Item)dao.findByPropertyValue(Item.class,"name","pie").get(0);
        yum = (Tag)dao.findByPropertyValue(Tag.class,"name","yum").get(0);
        Item cake = (Item)dao.findByPropertyValue(Item.class,"name","cake").get(0);
        Tag gross = (Tag)dao.findByPropertyValue(Tag.class,"name","gross").get(0);

        logger.debug("*** Checking they're all still there:");
        assertEquals("eddie",eddie.getName());
        assertEquals("cake",cake.getName());
        assertEquals("pie",pie.getName());
        assertEquals("gross",gross.getName());
        assertEquals("yum",yum.getName());

        logger.debug("*** Getting all uits:");
        logger.debug("*** Eddie now has two UITs.");
        List mylist = dao.findByPropertyValue(UserItemTag.class,"user",eddie);
        assertEquals(2,mylist.size());

        logger.debug("*** One of these UITs points to pie....");
        mylist = dao.findByTwoPropertyValues(UserItemTag.class,"user",eddie,"item",pie);
        assertEquals(1,mylist.size());

        logger.debug("*** One of these UITs points to cake.");
        mylist = dao.findByTwoPropertyValues(UserItemTag.class,"user",eddie,"item",cake);
        assertEquals(1,mylist.size());

        logger.debug("*** eddie has two UIT's, so he should not be deleted when one of his tags is removed.");
        // eddie still has the cake triple, so removing one triple must not make him an orphan.
        assertTrue(!tastyBean.isOrphan(eddie));

        logger.debug("*** 'eddie' removes tag 'yum' from item 'pie'");
        s = this.tastyDelete(PREFIX+"/service/testservice/user/eddie/item/pie/tag/yum");
        assertEquals("ok", s);

        logger.debug("*** Making sure everything was deleted correctly.");
        logger.debug("*** Eddie and Cake should still be linked by the gross item:");
        assertEquals(1,dao.findByTwoPropertyValues(UserItemTag.class,"user",eddie,"item",cake).size());
        logger.debug("*** The UIT linking eddie-pie-yum also gets deleted.");
        // Trace: before the DELETE eddie had triples with pie/yum and cake/gross; afterward only
        // the cake one remains, and the pie ties are gone.
        assertEquals(0,dao.findByTwoPropertyValues(UserItemTag.class,"user",eddie,"item",pie).size());
        logger.debug("*** All ties linking eddie-pie-yum also get deleted.");
        assertEquals(0,dao.findByTwoPropertyValues(UserItem.class, "user", eddie, "item", pie).size());
        assertEquals(0,dao.findByTwoPropertyValues(ItemTag.class, "item",pie, "tag", yum).size());
        assertEquals(0,dao.findByTwoPropertyValues(UserTag.class, "user", eddie, "tag", yum).size());
        logger.debug("*** Eddie only should have one UIT left :");
        assertEquals(1,dao.findByPropertyValue(UserItemTag.class,"user",eddie).size());
        logger.debug("*** Cake was not orphaned and is still around:");
        assertEquals(1,dao.findByPropertyValue(Item.class,"name","cake").size());
        logger.debug("*** Eddie was not orphaned and is still around:");
        assertEquals(1,dao.findByPropertyValue(User.class,"name","eddie").size());
        logger.debug("*** Since Pie has no more tags associated with it, it becomes an orphan and gets deleted:");
        // pie had only the deleted triple, so it is removed; cake and eddie keep the gross triple
        // and stay.
        assertEquals(0,dao.findByPropertyValue(Item.class,"name","pie").size());

        logger.debug("*** 'eddie' removes tag 'gross' from item 'cake'");        
        s = this.tastyDelete(PREFIX+"/service/testservice/user/eddie/item/cake/tag/gross");
        assertEquals("ok", s);

        logger.debug("*** All dimensions are now zero:");
        // After the last triple goes, eddie, cake and gross have no triples left, so every
        // dimension and tie table is empty; the service row is not checked.
        assertEquals(0,dao.findAll(User.class).size());
        assertEquals(0,dao.findAll(Item.class).size());
        assertEquals(0,dao.findAll(Tag.class).size());
        assertEquals(0,dao.findAll(UserItemTag.class).size());
        assertEquals(0,dao.findAll(UserItem.class).size());
        assertEquals(0,dao.findAll(ItemTag.class).size());
        assertEquals(0,dao.findAll(UserTag.class).size());

    }

    /**
     * Three POSTs fill two services, music and books. The GET of music must list only music's
     * users, items, tags and triples.
     */
    public void testGetService() throws Exception {
        assertEquals("ok", this.tastyPost(PREFIX+"/service/music/user/ann/item/mastodon/tag/metal"));
        assertEquals("ok", this.tastyPost(PREFIX+"/service/music/user/bob/item/covenant/tag/industrial"));
        assertEquals("ok", this.tastyPost(PREFIX+"/service/books/user/cy/item/dune/tag/scifi"));

        JSONObject j = this.tastyGet(PREFIX+"/service/music");
        assertEquals(set("ann", "bob"), names(j.getJSONArray("users"), "user"));
        assertEquals(set("mastodon", "covenant"), names(j.getJSONArray("items"), "item"));
        assertEquals(set("metal", "industrial"), names(j.getJSONArray("tags"), "tag"));
        // Each entry is an array of three objects in user, item, tag order. The loop joins them as
        // "user/item/tag" strings so the check does not depend on reply order.
        JSONArray uits = j.getJSONArray("user_item_tags");
        assertEquals(2, uits.length());
        Set triples = new HashSet();
        for (int x = 0; x < uits.length(); x++) {
            JSONArray uit = uits.getJSONArray(x);
            triples.add(uit.getJSONObject(0).getString("user") + "/"
                + uit.getJSONObject(1).getString("item") + "/" + uit.getJSONObject(2).getString("tag"));
        }
        assertEquals(set("ann/mastodon/metal", "bob/covenant/industrial"), triples);

        // A GET of a service that does not exist answers nothing and creates no service.
        assertNull(this.tastyRequest("GET", PREFIX+"/service/none"));
        assertNull(this.tastyRequest("GET", PREFIX+"/service/none/user/ann"));
        assertNull(this.tastyRequest("GET", PREFIX+"/service/none/user/ann/tag/metal"));
        assertNull(this.tastyRequest("GET", PREFIX+"/service/none/user/ann/cloud"));
        // The GETs must not create the missing service as a side effect.
        assertEquals(0, dao.findByPropertyValue(Service.class, "name", "none").size());
    }

    /**
     * A tag used on two items counts 2; each item counts its own triples.
     */
    public void testCloud() throws Exception {
        // Two tag segments tag one item twice in one POST. Trace for ann: mastodon/metal,
        // mastodon/sludge and "in flames"/metal, so metal counts 2, sludge 1, mastodon 2 and "in
        // flames" 1; bob's triple is not counted.
        this.tastyPost(PREFIX+"/service/music/user/ann/item/mastodon/tag/metal/tag/sludge");
        this.tastyPost(PREFIX+"/service/music/user/ann/item/in flames/tag/metal");
        this.tastyPost(PREFIX+"/service/music/user/bob/item/mastodon/tag/metal");

        JSONObject j = this.tastyGet(PREFIX+"/service/music/user/ann/cloud");
        // Counts come back as strings, so they are compared with "2" and "1".
        Map tagCounts = counts(j.getJSONArray("tags"), "tag");
        assertEquals(2, tagCounts.size());
        assertEquals("2", tagCounts.get("metal"));
        assertEquals("1", tagCounts.get("sludge"));
        Map itemCounts = counts(j.getJSONArray("items"), "item");
        assertEquals(2, itemCounts.size());
        assertEquals("2", itemCounts.get("mastodon"));
        assertEquals("1", itemCounts.get("in flames"));
    }

    public void testPut() throws Exception {
        // PUT is accepted like POST, and the tag it adds is then readable through a GET of the
        // item.
        assertEquals("ok", this.tastyPut(PREFIX+"/service/music/user/ann/item/mastodon/tag/metal"));
        JSONObject j = this.tastyGet(PREFIX+"/service/music/user/ann/item/mastodon");
        assertEquals(set("metal"), names(j.getJSONArray("tags"), "tag"));
    }

    /**
     * Taking two tags off one item leaves the item and the tag used nowhere else orphaned, and
     * deletes them; the user, the tag still used on another item and the ties of that item stay.
     */
    public void testTagsDelete() throws Exception {
        // Trace: the setup makes three triples, ann/mastodon/metal, ann/mastodon/sludge and
        // ann/covenant/metal. Deleting two tags at once leaves only the covenant triple.
        this.tastyPost(PREFIX+"/service/music/user/ann/item/mastodon/tag/metal/tag/sludge");
        this.tastyPost(PREFIX+"/service/music/user/ann/item/covenant/tag/metal");

        assertEquals("ok", this.tastyDelete(PREFIX+"/service/music/user/ann/item/mastodon/tag/metal/tag/sludge"));

        assertEquals(1, dao.findAll(UserItemTag.class).size());
        assertEquals(0, dao.findByPropertyValue(Item.class, "name", "mastodon").size());
        assertEquals(0, dao.findByPropertyValue(Tag.class, "name", "sludge").size());
        User ann = (User) dao.findByPropertyValue(User.class, "name", "ann").get(0);
        Tag metal = (Tag) dao.findByPropertyValue(Tag.class, "name", "metal").get(0);
        Item covenant = (Item) dao.findByPropertyValue(Item.class, "name", "covenant").get(0);
        assertEquals(1, dao.findByThreePropertyValues(UserItemTag.class, "user", ann, "item", covenant, "tag", metal).size());
        // The remaining ties are ann-covenant, covenant-metal and ann-metal, one row each.
        assertEquals(1, dao.findAll(UserItem.class).size());
        assertEquals(1, dao.findAll(ItemTag.class).size());
        assertEquals(1, dao.findAll(UserTag.class).size());
    }

    public void testServiceDelete() throws Exception {
        // music holds two users and three triples. books holds its own "ann", which is a separate
        // row from music's ann.
        this.tastyPost(PREFIX+"/service/music/user/ann/item/mastodon/tag/metal");
        this.tastyPost(PREFIX+"/service/music/user/bob/item/covenant/tag/industrial/tag/metal");
        this.tastyPost(PREFIX+"/service/books/user/ann/item/dune/tag/scifi");

        assertEquals("ok", this.tastyDelete(PREFIX+"/service/music"));

        // The music GET still answers a JSON body, with empty users and user_item_tags arrays.
        JSONObject j = this.tastyGet(PREFIX+"/service/music");
        assertEquals(0, j.getJSONArray("users").length());
        assertEquals(0, j.getJSONArray("user_item_tags").length());
        // After the delete, only the books rows remain, one per table. This shows that music's
        // rows were removed and that ann in books was kept apart from ann in music.
        Class[] all = {User.class, Item.class, Tag.class, UserItemTag.class, UserItem.class, UserTag.class, ItemTag.class};
        for (int x = 0; x < all.length; x++) {
            // The class name is the failure message, so a failed check names the table.
            assertEquals(all[x].getName(), 1, dao.findAll(all[x]).size());
        }
        Service books = (Service) dao.findByPropertyValue(Service.class, "name", "books").get(0);
        assertEquals(1, dao.findByTwoPropertyValues(User.class, "service", books, "name", "ann").size());
    }

    /**
     * Requests that do not parse answer "invalid", and a GET naming two users "unsupported".
     */
    public void testBadRequests() throws Exception {
        // An item segment without a name fails to parse, and so does the unknown segment "book" in
        // the next line.
        assertEquals("invalid", this.tastyPost(PREFIX+"/service/music/user/ann/item"));
        assertEquals("invalid", this.tastyPost(PREFIX+"/service/music/book/dune"));
        // Neither invalid POST stored a user.
        assertEquals(0, dao.findAll(User.class).size());
        assertEquals("unsupported", this.tastyRequest("GET", PREFIX+"/service/music/user/ann/user/bob"));

        // Changes the prefix on this test's bean only; setUp builds a new context for the next
        // test.
        tastyBean.setUrlPrefix("/jtasty/");
        assertEquals("invalid", this.tastyPost(PREFIX+"/service/music/user/ann/item/mastodon/tag/metal"));
        // With the prefix set, only the URI that starts with it is accepted and stores one triple.
        assertEquals("ok", this.tastyPost(PREFIX+"/jtasty/service/music/user/ann/item/mastodon/tag/metal"));
        assertEquals(1, dao.findAll(UserItemTag.class).size());
    }

    /**
     * Builds a raw set from the given strings; duplicates collapse.
     */
    private Set set(String... names) {
        return new HashSet(Arrays.asList(names));
    }

    // The names of a JSON array of {key: name} objects.
    private Set names(JSONArray array, String key) throws Exception {
        // Only the keys of counts are used, so a name that appears twice is listed once.
        return counts(array, key).keySet();
    }

    // Name to count, from a JSON array of {key: name, "count": n} objects.
    private Map counts(JSONArray array, String key) throws Exception {
        // Each entry maps the name under key to its "count" value as a string, empty when the
        // object has no count. A name that appears twice keeps the later count.
        Map results = new HashMap();
        for (int x = 0; x < array.length(); x++) {
            JSONObject o = array.getJSONObject(x);
            results.put(o.getString(key), o.optString("count"));
        }
        return results;
    }

    public void tearDown() throws Exception {
        ((FileSystemXmlApplicationContext) ac).close();
    }

    /**
     * Parses the reply as JSON. Tests that expect a null answer call tastyRequest directly
     * instead.
     */
    public JSONObject tastyGet(String uri) throws Exception {
        return new JSONObject(this.tastyRequest("GET",uri));
    }

    public String tastyPut(String uri) throws Exception {
        return this.tastyRequest("PUT",uri);
    }

    public String tastyDelete(String uri) throws Exception {
        return this.tastyRequest("DELETE",uri);
    }

    public String tastyPost(String uri) throws Exception {
        return this.tastyRequest("POST",uri);
    }

    /**
     * Each call uses a new session, so no session state is carried between requests. The
     * controller bean is looked up anew, the response argument is null, and the answer is the
     * "results" entry of the model.
     */
    public String tastyRequest(String method, String uri) throws Exception {
        MockHttpSession session = new MockHttpSession();
        MockHttpServletRequest mockRequest = newMockRequest(session,method, uri);
        RestController restController = (RestController) ac.getBean("RestController");
        ModelAndView mav = restController.handleRequest(mockRequest, null);
        // A null ModelAndView gives null here; testGetService expects this for a service that does
        // not exist.
        if (mav != null) {
            Map model = mav.getModel();
            return (String) model.get("results");
        }
        return null;
    }

    private MockHttpServletRequest newMockRequest(HttpSession session, String method,
            String requestURI) {
        // The URI is set as the request URI, which the controller parses into service, user, item
        // and tag segments.
        MockHttpServletRequest mockRequest = new MockHttpServletRequest(
                method, requestURI);
        mockRequest.setSession(session);
        return mockRequest;
    }
}
