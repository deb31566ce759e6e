/*
 * Logs in to a server by POSTing username, password and autoLogin=true as form fields to loginUrl
 * through a supplied HttpClient, returning true only on HTTP 200.
 */
package com.selmevia.publisher.common.http;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PublisherLogin {
	protected HttpClient httpClient = null;
	/**
	 * Default used only when no URL is supplied through the constructor or setLoginUrl.
	 */
	protected String loginUrl = "http://localhost:8180/las/login.htm";
	protected Log logger = LogFactory.getLog(getClass());

	public PublisherLogin() {

	}

	public PublisherLogin(String url, HttpClient client) {
		this.loginUrl = url;
		this.httpClient = client;
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	public void setHttpClient(HttpClient client) {
		httpClient = client;
	}

	public String getLoginUrl() {
		return loginUrl;
	}

	public void setLoginUrl(String url) {
		loginUrl = url;
	}

	public boolean login(String username, String password) {
		boolean isAuthenticated = false;
		PostMethod method = new PostMethod(loginUrl);

		method.addRequestHeader("Accept", "*/*;");
		method.addParameter("username", username);
		method.addParameter("password", password);
		method.addParameter("autoLogin", "true");
		BufferedReader br = null;
		logger.info("login(..): username = " + username);
		try {
			// A null httpClient throws NullPointerException here, caught below, giving false.
			int returnCode = httpClient.executeMethod(method);

			if (returnCode == HttpStatus.SC_OK) {
				// The body is read and logged only at debug level; otherwise it is left to
				// releaseConnection.
				if (logger.isDebugEnabled()) {
					String temp = "";
					br = new BufferedReader(new InputStreamReader(method.getResponseBodyAsStream()));
					String readLine;
					while (((readLine = br.readLine()) != null)) {
						temp += readLine;
					}

					logger.debug("received = " + temp);
				}
				isAuthenticated = true;
				logger.info("login(..): username = " + username + ", authenticated = "
						+ isAuthenticated);
			} else if (returnCode == HttpStatus.SC_NOT_IMPLEMENTED) {
				logger.error("The Post method is not implemented by this URI");
				// The result is discarded; the call only consumes the response body.
				method.getResponseBodyAsString();
			} else if (returnCode == HttpStatus.SC_UNAUTHORIZED) {
				logger.error("The login to Publisher/Solr failed. username = " + username);
				method.getResponseBodyAsString();
			}
		} catch (Exception e) {
			// Any failure, network or otherwise, is logged and login reports false; redirects and
			// other unlisted codes also give false, without a log line.
			logger.error("login(..): Check the URL = " + loginUrl + ", error message = "
					+ e.getMessage());
			e.printStackTrace();
		} finally {
			// Runs on every path so the connection goes back to its manager even after an
			// exception.
			method.releaseConnection();
			if (br != null) {
				try {
					br.close();
				} catch (Exception fe) {
					fe.printStackTrace();
				}
			}
		}
		return isAuthenticated;
	}
}
