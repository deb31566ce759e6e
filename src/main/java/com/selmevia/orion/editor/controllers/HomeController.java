/*
 * Handles requests to the root path by redirecting to /e/media/get. Before redirecting, it reads
 * the request's collection id and the cached collection list into a local model, but it always
 * returns the redirect rather than that model.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.Collection;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/")
public class HomeController extends CollectionAwareMultiActionController {
    String view = "home";
    private static final Logger log = Logger.getLogger(HomeController.class);

    @Override
    protected ModelAndView handleRequestInternal(final HttpServletRequest request, HttpServletResponse response) throws Exception {

        ModelAndView mv = new ModelAndView(getView());

        controllerHelper.getAbsolutePath(request);
        String lunaCollectionId = controllerHelper.getCollectionIdString(request);
        List<Collection> collectionList = inscribe.getCollectionCache();
        mv.addObject(ControllerHelper.params.LUNA_COLLECTION_ID.toString(), lunaCollectionId);
        mv.addObject(ControllerHelper.params.COLLECTIONS.toString(), collectionList);

        return new ModelAndView("redirect:/e/media/get");
    }
}
