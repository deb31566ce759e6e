package com.selmevia.orion.editor.controllers;

import com.selmevia.orion.editor.domain.service.Editor;

import org.springframework.web.servlet.mvc.SimpleFormController;

/**
 * Base of the editor's form controllers: the editor service and a request helper bound to it.
 */
public class CollectionAwareSimpleFormController extends SimpleFormController
{
    protected Editor inscribe = null;
    protected ControllerHelper controllerHelper = new ControllerHelper(null);

    public Editor getInscribe()
    {
        return inscribe;
    }

    public void setInscribe(Editor inscribe)
    {
        this.inscribe = inscribe;
        this.controllerHelper = new ControllerHelper(inscribe);
    }
}
