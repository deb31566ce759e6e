package com.selmevia.insight.web.servlet.view;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.view.AbstractView;

/**
 * Writes an XML string taken from the model key "object" as given. Without one it writes nothing,
 * leaving what the controller wrote to the response.
 */
public class SimpleXmlView extends AbstractView {

    public SimpleXmlView() {
        setContentType("application/xml;charset=UTF-8");
    }

    @Override
    protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Object obj = model.get(SimpleJsonView.OBJECT_TO_CONVERT);
        if (obj != null) {
            response.setContentType(getContentType());
            response.setHeader("Access-Control-Allow-Origin", "*");
            PrintWriter writer = response.getWriter();
            writer.write(obj.toString());
            writer.flush();
        }
    }
}
