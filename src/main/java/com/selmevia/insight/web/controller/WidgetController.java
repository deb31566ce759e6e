/*
 * Maps widget URLs to view names. Page contexts containing "/detail/" get the widget detail view,
 * and every other /widget/ path gets the creator view. The preview URL always gets the preview
 * view.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.web.ParameterManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class WidgetController extends BaseController {

    /**
     * These are the default view names; only the creator view can be replaced, through its setter.
     */
    String widgetCreatorView = "widgetCreatorView";
    
    String widgetDetailView = "widgetDetailView";
    
    String widgetPreviewView = "widgetPreviewView";

    @RequestMapping(value = "/widget/**")
    public ModelAndView handleWidgetCreator(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	String pageContext = ParameterManager.getPageContext(request);
    	if (pageContext.contains("/detail/")) {
        	return new ModelAndView(widgetDetailView);
      
        }else {
        	return new ModelAndView(widgetCreatorView);
      
        }
    }
    
    @RequestMapping(value = "/webwidget/preview")
    public ModelAndView handleWebWidgetPreview(HttpServletRequest request, HttpServletResponse response) throws Exception {
        return new ModelAndView(widgetPreviewView);
    }
 

	public void setWidgetCreatorView(String widgetCreatorView) {
		this.widgetCreatorView = widgetCreatorView;
	}


    

}
