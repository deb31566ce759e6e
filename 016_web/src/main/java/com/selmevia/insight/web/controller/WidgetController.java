/*
 * Chooses view names for widget pages. handleWidgetCreator returns the detail view when the page
 * context contains "/detail/", otherwise the creator view, and handleWebWidgetPreview always
 * returns the preview view. Only the creator view name can be replaced through a setter; the other
 * two keep their defaults.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.web.ParameterManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

public class WidgetController extends BaseController  {



	String widgetCreatorView = "widgetCreatorView";
	String widgetDetailView = "widgetDetailView";
	String widgetPreviewView = "widgetPreviewView";

	
	public ModelAndView handleWidgetCreator(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String pageContext = ParameterManager.getPageContext(request);
		if (pageContext.contains("/detail/")) {
			return new ModelAndView(widgetDetailView);
		}

		return new ModelAndView(widgetCreatorView);
	}
	
	public ModelAndView handleWebWidgetPreview(HttpServletRequest request, HttpServletResponse response) throws Exception {
		return new ModelAndView(widgetPreviewView);
	}
	
	

	public void setWidgetCreatorView(String widgetCreatorView){ this.widgetCreatorView = widgetCreatorView; } 
}
