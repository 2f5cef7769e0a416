package obvatro.jtasty.controllers;

import obvatro.jtasty.TastyBean;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;
import org.springframework.web.util.UriUtils;

/**
 * Hands each request to the TastyBean method of its HTTP method, with the path as typed (its
 * percent-escapes decoded), and puts the answer in the model as "results" for the "results" view.
 */
public class RestController implements Controller {

    /**
     * Set through setTastyBean; it must be set before the first request, since every supported
     * method calls it.
     */
    private TastyBean tastyBean;

    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        String method = request.getMethod();
        // Decoding uses UTF-8, so "/item/in%20flames" reaches the bean as "/item/in flames", and
        // escaped UTF-8 names such as Chinese text come through whole.
        String uri = UriUtils.decode(request.getRequestURI(), StandardCharsets.UTF_8);
        String results = null;
        // Method names compare case-sensitively; any other method, such as HEAD, leaves results
        // null and the model holds null.
        if (method.equals("GET")) {
            results = tastyBean.tastyGet(uri);
        }
        else if (method.equals("POST")) {
            results = tastyBean.tastyPost(uri);
        }
        else if (method.equals("PUT")) {
            results = tastyBean.tastyPut(uri);
        }
        else if (method.equals("DELETE")) {
            results = tastyBean.tastyDelete(uri);
        }
        return new ModelAndView("results", "results", results);
    }

    public void setTastyBean(TastyBean tastyBean) {
        this.tastyBean = tastyBean;
    }
}
