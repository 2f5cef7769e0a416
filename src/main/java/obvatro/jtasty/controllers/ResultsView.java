package obvatro.jtasty.controllers;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.View;

/**
 * Writes the "results" string of the model as the response body, in UTF-8. A null result gives
 * an empty body.
 */
public class ResultsView implements View {

    public String getContentType() {
        return "text/plain;charset=UTF-8";
    }

    public void render(Map model, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Set before getWriter is called, because the writer takes its character encoding then;
        // set later, the UTF-8 charset would not apply to the body.
        response.setContentType(getContentType());
        String results = (String) model.get("results");
        if (results != null) {
            response.getWriter().write(results);
        }
    }
}
