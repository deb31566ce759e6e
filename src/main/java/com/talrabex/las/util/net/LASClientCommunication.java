package com.talrabex.las.util.net;

import com.talrabex.las.LASException;
import com.talrabex.las.util.ExceptionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends a command to a server as an HTTP(S) request to the command's URL, e.g. the viewer's
 * maintenance switch, and fails unless the server answers with a 2xx status.
 */
public class LASClientCommunication {

	protected final Log logger = LogFactory.getLog(getClass());

	protected String command = null;

	public LASClientCommunication(String theCommand) {
		this.command = theCommand;
	}

	/**
	 * Returns the body of the answer.
	 */
	public String send() throws LASException {
		URL url = null;
		try {
			url = new URL(command);
		} catch (MalformedURLException e) {
			ExceptionUtil.throwLASException("error.invalid-url", command);
		}
		if (!"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol())) {
			ExceptionUtil.throwLASException("error.invalid-protocol", url.getProtocol());
		}
		String body = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) url.openConnection();
			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			body = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
			logger.debug("send(): " + command + " answered " + status);
			if (status < 200 || status > 299) {
				ExceptionUtil.throwLASException("error.url-connection", command + " answered " + status);
			}
		} catch (IOException e) {
			ExceptionUtil.throwLASException("error.url-connection", command + ": " + e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return body;
	}
}
