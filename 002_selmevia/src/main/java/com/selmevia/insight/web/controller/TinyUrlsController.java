/*
 * Resolves short-link tokens to stored values and creates new short links. A lookup renders the
 * chat results form when the stored value is itself a decodable message token. Otherwise it
 * redirects to the stored URL, after possibly rewriting it into a Luna Lite URL chosen by the
 * configured site preference. Creation tries a posted message token first and falls back to a
 * validated mapped URL, re-issuing any embedded message token through recreateToken. The
 * lunaversalPath field is shared by all requests and may be filled in from the first Luna Lite URL
 * served.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.domain.ActionResponse;
import com.selmevia.insight.core.domain.SimpleActionResponse;
import com.selmevia.insight.core.domain.TinyUrl;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.servlet.view.JsonView;
import com.selmevia.insight.web.utils.InsightWebUtils;
import com.selmevia.insight.web.utils.JwtDecoder;

import io.jsonwebtoken.Claims;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.validator.routines.UrlValidator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

@Controller
public class TinyUrlsController extends BaseController {
	
	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * Site preference codes passed to InsightWebUtils.getUrlBySitePreference; FULL is the fallback
	 * when the configured preference is unusable.
	 */
	public static final int LUNA_LITE_SITE_PREFRENCE_FULL = 0;
	public static final int LUNA_LITE_SITE_PREFRENCE_MOBILE = 1;
	public static final int LUNA_LITE_SITE_PREFRENCE_MIXED = 2;

	@Autowired
	private InsightFacade insight;

	@Autowired
	private JsonView fetchedContentView;
	
	/**
	 * Parsed as an integer on every lookup; a blank or non-numeric value leaves the preference at
	 * FULL.
	 */
	@Value("${tinyUrl.sitePreference}")
	private String sitePreference;
	
	/**
	 * When null, the first Luna Lite lookup sets it to the path of that mapped URL, and later
	 * requests reuse that value; the non-Luna branch rewrites URLs only while it is non-null.
	 */
	@Value("${tinyUrl.lunaversalPath}")
	private String lunaversalPath;

	protected MessageSource messageSource;

	public void setInsight(InsightFacade insight) {
		this.insight = insight;
	}

	@RequestMapping(value = "/s/**")
	public ModelAndView handleTinyUrl(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException,
			SQLException {

		// When no stored entry matches the request token, the client is sent back to the current
		// servlet path.
		TinyUrl tinyUrl = getTinyUrl(request);
		if (tinyUrl == null) {
			return new ModelAndView(new RedirectView(request.getServletPath()));
		}
		String mappedUrl = tinyUrl.getMappedUrl();
		try {
			// Used only as a test: if the stored value decodes as a message token, the chat
			// results form is rendered with it. Any exception marks an ordinary URL and falls
			// through to the redirect logic.
			JwtDecoder.decodeToken(mappedUrl);
			ModelAndView chatResultsForm = new ModelAndView("chatResultsFormView");
			chatResultsForm.addObject("message_token", mappedUrl);
			return chatResultsForm;
		} catch (Exception e) {
			logger.info("This tinyurl is not a jjwt");
		}

		// Example: a property of "1" gives MOBILE, while "" or "abc" keeps FULL (0).
		int sitePref = LUNA_LITE_SITE_PREFRENCE_FULL;
		try {
			if (StringUtils.isNotBlank(sitePreference)) {
				sitePref = Integer.valueOf(sitePreference);
			}
		} catch (NumberFormatException ex) {
		}

		// A mapped URL with a non-empty startUrl parameter is rebuilt from that parameter: it is
		// URL-decoded as UTF-8, turned into a Luna URL for this request, then adjusted for the
		// site preference.
		if (isLunaLiteUrl(mappedUrl)) {
			if (lunaversalPath == null) {
				try {
					URI uri = new URI(mappedUrl);
					lunaversalPath = uri.getPath();		
				} catch (URISyntaxException e2) {
					e2.printStackTrace();
				}
			}

			String startUrl = UrlUtils.getParameter(mappedUrl, ParameterManager.ParamNames.startUrl.toString());
			try {
				startUrl = URLDecoder.decode(startUrl, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}
			mappedUrl = InsightWebUtils.toLunaUrl(request, startUrl);
			mappedUrl = InsightWebUtils.getUrlBySitePreference(request, mappedUrl, lunaversalPath, sitePref);
		} else if ((lunaversalPath != null) && (InsightWebUtils.isLunaLiteCompatiblePage(mappedUrl, messageSource))) {
			mappedUrl = InsightWebUtils.getUrlBySitePreference(request, mappedUrl, lunaversalPath, sitePref);
		}

		// Redirects to the possibly rewritten URL when the stored entry had a mapped URL,
		// otherwise back to the servlet path.
		if (tinyUrl != null && tinyUrl.getMappedUrl() != null) {
			return new ModelAndView(new RedirectView(mappedUrl));
		}
		return new ModelAndView(new RedirectView(request.getServletPath()));
	}

	@RequestMapping(value = "/s/addTinyUrl/**")
	public ModelAndView handleAddTinyUrl(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException,
			SQLException {

		// Responds with JSON holding the token; an empty token is reported as FAILED, any other as
		// SUCCESS.
		ModelAndView mv = new ModelAndView(fetchedContentView);
		// addTinyUrl return tiny token
		String token = addTinyUrl(request);
		SimpleActionResponse theResponse = new SimpleActionResponse(token,
				StringUtils.isEmpty(token) ? ActionResponse.Status.FAILED : ActionResponse.Status.SUCCESS);
		mv.addObject("object", theResponse);
		return mv;
	}

	public ModelAndView handleRemoveTinyUrl(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException,
			SQLException {

		// Deletes the entry named by the request token, if one is found, and returns the JSON view
		// with no object in the model.
		ModelAndView mv = new ModelAndView(fetchedContentView);
		removeTinyUrl(request);
		return mv;
	}

	/**
	 * Retrieves the tinyUrl metadata from Insight or throws an AuthenticationFailureException if the user lacks
	 * permission to perform the request.
	 * 
	 * @param request
	 *            the http request
	 * @return the metadata for the tinyurl
	 * @throws AuthenticationFailureException
	 *             if the user lacks permission to perform the request
	 */
	private TinyUrl getTinyUrl(HttpServletRequest request) throws AuthenticationFailureException {
		// The token comes from the request through ParameterManager; a null result from
		// insight.getTinyUrl is handled by the callers.
		String token = ParameterManager.getToken(request);
		TinyUrl tinyUrl = insight.getTinyUrl(token);
		return tinyUrl;
	}

	/**
	 * Adds a tinyUrl and returns the tinyUrl of that url.
	 * 
	 * @param request
	 *            the http request
	 * @return the tinyUrl token
	 * @throws AuthenticationFailureException
	 *             if the user lacks permission to perform the request
	 */
	private String addTinyUrl(HttpServletRequest request) throws AuthenticationFailureException {

		String mappedUrl = ParameterManager.getMappedUrl(request);
		String postedJjwt = ParameterManager.getMessageToken(request);
		String token = "";

		// Computed from the mapped URL before any decoding below; null when the URL carries no
		// message_token or the token fails to decode.
		String messageToken = extractAndRecreateTokenFromUrl(mappedUrl);

		// A posted token that decodes is re-issued and saved on its own, with no URL. Decode or
		// save failures are only logged and leave token empty for the URL fallback.
		if (StringUtils.isNotEmpty(postedJjwt)) {
			try {
				JwtDecoder.decodeToken(postedJjwt);
				String newMessagetoken = recreateToken(postedJjwt);
				token = insight.saveTinyUrl(newMessagetoken, null);
			} catch (Exception e) {
				logger.error("Error in decoding token in constructUrl()");
			}
		}

		// Falls back to the mapped URL when the posted-token branch left token at its initial
		// value.
		if (token == "" && mappedUrl != null) {
			String[] schemes = { "http", "https" }; // DEFAULT schemes = "http", "https", "ftp"
			UrlValidator urlValidator = new UrlValidator(schemes);

			boolean isValid = false;
			logger.debug("Generating tiny url before corrections: " + mappedUrl);
			// Only http and https URLs pass. An invalid URL gets one correction attempt, UTF-8
			// decoding plus removal of the jsession parameter, followed by a second validation.
			if (urlValidator.isValid(mappedUrl)) {
				isValid = true;
			} else {
				try {
					mappedUrl = URLDecoder.decode(mappedUrl, "UTF-8");
					mappedUrl = UrlUtils.removeJsessionParameter(mappedUrl);
					if (urlValidator.isValid(mappedUrl)) {
						isValid = true;
					}
				} catch (UnsupportedEncodingException ie) {
					ie.printStackTrace();
				}
				logger.debug("Generating tiny url after corrections: " + mappedUrl);
			}

			logger.debug("mappedUrl is valid? " + isValid);
			// Replaces any existing message_token parameter with the re-issued token, so the saved
			// URL carries the token with the new expiry.
			if (messageToken != null) {
				mappedUrl = UrlUtils.stripParameter(mappedUrl, ParameterManager.ParamNames.message_token.toString());
				mappedUrl = UrlUtils.appendParameter(mappedUrl, ParameterManager.ParamNames.message_token.toString(), messageToken);
			}

			if (isValid) {
				// Stored text is capped at 4000 characters; for example, a 4500-character URL is
				// saved as its first 4000. An invalid URL is not saved, and the empty token is
				// returned.
				token = insight.saveTinyUrl(mappedUrl.length() > 4000 ? mappedUrl.substring(0, 4000) : mappedUrl, null);
			}
		}

		return token;
	}

	/**
	 * Extract the JJWT message token from an Insight URL.
	 * 
	 * @param url
	 *            the mapped URL
	 * @return the token value, null if none
	 */
	private String extractAndRecreateTokenFromUrl(String url) {

		// parse for quesioner token if exists and add that to tinyUrl(remove question token as a parameter)
		String jjwt = UrlUtils.extractTokenFromUrl(url, ParameterManager.ParamNames.message_token.toString());
		// Extend the expiration
		return recreateToken(jjwt);
	}

	/**
	 * Decodes the token and builds a new one with the same prompt, a and mid claims, but with the
	 * long expiry passed to JwtDecoder.generateToken. Other claims of the old token are not
	 * carried over. Returns null for empty input or on any decoding or generation exception.
	 */
	private String recreateToken(String jjwt) {
		String prompt = null;
		String answer = null;

		if (StringUtils.isNotEmpty(jjwt)) {
			try {
				Claims claims = JwtDecoder.decodeToken(jjwt);
				prompt = (String) claims.get("prompt");
				answer = (String) claims.get("a");
				List mediaIdList = (List) claims.get("mid", List.class);

				// Create a new jjwt with a really long expire time
				Map<String, Object> payload = new HashMap<String, Object>();
				payload.put("prompt", prompt);
				payload.put("a", answer);
				payload.put("mid", mediaIdList);
				String newToken = JwtDecoder.generateToken(payload, 315360000000L);

				logger.error("Old Token decoded");
				logger.error("New Token generated");
				return newToken;
			} catch (Exception e) {
				logger.error("Error in decoding token in recreateToken(): " + e.getMessage(), e);
				return null;
			}
		} else {
			logger.info("Message Token does not exist in url");
			return null;
		}
	}

	/**
	 * Removes a tinyUrl.
	 * 
	 * @param request
	 *            the http request
	 * @throws AuthenticationFailureException
	 *             if the user lacks permission to perform the request
	 */
	private void removeTinyUrl(HttpServletRequest request) throws AuthenticationFailureException {

		TinyUrl toRemove = getTinyUrl(request);

		if (toRemove != null) {
			insight.deleteTinyUrl(toRemove);
		}
	}

	/**
	 * True only when the URL has a non-empty startUrl parameter.
	 */
	private boolean isLunaLiteUrl(String url) {
		String startUrl = UrlUtils.getParameter(url, ParameterManager.ParamNames.startUrl.toString());
		return startUrl != null && !startUrl.isEmpty();
	}

	public void setSitePreference(String sitePreference) {
		this.sitePreference = sitePreference;
	}

	public void setLunaversalPath(String lunaversalPath) {
		this.lunaversalPath = lunaversalPath;
	}

	/**
	 * This message source is consulted by InsightWebUtils.isLunaLiteCompatiblePage in the non-Luna
	 * branch of handleTinyUrl.
	 */
	@Autowired
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}
}
