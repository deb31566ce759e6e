package com.selmevia.orion.editor.controllers;

import com.selmevia.orion.editor.domain.service.Editor;

import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * Base of the editor's multi-action controllers: the editor service, a request helper bound to
 * it, and the view the controller shows.
 */
public class CollectionAwareMultiActionController extends MultiActionController
{
    protected Editor inscribe = null;
    protected ControllerHelper controllerHelper = new ControllerHelper(null);
    private String view = null;

    public Editor getInscribe()
    {
        return inscribe;
    }

    public void setInscribe(Editor inscribe)
    {
        this.inscribe = inscribe;
        this.controllerHelper = new ControllerHelper(inscribe);
    }

    public String getView()
    {
        return view;
    }

    public void setView(String view)
    {
        this.view = view;
    }
}
