/*
 * Tracks which page tips a visitor has dismissed and tells views whether to show the tip for the
 * current page. The flags form a string with one character per entry of helpfulTipsLinkedHashMap,
 * in that map's key order. "1" is written for shown and "0" for hidden. preHandle first brings the
 * flags to full length, then applies hide-all and hide-one requests and saves the result on a
 * logged-in User. postHandle maps the path to a key and adds helpUrl, showTip and the advanced
 * search values to the model.
 */
package com.selmevia.insight.web.servlet;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

@Component
public class HelpfulTipsInterceptor implements HandlerInterceptor {
	protected Log log = LogFactory.getLog(this.getClass());
	@Autowired
	protected MessageSource messageSource;

	@Autowired
	private InsightFacade insight;
	
	protected Map<String, String> helpfulTipsMap;

	public Map<String, String> getHelpfulTipsMap() {
		return helpfulTipsMap;
	}

	/**
	 * The linked copy keeps the given map's iteration order, and that order fixes each tip's
	 * position in the flag string. Reordering the configured map therefore changes which flag
	 * belongs to which page. A null map leaves the previous copy in place.
	 */
	public void setHelpfulTipsMap(Map helpfulTipsMap) {
		this.helpfulTipsMap = helpfulTipsMap;
		if (this.helpfulTipsMap != null) {
			helpfulTipsLinkedHashMap = new LinkedHashMap<String, String>(
					this.helpfulTipsMap);
		}
	}

	protected LinkedHashMap<String, String> helpfulTipsLinkedHashMap;

	protected String userSettingsUrl;
	protected String defaultDisplayHelpFulTips;
	
	protected String advanceSearchHelpUrl;
	protected String defaultHelpUrl;
	
	public String getUserSettingsUrl() {
		return userSettingsUrl;
	}

	public void setUserSettingsUrl(String userSettingsUrl) {
		this.userSettingsUrl = userSettingsUrl;
	}

	public void setDefaultDisplayHelpFulTips(String defaultDisplayHelpFulTips) {
		this.defaultDisplayHelpFulTips = defaultDisplayHelpFulTips;
	}

	public void setAdvanceSearchHelpUrl(String advanceSearchHelpUrl) {
		this.advanceSearchHelpUrl = advanceSearchHelpUrl;
	}

	public void setDefaultHelpUrl(String defaultHelpUrl) {
		this.defaultHelpUrl = defaultHelpUrl;
	}

	public boolean preHandle(HttpServletRequest request,
			HttpServletResponse response, Object handler) throws ServletException,
			IOException {
		// Flags are padded first so that the hide steps below index into a string at least as long
		// as the map.
		updateHelpfulTipsInSession(request);
		hideAllTips(request);
		neverShowTipAgain(request);
		
		return true;
	}

	public void postHandle(HttpServletRequest request,
			HttpServletResponse response, Object handler,
			ModelAndView modelAndView) throws Exception {
		String currentPath = ParameterManager.getCurrentPathInfo(request);

		if (modelAndView != null
				&& !ParsingUtils.startsWithIgnoreCaseTrim(
						modelAndView.getViewName(), "redirect")
				&& !currentPath.equalsIgnoreCase(WebMessageManager.getMessage(
						MessageManager.MessageKeys.LOGOUT_URL, request))) {
			
			// This block is skipped for requests with no view, for redirect views and for the
			// logout page.
			ArrayList<String> keySet = new ArrayList<String>(helpfulTipsLinkedHashMap.keySet());

			boolean showTip;
			String helpUrl;
			int index = -1;
			// set helpUrl in modelAndView
			String currentKey = getCurrentUrlHelpfulTipsKey(request);
			// currentKey is null only when nothing matched and defaultHelpUrl is null. A default
			// that is not a map key gives a null helpUrl and index -1, so showTip is false.
			if (currentKey != null) {
				helpUrl = helpfulTipsLinkedHashMap
						.get(currentKey);
				modelAndView.addObject("helpUrl", helpUrl);
				index = keySet.indexOf(currentKey);
			}
		
			if (index < 0) {
				showTip = false;
			} else {
				showTip = SessionManager
						.getDisplayHelpfulTip(request, index);
			}
			modelAndView.addObject("showTip", showTip);
			int advancedSearchIndex = keySet.indexOf(WebMessageManager.getMessage(
					MessageManager.MessageKeys.ADVANCED_SEARCH_URL, request));
			boolean showTipAdvancedSearch = SessionManager
					.getDisplayHelpfulTip(request, advancedSearchIndex);
			modelAndView.addObject("showTipAdvancedSearch",
					showTipAdvancedSearch);
			
			modelAndView.addObject("advancedSearchUrl",	helpfulTipsLinkedHashMap.get(
					WebMessageManager.getMessage(MessageManager.MessageKeys.ADVANCED_SEARCH_URL, request)));			
		}
	}
	
