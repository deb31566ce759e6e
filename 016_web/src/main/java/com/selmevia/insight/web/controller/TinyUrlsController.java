/*
 * Resolves short tokens to stored URLs and redirects to them, and creates or deletes those token
 * mappings through the InsightFacade passed to setInsight, which must be set before any handler
 * runs. handleTinyUrl looks the token up, rebuilds the target from a startUrl parameter when the
 * stored URL carries one, and may then rewrite it for the configured site preference.
 * handleAddTinyUrl validates and stores a URL and returns its token, and handleRemoveTinyUrl
 * deletes a token's mapping. The sitePreference and lunaversalPath fields come from setters, but
 * handleTinyUrl also fills lunaversalPath when it is null and keeps it for every later request on
 * this instance.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.domain.ActionResponse;
import com.selmevia.insight.core.domain.SimpleActionResponse;
import com.selmevia.insight.core.domain.TinyUrl;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.validator.routines.UrlValidator;
import org.springframework.context.MessageSource;
import org.springframework.dao.DataAccessException;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.RequestContextUtils;

public class TinyUrlsController extends BaseController {

	protected final Log logger = LogFactory.getLog(getClass());
	
	/**
	 * 
	 * LUNA lite site preference constants
	 */
	public static final int LUNA_LITE_SITE_PREFRENCE_FULL 	 = 0;
	public static final int LUNA_LITE_SITE_PREFRENCE_MOBILE  = 1;
	public static final int LUNA_LITE_SITE_PREFRENCE_MIXED 	 = 2;

	
	/**
	 * A valid LUNA insight facade instance
	 */
	private InsightFacade insight;



	/**
	 * Redirection prefix
	 */
	private String REDIRECT = "redirect:";
	
	/**
	 * 
	 * Site preference flag (0=luna, 1=lite, 2=mixed)
	 */
	private String sitePreference;
	private String lunaversalPath;

	
	

	public void setInsight(InsightFacade facade){
		this.insight = facade;
	}

	public ModelAndView handleTinyUrl(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, DataAccessException, SQLException {
	
		TinyUrl tinyUrl = getTinyUrl(request);

		// unknown token or no target: fall back to the servlet path
		if (tinyUrl == null || tinyUrl.getMappedUrl() == null) {
			return new ModelAndView(REDIRECT + request.getServletPath());
		}

		String mappedUrl = tinyUrl.getMappedUrl();
		
		// Parsed on each request: blank or unparsable text such as "mobile" or " 1" with a leading
		// space leaves the value at LUNA_LITE_SITE_PREFRENCE_FULL (0), while "2" gives 2.
		int sitePref = LUNA_LITE_SITE_PREFRENCE_FULL;
		try {
			if (StringUtils.isNotBlank(sitePreference))  sitePref = Integer.valueOf(sitePreference);
		} catch (NumberFormatException e) {}
		
		if(isLunaLiteUrl(mappedUrl)) {
			
			// Only the first lite URL handled while this field is null fills it, with that URL's
			// path (for /a/b?startUrl=... that is /a/b). Later requests reuse the path, and a
			// malformed URI leaves the field null.
			if(lunaversalPath == null) {
				try {
					URI uri;
					uri = new URI(mappedUrl);
					lunaversalPath = uri.getPath();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
			
			String startUrl = UrlUtils.getParameter( mappedUrl, ParameterManager.ParamNames.startUrl.toString());
			
			try {
				// The startUrl value sits percent-encoded inside the stored URL, so it is decoded
				// once before toLunaUrl receives it with the request.
				startUrl = URLDecoder.decode(startUrl, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				
			}
			
			mappedUrl = InsightWebUtils.toLunaUrl(request,startUrl);
			
			// redirects to another web mode URL if necessary
			mappedUrl = InsightWebUtils.getUrlBySitePreference(request, mappedUrl, lunaversalPath, sitePref);
			
		} else {
			
			// A non-lite target is rewritten only when a lunaversalPath is already known and the
			// messageSource bean from the request's web application context marks the page as
			// compatible. Otherwise the stored URL is used unchanged.
			WebApplicationContext wac = RequestContextUtils.getWebApplicationContext(request);
			MessageSource ms = (MessageSource) wac.getBean("messageSource");
			
			// redirects to mobile mode?
			if(lunaversalPath != null && InsightWebUtils.isLunaLiteCompatiblePage(mappedUrl, ms)) {
				mappedUrl = InsightWebUtils.getUrlBySitePreference(request, mappedUrl, lunaversalPath, sitePref);
			}
		}
		
		return new ModelAndView(REDIRECT + mappedUrl);
	}
	
	
	public ModelAndView handleAddTinyUrl(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, DataAccessException, SQLException {
	
		ModelAndView mv = new ModelAndView("fetchedContentView");

		String token=addTinyUrl(request);;
		// The status is SUCCESS in every case. A rejected or absent URL shows only as an empty
		// token string in the view object.
		SimpleActionResponse theResponse = new SimpleActionResponse(token, ActionResponse.Status.SUCCESS );
		mv.addObject("object", theResponse);


		return mv;
	}
	
	public ModelAndView handleRemoveTinyUrl(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, DataAccessException, SQLException {
	
		ModelAndView mv = new ModelAndView("fetchedContentView");

		removeTinyUrl(request);


		return mv;
	}


	private TinyUrl getTinyUrl(HttpServletRequest request)  throws AuthenticationFailureException {
		String token = ParameterManager.getToken(request);

		TinyUrl tinyUrl = insight.getTinyUrl(token);
		
		return tinyUrl;
	}
	
	private String addTinyUrl(HttpServletRequest request)  throws AuthenticationFailureException {
		String mappedUrl = ParameterManager.getMappedUrl(request);
		String token = "";
		if (mappedUrl != null) {
			String[] schemes = {"http","https"};
			UrlValidator urlValidator = new UrlValidator(schemes);
			boolean isValid = false;

			logger.debug("Generating tiny url before corrections: " + mappedUrl);
			if (urlValidator.isValid(mappedUrl)) {
				isValid = true;
			} else {
				try {
					mappedUrl=URLDecoder.decode(mappedUrl,"UTF-8");
					mappedUrl=UrlUtils.removeJsessionParameter(mappedUrl);
					if (urlValidator.isValid(mappedUrl)) {
						isValid=true;
					}
				} catch (UnsupportedEncodingException ie) {
					ie.printStackTrace();
				}
				logger.debug("Generating tiny url after corrections: " + mappedUrl);
			}
			logger.debug("mappedUrl is valid? "+isValid);
			if (isValid) {
				// Only valid URLs are saved, cut to their first 2000 characters. When no URL was
				// sent, or it stays invalid, the empty token is returned.
				token = insight.saveTinyUrl(mappedUrl.length() > 2000 ? mappedUrl.substring(0, 2000) : mappedUrl, null);
			}
		}
		return token;
	}
	
	private void removeTinyUrl(HttpServletRequest request)  throws AuthenticationFailureException {
		
		TinyUrl toRemove = getTinyUrl(request);
		
		if(toRemove != null) insight.deleteTinyUrl(toRemove);
	}
	
	private boolean isLunaLiteUrl(String url) {
		
		String startUrl = UrlUtils.getParameter( url, ParameterManager.ParamNames.startUrl.toString());
		// A stored URL counts as a lite URL when it has a non-empty startUrl parameter.
		// handleTinyUrl then reads and decodes that same parameter.
		return ( startUrl != null && !startUrl.isEmpty());
		
	}

	public void setSitePreference(String sitePreference) {
		this.sitePreference = sitePreference;
	}

	public void setLunaversalPath(String lunaversalPath) {
		this.lunaversalPath = lunaversalPath;
	}


}
