package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.servlet.view.CompressedFolderView;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * This controller provides the ability to serve up files for public sharing
 *
 */
@Controller
public class ContentDistributionController extends BaseController {
	
	@Autowired
	private InsightFacade insight;
	@Autowired
	private CompressedFolderView requestPublicContentView;
	
	
	/**
	 * Look up the path to the public content identified by the http parameters
	 * and return a view that sends that content without deleting the source.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws ServletException
	 */
	@RequestMapping("/share/public")
	public ModelAndView handleSharePublicContent(HttpServletRequest request, HttpServletResponse response)
			throws ServletException {
		ModelAndView mv = new ModelAndView(requestPublicContentView);
		String institutionId = request.getParameter("dcid");
		String guid = request.getParameter("dcpw");
		String sourceAddress = request.getRemoteAddr();
		
		// The lookup receives the caller's address along with the dcid and dcpw values, and either
		// value is null when its parameter is absent.
		String pathToZip = insight.getPathToPublicContent(institutionId, guid, sourceAddress);
		// The shared file is left in place after sending, so the same link can be served again.
		mv.addObject("DELETE_SOURCE_AFTER_SENDING", Boolean.FALSE);
		mv.addObject("folder", pathToZip);
		return mv;
	}
}