	private void updateHelpfulTipsInSession(HttpServletRequest request) throws ServletException, IOException {
		User user = SessionManager.getUser(request);
		if (user != null) {
			// A missing or short flag string is padded with "1" and saved. For example, with five
			// tips "10" becomes "10111", so tips added after the user's last save start out shown.
			if (StringUtils.isEmpty(user.getDisplayHelpfulTips())
					|| user.getDisplayHelpfulTips().length() < helpfulTipsMap
							.size()) {
				user.setDisplayHelpfulTips(getDefaultHelpTips(user
						.getDisplayHelpfulTips()));
				insight.saveUser(user);
			}
			SessionManager.setDisplayHelpfulTips(request,
					user.getDisplayHelpfulTips());
		} else if (SessionManager.getDisplayHelpfulTips(request) == null) {
			// Anonymous visitors get the defaults only once per session, so choices they make
			// later in the session are kept.
			SessionManager.setDisplayHelpfulTips(request,
					getDefaultHelpTips(null));
		}		
	}
	private String getDefaultHelpTips(String helpfulTips) {
		String initializeTips = helpfulTips;
		if (StringUtils.isEmpty(initializeTips)) {
			initializeTips = defaultDisplayHelpFulTips;
		}
		// Pads up to the map size but never shortens a longer string.
		for (int i = initializeTips.length(); i < helpfulTipsMap.size(); i++) {
			initializeTips += "1";
		}
		
		return initializeTips;
	}
	
	private void neverShowTipAgain(HttpServletRequest request) throws ServletException, IOException {
		User user = SessionManager.getUser(request);
		if (!ParameterManager.getShowTip(request)
				|| !ParameterManager.getAdvancedSearchShowTip(request)) {
			int index = -1;
			ArrayList<String> keySet = new ArrayList<String>(helpfulTipsLinkedHashMap.keySet());

			// If both show flags are off in one request, the advanced search index overwrites the
			// page index, so only the advanced search tip is hidden.
			if (!ParameterManager.getShowTip(request)) {
				String currentKey = getCurrentUrlHelpfulTipsKey(request);
				if (currentKey != null) {
					index = keySet.indexOf(currentKey);
				}
			}
			if (!ParameterManager.getAdvancedSearchShowTip(request)) {
				index = keySet.indexOf(WebMessageManager.getMessage(
						MessageManager.MessageKeys.ADVANCED_SEARCH_URL, request));
			}
			if (index >= 0) {
				SessionManager.setDisplayHelpfulTip(request, false, index);
			}
			// A logged-in user is saved whenever either flag is off, even when no index was found.
			if (user != null) {
				user.setDisplayHelpfulTips(SessionManager
						.getDisplayHelpfulTips(request));
				insight.saveUser(user);
			}
		}

	}
	private void hideAllTips(HttpServletRequest request) throws ServletException, IOException {
		User user = SessionManager.getUser(request);
		if (ParameterManager.getHideAllTips(request)) {
			String clearedHelpfulTips = "";
			// Appends one "0" per tip; for example, three tips give "000".
			for (int i = 0; i < helpfulTipsLinkedHashMap.size(); i++) {
				clearedHelpfulTips += "0";
			}
			SessionManager.setDisplayHelpfulTips(request, clearedHelpfulTips);
			if (user != null) {
				user.setDisplayHelpfulTips(SessionManager
						.getDisplayHelpfulTips(request));
				insight.saveUser(user);
			}
		}

	}
	
	private String getCurrentUrlHelpfulTipsKey(HttpServletRequest request) {
		String currentPath = ParameterManager.getCurrentPathInfo(request);
		
		ArrayList<String> keySet = new ArrayList<String>(helpfulTipsLinkedHashMap.keySet());
		// Keys are tried in map order, and the first match wins.
		for (String s: keySet) {
			if (s.equals(currentPath)) {
				return currentPath;
			} else if (s.indexOf("*") != -1) {
				// "/admin/*"
				String pattern1 = s.replaceAll("\\*", "(.*)");
				if (Pattern.matches(pattern1, currentPath)) {
					return s;
				}
			}
			// "/search/*" vs. "/search/doSimSearchAjax"
			// and  "/search/*" vs. "/search"
			String s2 = s+"/*";
			// A backslash in a replaceAll replacement escapes the next character, so the inserted
			// text is [^/]*. A key therefore matches its own path plus exactly one more segment.
			// For example, "/search" gives "/search/[^/]*", which matches
			// "/search/doSimSearchAjax" but not "/search/a/b".
			String pattern2 = s2.replaceAll("\\*", "[^/\\]*");
			if (Pattern.matches(pattern2, currentPath)) {
				return s;
			}
		}
		// When no key matches, the configured default help key is returned.
		return defaultHelpUrl;
		
	}

	public void afterCompletion(HttpServletRequest request,
			HttpServletResponse response, Object handler, Exception ex)
			throws Exception {
	}

	public void setInsight(InsightFacade insight) {
		this.insight = insight;
	}

	public void setMessageSource(ReloadableResourceBundleMessageSource messageSource) {
		this.messageSource = messageSource;
	}

}
