package com.selmevia.insight.web.controller;

import org.springframework.web.servlet.view.RedirectView;

/**
 * Redirect after a change (e.g. a delete): answers 303 See Other, so the browser fetches the
 * target with GET, and puts no model attribute in the target url.
 */
public class NewRedirectView extends RedirectView {

    public NewRedirectView(String url) {
        super(url);
        setHttp10Compatible(false);
        setExposeModelAttributes(false);
    }
}
