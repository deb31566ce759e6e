/*
 * Writes a newly generated record id for the request's collection straight to the response body.
 * It returns null so that no view is rendered.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.orion.editor.domain.Template;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;

public class IdController extends CollectionAwareMultiActionController {

    private static final Logger log = Logger.getLogger(IdController.class);

    @Override
    protected ModelAndView handleRequestInternal(final HttpServletRequest request, HttpServletResponse response) throws Exception {

        response.getWriter().print(inscribe.getRepository().generateId(controllerHelper.getCollectionId(request), Template.entityType.Record));

        return null;
    }

}
