package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.domain.ActionResponse;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.SimpleActionResponse;
import com.selmevia.insight.core.domain.TinyUrl;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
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
     * Site preference codes; FULL is used when the configured preference is blank or not a number.
     */
    public static final int LUNA_LITE_SITE_PREFRENCE_FULL = 0;
	public static final int LUNA_LITE_SITE_PREFRENCE_MOBILE = 1;
	public static final int LUNA_LITE_SITE_PREFRENCE_MIXED = 2;

	@Autowired
	private InsightFacade insight;
	
	@Autowired
	private JsonView fetchedContentView;

	@Value("${tinyUrl.sitePreference}")
	private String sitePreference;

    @Value("${tinyUrl.lunaversalPath}")
	private String lunaversalPath;

	/**
	 * Set through the autowired setter and passed to isLunaLiteCompatiblePage.
	 */
	protected MessageSource messageSource;
	/**
	 * @param insight
	 *            the insight to set
	 */
	public void setInsight(InsightFacade insight) {
		this.insight = insight;
	}

	@RequestMapping("/s/**")
	public ModelAndView handleTinyUrl(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException, SQLException {
		TinyUrl tinyUrl = getTinyUrl(request);
		String mappedUrl = (tinyUrl != null) ? tinyUrl.getMappedUrl() : null;
		// An unknown token or an empty mapping redirects to the servlet path, relative to the
		// context.
		if (mappedUrl == null) {
			return new ModelAndView(new RedirectView(request.getServletPath(), true));
		}
		try {
			// Decoding serves as a test: if it succeeds the mapped value is a message token for
			// the chat view, and any exception falls through to the URL handling.
			JwtDecoder.decodeToken(mappedUrl);
			ModelAndView chatResultsForm = new ModelAndView("chatResultsFormView");
			chatResultsForm.addObject("message_token", mappedUrl);
			return chatResultsForm;
		}
		catch (Exception e){
			logger.info("This tinyurl is not a jjwt");
			if (mappedUrl.contains("/detail/")){
				User user = SessionManager.getUser(request);
				String mediaId = InsightWebUtils.getMediaIdFromUrl(mappedUrl);
				Media media = null;
				// Media in the "DEFAULT~0~0" collection is fetched as external media by numeric
				// id, with user id 0 when nobody is logged in; other media is fetched with the
				// authenticated entity's credentials.
				if ("DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId))) {
					media = insight.getExternalMediaDetails(String.valueOf(InsightCoreUtils.getMediaIdFromLunaMediaId(mediaId)), (user==null)?0:user.getId(), null, true);
				}
				else {
					media = insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, true);
				}
				if (media != null) {
					LunaMedia lunaMedia = (LunaMedia) media;
					// Uses the first available image URL in the order size 3, 2, 1, then 0.
					String previewUrl = (lunaMedia.getUrlSize3() != null) ? lunaMedia.getUrlSize3() : ((lunaMedia.getUrlSize2() != null) ? lunaMedia.getUrlSize2() : ((lunaMedia.getUrlSize1() != null) ? lunaMedia.getUrlSize1() : lunaMedia.getUrlSize0()));
					ModelAndView sharePreview = new ModelAndView("sharePreview");
					sharePreview.addObject("ogTitle", media.getDisplayTitle());
					sharePreview.addObject("ogDesc", media.getDescription());
					sharePreview.addObject("ogImageUrl", previewUrl);
					sharePreview.addObject("viewUrl", mappedUrl);
					return sharePreview;
				}
			}
		}

		// Parsed on every request; a non-numeric value is ignored and FULL remains.
		int sitePref = LUNA_LITE_SITE_PREFRENCE_FULL;

		try {
			if ( StringUtils.isNotBlank(sitePreference)) {
				sitePref = Integer.parseInt(sitePreference);
			}
		} catch (NumberFormatException e) {
			// ignore
		}

        if ( isLunaLiteUrl(mappedUrl)) {

            // The first Luna Lite URL seen supplies the path when none is configured, and that
            // path then persists in the field.
            if ( lunaversalPath == null) {

                try {
                    URI uri = new URI(mappedUrl);
                    lunaversalPath = uri.getPath();

                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
            // The startUrl parameter is URL-decoded, converted to a Luna URL, and then adjusted
            // for the site preference.
            String startUrl = UrlUtils.getParameter(mappedUrl, ParameterManager.ParamNames.startUrl.toString());
            try {
                startUrl = URLDecoder.decode( startUrl, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mappedUrl = InsightWebUtils.toLunaUrl(request, startUrl);
            mappedUrl = InsightWebUtils.getUrlBySitePreference(request, mappedUrl, lunaversalPath, sitePref);

        } else if ( lunaversalPath != null && InsightWebUtils.isLunaLiteCompatiblePage(mappedUrl, messageSource)) {
                mappedUrl = InsightWebUtils.getUrlBySitePreference(request, mappedUrl, lunaversalPath, sitePref);
        }

		if (tinyUrl != null && tinyUrl.getMappedUrl() != null) {
			return new ModelAndView(new RedirectView(mappedUrl));
		}

        return new ModelAndView(new RedirectView(request.getServletPath(), true));
    }
	
	@RequestMapping("/s/addTinyUrl/**")
	public ModelAndView handleAddTinyUrl(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			DataAccessException, SQLException {
		// Returns JSON whose status is SUCCESS only when a non-empty token was produced.
		ModelAndView mv = new ModelAndView(fetchedContentView);
		
		String token = addTinyUrl(request);
		SimpleActionResponse theResponse = new SimpleActionResponse(token,
				StringUtils.isEmpty(token) ? ActionResponse.Status.FAILED : ActionResponse.Status.SUCCESS);
		mv.addObject("object", theResponse);
		return mv;
	}

	@RequestMapping("/s/removeTinyUrl/**")
	public ModelAndView handleRemoveTinyUrl(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			DataAccessException, SQLException {
		// Returns the empty JSON view whether or not a matching entry was deleted.
		ModelAndView mv = new ModelAndView(fetchedContentView);
		removeTinyUrl(request);
		return mv;
	}

	private TinyUrl getTinyUrl(HttpServletRequest request) throws AuthenticationFailureException {
		String token = ParameterManager.getToken(request);
		return insight.getTinyUrl(token);
	}
	
	/**
	 * A posted message token takes priority: if it decodes, it is reissued and stored. Otherwise
	 * the mapped URL must validate as http or https, directly or after URL-decoding and removing
	 * the jsessionid parameter. Any message token in the URL is swapped for a reissued one, and at
	 * most 4000 characters are stored. An empty string means nothing was saved.
	 */
	private String addTinyUrl(HttpServletRequest request) throws AuthenticationFailureException {
		String mappedUrl = ParameterManager.getMappedUrl(request);
		String postedJjwt = ParameterManager.getMessageToken(request);
		String token = "";
		String messageToken = extractAndRecreateTokenFromUrl(mappedUrl);

		if (StringUtils.isNotEmpty(postedJjwt)) {
			try {
				JwtDecoder.decodeToken(postedJjwt);
				String newMessagetoken = recreateToken(postedJjwt);
				token = insight.saveTinyUrl(newMessagetoken, null);
			}
			catch (Exception e){
				logger.error("Error in decoding token in constructUrl()");
			}
		}

		if (token == "" && mappedUrl != null){
			String[] schemes = {"http","https"}; // DEFAULT schemes = "http", "https", "ftp"
			UrlValidator urlValidator = new UrlValidator(schemes);
			boolean isValid = false;
			logger.debug("Generating tiny url before corrections: "+mappedUrl);
			if(urlValidator.isValid(mappedUrl)){
				isValid = true;
			} else {
				try {
					mappedUrl = URLDecoder.decode(mappedUrl, "UTF-8");
					mappedUrl = UrlUtils.removeJsessionParameter(mappedUrl);
					if(urlValidator.isValid(mappedUrl)){
						isValid = true;
					}
				} catch (UnsupportedEncodingException ie) {
					ie.printStackTrace();
				}
				logger.debug("Generating tiny url after corrections: "+mappedUrl);
			}
			logger.debug("mappedUrl is valid? "+ isValid);

			if (messageToken != null) {
				mappedUrl = UrlUtils.stripParameter(mappedUrl, ParameterManager.ParamNames.message_token.toString());
				mappedUrl = UrlUtils.appendParameter(mappedUrl, ParameterManager.ParamNames.message_token.toString(), messageToken);
			}

			if (isValid) {
				token = insight.saveTinyUrl((mappedUrl.length() > 4000) ? mappedUrl.substring(0, 4000) : mappedUrl, null);
			}
		}

		return token;
	}

	/**
	 * Returns null when the URL has no message_token parameter or it cannot be decoded.
	 */
	private String extractAndRecreateTokenFromUrl(String url) {
		String jjwt = UrlUtils.extractTokenFromUrl(url, ParameterManager.ParamNames.message_token.toString());
		return recreateToken(jjwt);
	}

	/**
	 * Copies only the prompt, a and mid claims into a new token valid for 3650 days, that is
	 * 3650*24*60*60*1000 = 315,360,000,000 ms. The long literal keeps this product from
	 * overflowing int.
	 */
	private String recreateToken(String jjwt) {
		String prompt = null;
		String answer = null;
		if (StringUtils.isNotEmpty(jjwt)) {
			try {
				Claims claims = JwtDecoder.decodeToken(jjwt);

				prompt = (String) claims.get("prompt");
				answer = (String) claims.get("a");
				List<String> mediaIdList = (List<String>) claims.get("mid", List.class);

				Map<String, Object> payload = new HashMap<>();
				payload.put("prompt", prompt);
				payload.put("a", answer);
				payload.put("mid", mediaIdList);

				// 3650 days (10 years)
				String newToken = JwtDecoder.generateToken(payload, 3650L * 24 * 60 * 60 * 1000);
				logger.error("Old Token: " + jjwt);
				logger.error("New Token: " + newToken);
				return newToken;
			} catch (Exception e) {
				logger.error("Error in decoding token in recreateToken(): " + e.getMessage(), e);
				return null;
			}

		}
		logger.info("Message Token does not exist in url");
		return null;
	}

	/**
	 * An unknown token deletes nothing.
	 */
	private void removeTinyUrl(HttpServletRequest request) throws AuthenticationFailureException {
		TinyUrl toRemove = getTinyUrl(request);
		if (toRemove != null) {
			insight.deleteTinyUrl(toRemove);
		}
	}

	/**
	 * A URL counts as Luna Lite when it carries a non-empty startUrl parameter.
	 */
	private boolean isLunaLiteUrl(String url) {
		String startUrl = UrlUtils.getParameter(url, ParameterManager.ParamNames.startUrl.toString());

		return startUrl != null && !startUrl.isEmpty();
	}


	/**
	 * Overrides the injected preference string, which is parsed again on each request.
	 */
	public void setSitePreference(String sitePreference) {
		this.sitePreference = sitePreference;
	}

	public void setLunaversalPath(String lunaversalPath) {
		this.lunaversalPath = lunaversalPath;
	}

	@Autowired
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

}
