/*
 * Turns a REST URL path into a request description. The constructor strips a configured prefix,
 * splits the rest on "/", and reads key/value pairs into a service name and sets of user, item and
 * tag values. Problems found while parsing are collected in errors rather than thrown. getType
 * then classifies the request from the HTTP method and what was parsed, and caches the result.
 */
package obvatro.jtasty;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TastyRestRequest {

    protected final Log logger = LogFactory.getLog(getClass());
    
    private String service=null;
    private String method=null;
    private String type=null;
    private boolean cloud=true;
    private Set errors;
    
    private Set users;
    private Set items;
    private Set tags;
    
    /**
     * Exceptions thrown inside the parse, such as from a null url, are caught and logged only.
     * They add nothing to errors, so the request is classified from whatever was parsed before the
     * failure.
     */
    TastyRestRequest(String method, String url,String prefix){
        this.errors=new HashSet();
        this.users=new HashSet();
        this.items=new HashSet();
        this.tags=new HashSet();
        this.method=method;
        try{
            logger.debug("URL passed: "+url);
            String preparedUrl=removePrefix(url,prefix);
            // removePrefix has already recorded an error, so parsing stops here.
            if (preparedUrl==null) return;
            String key=null;
            String value=null;
            
            String[] result=preparedUrl.split("/");
            logger.debug("Total chunks: "+result.length);
            //determines whether we have the cloud keyword as the last piece of
            //url
            this.cloud=(result[result.length-1]).equals("cloud");
            
            // A trailing "cloud" makes an odd count acceptable. For example, "user/bob/cloud"
            // splits into three chunks; the loop reads user=bob and stops, since x=2 has no
            // partner.
            if (((result.length % 2) == 1) && (cloud==false)){
                logger.debug("Odd number of tokens. Not a valid Rest URL.");
                this.errors.add("Odd number of tokens. Not a valid Rest URL.");
                return;
            }
            
            // Stepping by two reads chunks as key/value pairs and drops an unpaired last chunk.
            for (int x=0;(x+1)<result.length;x+=2){
                
                key=result[x];
                // A "cloud" key skips its whole pair, so the chunk after it is never read as a
                // key.
                if (key.equals("cloud")) {
                    continue;
                }
                value=result[x+1];
                if (key.equals("service")){
                    this.service=value;
                }
                else if (key.equals("user")){
                    users.add(value);
                } else if (key.equals("item")){
                    items.add(value);
                } else if (key.equals("tag")){
                    tags.add(value);
                } else {
                    logger.debug("Key not recognized: "+key);
                    this.errors.add("Key not recognized: "+key);
                    // Stops at the first unknown key. Values read before it stay in the sets.
                    return;
                }
            }
            
            return;
        } catch (Exception e){
            logger.debug(e.toString());
            StackTraceElement[] el= e.getStackTrace();
            for (int i=0; i < el.length; i++){
                logger.debug(el[i].toString());
            }
            return;
        }
        
    }
    
    
    /**
     * Classified on first call only. Later calls return the cached type even if the sets have
     * changed.
     */
    public String getType(){
        if (type==null){
            determineType();
        }
        return type;
        
    }
    /**
     * Branch order matters, because the first match wins. Errors take precedence over everything
     * else, and several values of one kind on a GET are rejected before the dimension checks. A
     * GET that ends in "cloud" and names one user is a cloud before the dimension checks, and a
     * POST that names only a service is a service_post before any other POST.
     */
    private void determineType(){
        
        if (errors.size() > 0){
            type="invalid";
        } else if (((users.size() > 1) || (items.size() > 1) || (tags.size() > 1)) && (method.equals("GET"))){
            
            type="unsupported";
        } else if ((service!=null) && (dimensionCount()==0) && method.equals("POST")) {
            type="service_post";
        } else if ((service!=null) && method.equals("POST")) {
            type="three_d_post";
        } else if (this.cloud && users.size()==1 && method.equals("GET")) {
            logger.debug("Returning Cloud");
            type="cloud";
        } else if ((dimensionCount()==0) && method.equals("GET")) {
            type="zero_d_get";
        } else if ((dimensionCount()==1) && method.equals("GET")) {
            type="one_d_get";
        } else if ((dimensionCount()==2) && method.equals("GET")) {
            type="two_d_get";
        } else if ((service!=null) && (dimensionCount()==0) && method.equals("DELETE")) {
            type="service_delete";
        } else if ((this.dimensionCount()==3) && method.equals("DELETE") && users.size()==1 && items.size()==1 && tags.size()==1 ) {
            type="three_d_delete";
        } else if ((this.dimensionCount()==3) && method.equals("DELETE") && users.size()==1 && items.size()==1 && tags.size()>1){
            type="tags_delete";
        } 
        // Any method or shape no branch matches, such as a PUT, ends up as unsupported.
        if (type==null)
            type="unsupported";
        
    }
    
    /**
     * Without a prefix, one leading slash is removed. With a prefix, only the prefix itself is
     * removed, so prefix "/api" on "/api/user/bob" leaves "/user/bob". That splits into "", "user"
     * and "bob", and the count of three is rejected as odd.
     */
    private String removePrefix(String url, String prefix) {
        if ((prefix==null) || (prefix.equals(""))){
            logger.debug("No prefix.");
            if (url.startsWith("/")){
                url= url.substring(1);
            }
            return url;
        }
        logger.debug("Prefix is "+prefix);
        if (!url.startsWith(prefix)){
            this.errors.add("A prefix was specified in the configuration file,"+
            " but it was not found in the URL.");
            return null;
        }
        return url.substring(prefix.length());
        
    }
    
    /**
     * Counts kinds, not values. For example, two tags and one user give 2.
     */
    public int dimensionCount(){
        int i=0;
        if (this.users.size()>=1)
            i++;
        if (this.items.size()>=1)
            i++;
        if (this.tags.size()>=1)
            i++;
        return i;
    }
    
    /**
     * Takes the plural names "users", "items" or "tags". Any other name throws a RuntimeException.
     */
    public Set getCollection(String what){
        if (what.equals("users"))
            return this.users;
        else if (what.equals("items"))
            return this.items;
        else if (what.equals("tags"))
            return this.tags;
        else
        throw new RuntimeException("Collection "+what+"not found in getCollection.");
    }
    
    public Set getErrors(){
        return this.errors;
    }
    
    public Set getUsers(){
        return this.users;
    }
    
    public Set getItems(){
        return this.items;
    }
    
    public Set getTags(){
        return this.tags;
    }
    
    public String getService(){
        return this.service;
    }
    
    public String getMethod(){
        return this.method;
    }
}
