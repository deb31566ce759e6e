/*
 * A Spring view that writes a string held in the model straight to the servlet response, choosing
 * a JSON or JSON-LD content type by parsing the string first. renderMergedOutputModel gets the
 * value through fetchObject, parses it with org.json to pick the type, then writes the raw string
 * and flushes. renderJson is a separate path that serializes any object with Jackson and returns
 * null.
 */
package com.selmevia.insight.web.servlet.view;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.server.ServletServerHttpResponse;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.AbstractView;

public class SimpleJsonView extends AbstractView {

    public static final String OBJECT_TO_CONVERT = "object";
    public static final String APPLICATION_LD_JSON = "application/ld+json";

    public static final MediaType jsonLdType = new MediaType("application", "ld+json");


    public ModelAndView renderJson(Object model, HttpServletRequest request, HttpServletResponse response) {

        // A fresh converter per call, limited to plain text and JSON so canWrite rejects any other
        // media type.
        MappingJackson2HttpMessageConverter jsonConverter = new MappingJackson2HttpMessageConverter();
        List<MediaType> supportedMediaTypes = new ArrayList<MediaType>();
        supportedMediaTypes.add(MediaType.TEXT_PLAIN);
        supportedMediaTypes.add(MediaType.APPLICATION_JSON);
        jsonConverter.setSupportedMediaTypes(supportedMediaTypes);

        // answer with plain text unless the client accepts json
        MediaType jsonMimeType = MediaType.APPLICATION_JSON;
        String headers = request.getHeader("Accept");
        // StringUtils.contains is false for a null header, so a request without Accept gets
        // text/plain.
        if (!StringUtils.contains(headers, "application/json")) {
            jsonMimeType = MediaType.TEXT_PLAIN;
        }

        try {
            // When canWrite is false nothing is written and the response body stays empty.
            if (jsonConverter.canWrite(model.getClass(), jsonMimeType)) {
                jsonConverter.write(model, jsonMimeType, new ServletServerHttpResponse(response));
            }
        } catch (HttpMessageNotWritableException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }


    @Override
    @SuppressWarnings("rawtypes")
    protected void renderMergedOutputModel(Map model, HttpServletRequest request, HttpServletResponse response) throws Exception {

        Object obj = fetchObject(model, request, response);
        // The encoding has to be set before getWriter, or the servlet container ignores it.
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Access-Control-Allow-Origin", "*");
        PrintWriter writer = response.getWriter();
        try {
            //see if we can parse the object.  if we can, we need to check for Linked Data if a JSONObject
            Object json = new JSONTokener((String)obj).nextValue();
            if (json instanceof JSONObject) {
                JSONObject jsonObj = (JSONObject) json;

                // For example {"@id":"a","n":1} gets application/ld+json while {"n":1} gets
                // application/json; arrays and scalars set no type.
                if (jsonObj!=null && jsonObj.has("@id")) {
                    response.setContentType(jsonLdType.toString());
                } else {
                    response.setContentType(MediaType.APPLICATION_JSON.toString());
                }
            } else if (json instanceof JSONArray) {

            }
        } catch (Exception e) {
            this.logger.error("Could not parse json", e);
        }

        try {
            response.setHeader("Access-Control-Allow-Origin","*");
            try {
                writer.write((String) obj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            // Flushing in finally pushes buffered output to the client even when the write fails.
            writer.flush();
        }
    }

    protected Object fetchObject(Map model, HttpServletRequest request, HttpServletResponse response) {
        // Subclasses can override this to take the value from elsewhere than the "object" key.
        return model.get(SimpleJsonView.OBJECT_TO_CONVERT);
    }

}
