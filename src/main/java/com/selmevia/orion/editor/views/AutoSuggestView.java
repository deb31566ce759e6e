/*
 * Renders a JSON object from the model as a JavaScript response, optionally wrapped in a call to a
 * function named by the caller. A body is written only when the model holds the collection-id key
 * and a non-null record; otherwise the response body stays empty.
 */
package com.selmevia.orion.editor.views;

import com.selmevia.orion.editor.controllers.ControllerHelper;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.view.AbstractView;

public class AutoSuggestView extends AbstractView {

    private final static Logger logger = Logger.getLogger(AutoSuggestView.class);

    @SuppressWarnings("unchecked")
    @Override
    protected void renderMergedOutputModel(Map model, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Both the response and the writer use UTF-8, so the declared charset matches the encoded
        // bytes.
        response.setCharacterEncoding("UTF-8");
        OutputStream outputStream = response.getOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(outputStream, "UTF-8");

        //nothing is written without a collection id
        if (model.containsKey(ControllerHelper.params.LUNA_COLLECTION_ID.toString())) {
            String type = (String) model.get(ControllerHelper.params.EXT.toString());
            response.setContentType("text/javascript");
            // The record entry must be a JSONObject; any other type throws ClassCastException
            // here.
            JSONObject json = (JSONObject) model.get(ControllerHelper.params.RECORD.toString());

            if (json != null) {

                //write out function wrapper if needed
                if (model.containsKey(ControllerHelper.params.CALLBACK.toString())) {
                    // With callback "cb", the output is cb( followed by the JSON and then );,
                    // giving a call such as cb({"a": 1});.
                    writer.write((String) model.get(ControllerHelper.params.CALLBACK.toString()) + "(");
                }

                //do data
                writer.write(json.toString(1));
                if (model.containsKey(ControllerHelper.params.CALLBACK.toString())) {
                    writer.write(");");
                }
                // Closing flushes the writer's buffered characters into the response stream;
                // without it the encoded text may not reach the client.
                writer.close();
            }
        }
    }

}
