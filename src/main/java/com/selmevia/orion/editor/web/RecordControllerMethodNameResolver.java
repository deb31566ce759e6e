/*
 * Picks a multi-action controller's handler method name by searching the full request URL for
 * fixed "record/..." fragments. The fragments are checked in order and the first match wins. An
 * unmatched request uses the last segment of the URI with its extension stripped.
 */
package com.selmevia.orion.editor.web;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.mvc.multiaction.MethodNameResolver;
import org.springframework.web.servlet.mvc.multiaction.NoSuchRequestHandlingMethodException;
import org.springframework.util.StringUtils;

public class RecordControllerMethodNameResolver implements MethodNameResolver {

    public String getHandlerMethodName(HttpServletRequest request) throws NoSuchRequestHandlingMethodException {
        String url = request.getRequestURL().toString();
        String uri = request.getRequestURI();
        // A full URL begins with its scheme, so any real match sits at an index greater than 0.
        if (url.indexOf("record/get/") > 0) {
            return "handleGet";
        } else if (url.indexOf("record/batch") > 0) {
            return "getBatch";
        } else if (url.indexOf("record/save/") > 0) {
            return "save";
        }else if (url.indexOf("record/copy/") > 0) {
            return "copy";
        } else if (url.indexOf("record/uploadMedia/") > 0) {
            return "uploadMedia";
        } else if (url.indexOf("record/delete/") > 0) {
            return "delete";
        } else if (url.indexOf("record/distribution") > 0) {
            return "distribution";
        } else {
            // For example, the URI /app/record/list.json resolves to "list".
            return StringUtils.stripFilenameExtension(StringUtils.getFilename(uri));
        }

    }
}
