/*
 * Serializes a BaseXMLDoc from the model in the format named by the model's extension entry,
 * optionally wrapped in a caller-named function call. Output happens only when the collection id
 * is in the model. POST and DELETE requests get the content type and headers but an empty body;
 * other methods write the record entry, falling back to the media entry.
 */
package com.selmevia.orion.editor.views;

import com.selmevia.orion.editor.controllers.ControllerHelper;
import com.selmevia.orion.editor.support.BaseXMLDoc;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.view.AbstractView;

public class RESTView extends AbstractView {

    private final static Logger logger = Logger.getLogger(RESTView.class);

    @Override
    protected void renderMergedOutputModel(Map model, HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setCharacterEncoding("UTF-8");
        OutputStream outputStream = response.getOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(outputStream, "UTF-8");

        //nothing is written without a collection id
        if (model.containsKey(ControllerHelper.params.LUNA_COLLECTION_ID.toString())) {
            String typeName = (String) model.get(ControllerHelper.params.EXT.toString());
            // valueOf needs an exact, case-sensitive constant name: an unknown extension throws
            // IllegalArgumentException and a null one throws NullPointerException.
            BaseXMLDoc.types type = BaseXMLDoc.types.valueOf(typeName);
            // The content type header is the constant's toString text.
            response.setContentType(type.toString());
            logger.debug(type.toString());
            if (type == BaseXMLDoc.types.csv) {
                // CSV is sent as a download named after the collection id; for example, id 42
                // gives template-42.csv.
                response.setHeader("Content-Disposition", "attachment;filename=template-" + model.get(ControllerHelper.params.LUNA_COLLECTION_ID.toString()) + ".csv");
            }
            //no body is written for post or delete
            if (request.getMethod().equalsIgnoreCase("post") || request.getMethod().equalsIgnoreCase("delete")) {

                //do nothing

            } else { //no post, handle as get, return the requested object

                BaseXMLDoc record = (BaseXMLDoc) model.get(ControllerHelper.params.RECORD.toString());
                // A model with no record entry is served the media entry instead.
                if (record == null) { //attempt to get media object
                    record = (BaseXMLDoc) model.get(ControllerHelper.params.MEDIA.toString());
                }

                //write out function wrapper if needed
                if (model.containsKey(ControllerHelper.params.CALLBACK.toString())) {
                    writer.write((String) model.get(ControllerHelper.params.CALLBACK.toString()) + "(");
                }

                //do data
                writer.write(record.toString(type));
                if (model.containsKey(ControllerHelper.params.CALLBACK.toString())) {
                    writer.write(");");
                }

            }

            // Closing flushes the encoded text into the response; for POST or DELETE nothing was
            // written, so this just ends the body.
            writer.close();


        }

    }


}
