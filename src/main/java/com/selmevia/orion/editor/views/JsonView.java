/*
 * A Spring view that writes the toString of the model entry named object to the response as UTF-8
 * text with a JavaScript content type. Subclasses can override fetchObject to pick another value.
 */
package com.selmevia.orion.editor.views;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.view.AbstractView;

public class JsonView extends AbstractView {

    public static final String CONSTRCUT_WITH_RECURSION = "recurse";
    public static final String OBJECT_TO_CONVERT = "object";

    public JsonView() {
        setContentType("text/javascript; charset=UTF-8");
    }

    @SuppressWarnings(value = {"unchecked"})
    @Override
    protected void renderMergedOutputModel(Map model, HttpServletRequest request, HttpServletResponse response) throws Exception {

        Object obj = fetchObject(model, request, response);

        // The content type and UTF-8 encoding are set before the stream is opened. Closing the
        // writer in finally also closes the response stream.
        response.setContentType(getContentType());
        response.setCharacterEncoding("UTF-8");
        OutputStream outputStream = response.getOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(outputStream, "UTF-8");
        try {
            writer.write(obj.toString());
        } finally {
            writer.close();
        }
    }

    protected int getMaximumRecursion(Map model, HttpServletRequest request, HttpServletResponse response) {

        // Boolean.TRUE gives 0, an Integer gives its own value, and anything else, false or
        // absent, gives -1.
        int maxRecursion = -1;

        Object recurse = model.get(CONSTRCUT_WITH_RECURSION);
        if (recurse instanceof Boolean) {
            if (recurse == Boolean.TRUE) {
                maxRecursion = 0;
            }
        } else if (recurse instanceof Integer) {
            maxRecursion = ((Integer) recurse).intValue();
        }

        return maxRecursion;
    }

    protected Object fetchObject(Map model, HttpServletRequest request, HttpServletResponse response) {
        return model.get(OBJECT_TO_CONVERT);
    }
}
