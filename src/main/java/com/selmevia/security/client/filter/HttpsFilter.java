package com.selmevia.security.client.filter;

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

/***
 * This servlet filter will force URLs to go to HTTPS if called explicitly with HTTP. 
 * 
 * This filter should be associated with all requests of the client webapplicaton.
 * 
 * The following filter parameters are allowed;
 * 
 * forceHttps; true with force any request which does not start with one of the examples to be on https.
 * 
 * urlsToExclude; | separated list of urls that should not be forced when forceHttps is true.
 * 
 * httpUrls; | separated list of urls that should always be http.  This will redirect https to http if necessary.
 */
public class HttpsFilter implements Filter
{

	private String[] excludeUrlList = null;
	private String[] httpUrlList = null;
	private boolean forceHttps=false;
	
	public void init(FilterConfig config) throws ServletException
	{
		if ("true".equals(config.getInitParameter("forceHttps")))
			forceHttps=true;
		
		if(config.getInitParameter("urlsToExclude")!=null)
		{
			String urls=config.getInitParameter("urlsToExclude");
			excludeUrlList = StringUtils.split(urls,'|');
		}
		
		if(config.getInitParameter("httpUrls")!=null)
		{
			String urls=config.getInitParameter("httpUrls");
			httpUrlList = StringUtils.split(urls,'|');
		}
		
	}
	

	public void destroy()
	{
	}
	
	private boolean startsWith(String url, String[] urlsToCheck)
	{
		if (url==null || urlsToCheck==null || urlsToCheck.length==0)
			return false;
		for (int i=0; i < urlsToCheck.length; i++)
		{
			if(url.startsWith(urlsToCheck[i]))
				return true;
		}
		return false;
	}
	
	public void doFilter(ServletRequest request, ServletResponse response,FilterChain chain) throws IOException, ServletException
	{
		
		HttpServletRequest req = (HttpServletRequest)request;
	    HttpServletResponse res = (HttpServletResponse) response;
		boolean skipHttpsFilter = false;

		String uri = req.getRequestURI();
		String domain = req.getServerName();
		String qs = req.getQueryString();
		
		//check if it is ajax call
		if (isAjax(req)) skipHttpsFilter=true;
		
		if (!skipHttpsFilter)
		{
		
			if (forceHttps)
			{
				if (StringUtils.isNotEmpty(qs))
					qs = "?" + qs;
				else
					qs="";
				
				//only check non-exclude
				if (!startsWith(uri,excludeUrlList)) 
				{
					//check if it's on excluded (always http) list						
					if (startsWith(uri,httpUrlList))
					{
						//if https, change to http
						 if (req.isSecure())
						 {
							 String httpPath = "http://" + domain + uri + qs;
							 res.setStatus(HttpServletResponse.SC_FOUND);
							 res.setHeader("Location", httpPath); 
							 return;
						 }
						
					}
					else
					{
						if (!request.isSecure())
						{
							// If not https, redirect to https.
							String httpsPath = "https://" + domain + uri + qs;
							res.setStatus(HttpServletResponse.SC_FOUND);
							res.setHeader("Location", httpsPath); 
							return;
						}
					}
				}
						
						
				 
			}
		}		
		chain.doFilter(req, res);
		
	}

	private static boolean isAjax(HttpServletRequest request)
	{
		return "XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
	}
	
}
