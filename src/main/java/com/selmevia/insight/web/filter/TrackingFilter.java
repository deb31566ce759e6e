package com.selmevia.insight.web.filter;

import com.brsanthu.googleanalytics.GoogleAnalytics;
import com.brsanthu.googleanalytics.GoogleAnalyticsConfig;
import com.brsanthu.googleanalytics.request.PageViewHit;
import com.selmevia.insight.core.utils.PasswordEncryptUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A filter for Google Analytics tracking
 *
 */
public class TrackingFilter implements Filter {
	
	/** The list of urls for which this filter will execute */
	private String [] urlList = null;
	
	/** Tracking ID */
	private String trackingId = null;

	/** Where hits are sent; null keeps the client's default (Google's collect address) */
	private String collectUrl = null;
	
	/** The analytics client, shared by all requests */
	private GoogleAnalytics ga = null;
	
	/** The logger */
	protected static Log logger = LogFactory.getLog(TrackingFilter.class);

	@Override
	public void init(FilterConfig config) throws ServletException {
		
		if(config.getInitParameter("urls") != null) {
			String urls = config.getInitParameter("urls");
			this.urlList = StringUtils.split(urls, '|');	
		}
		
		if(config.getInitParameter("trackingId") != null) {
			this.trackingId = config.getInitParameter("trackingId");
		}

		this.collectUrl = config.getInitParameter("collectUrl");

		if (this.trackingId != null) {
			//User agent maybe received from request?
			this.ga = GoogleAnalytics.builder()
				.withConfig(new GoogleAnalyticsConfig().setUserAgent("LUNA Server-Side Analytics"))
				.withTrackingId(this.trackingId)
				.build();
			this.ga.getConfig().setGatherStats(true);
			if (this.collectUrl != null) {
				this.ga.getConfig().setHttpUrl(this.collectUrl).setHttpsUrl(this.collectUrl);
			}
		}
	}

	

	@Override
	public void destroy() {
		if (this.ga != null) {
			try {
				this.ga.close();
			}
			catch(Exception e){
				logger.warn("Unable to close analytics client", e);
			}
			this.ga = null;
		}
	}
	
	/**
	 * Checks the url against a list of url for which this filter will be executed
	 * 
	 * @param url the url to check
	 * @param urlsToCheck the full list of url
	 * 
	 * @return true if the url will be in the list, otherwise false
	 */
	private boolean startsWith(String url, String[] urlsToCheck){
		
		if(url == null || urlsToCheck == null || urlsToCheck.length == 0) {
			return false;
		}
		
		for (int i = 0; i < urlsToCheck.length; i++) {

			if (url.startsWith(urlsToCheck[i])) {
				return true;
			}
		}
		
		return false;

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse) response;
		
		String uri = req.getRequestURI();
		
		String tracking = req.getParameter("t");

		if (!this.startsWith(uri, this.urlList) || StringUtils.isEmpty(tracking) || 
				this.trackingId == null || tracking == null || this.ga == null) {

			chain.doFilter(request, response);
			return;
		}


		try {
			tracking = PasswordEncryptUtils.decrypt(tracking, null, null);
			logger.debug("Tracking String: " + tracking);
			logger.debug("Tracking ID: " + this.trackingId);
		}
		catch(Exception e){
			e.printStackTrace();
			chain.doFilter(request, response);
			return;
		}

		String[] data = StringUtils.split(tracking, ",");


		String pageTitle   = "";
		String pagePath    = "";
		String userIp	   = "";
		String mediaId	   = "";
		for (int i=0; i < data.length;i++) {


			if (i == 1) userIp = data[i];
			if (i == 2) mediaId = data[i];
			if (i == 3) pagePath = data[i];
			if (i == 4) pageTitle = data[i];
			
		}

		this.ga.pageView()
			.documentReferrer(pagePath)
			.documentTitle(pageTitle)
			.documentPath(pagePath)
			.userIp(userIp)
			.sendAsync();
		
		chain.doFilter(req, res);
		
	}
	

}
