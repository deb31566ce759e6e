package com.selmevia.insight.web.servlet.view;

import com.selmevia.insight.core.dao.exceptions.IIIFException;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.view.AbstractView;

/**
 * Answers an IIIF request that failed: writes the error the controller left in the "IIIFError"
 * request attribute as plain text. The controller has set the status already.
 */
public class IIIFErrorView extends AbstractView {

    public IIIFErrorView() {
        setContentType("text/plain;charset=UTF-8");
    }

    @Override
    protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Object error = request.getAttribute(IIIFException.IIIF_ERROR);
        if (error instanceof Throwable) {
            error = ((Throwable) error).getMessage();
        }
        response.setContentType(getContentType());
        response.setHeader("Access-Control-Allow-Origin", "*");
        PrintWriter writer = response.getWriter();
        writer.write(error == null ? IIIFException.IIIF_ERROR_UNKNOWN : error.toString());
        writer.flush();
    }
}
