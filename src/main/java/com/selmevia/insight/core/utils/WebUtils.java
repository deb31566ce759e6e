/*
 * Builds beans from indexed request parameters, and fetches urls into local files.
 * constructObjectsFromRequest calls constrcutAndPopulate for index 0, 1, 2 and so on. Each pass
 * rescans every parameter name for prefix plus index and fills a new instance through BeanUtils,
 * and the loop ends at the first index that matches nothing. saveUrlToDirectory names one file per
 * url and passes each to saveUrlToFile, which writes the body only on an HTTP 200 answer.
 */
package com.selmevia.insight.core.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebUtils {

	public static final Log log = LogFactory.getLog(WebUtils.class);

	public static List constructObjectsFromRequest(Class c, String prefix, HttpServletRequest request) throws InstantiationException,
			IllegalAccessException, InvocationTargetException {

		ArrayList objects = new ArrayList();

		int index = 0;
		Object obj = null;
		// Index 0 is always tried, and collection stops at the first index with no usable
		// parameter: with item0.name, item1.name and item3.name only two objects come back.
		while (index == 0 || obj != null) {
			obj = constrcutAndPopulate(c, prefix, index, request);
			index++;

			if (obj != null) {
				objects.add(obj);
			}
		}

		return objects;
	}

	public static Object constrcutAndPopulate(Class c, String prefix, int index, HttpServletRequest request) throws InstantiationException,
			IllegalAccessException, InvocationTargetException {

		Object toReturn = null;

		HashMap map = new HashMap();
		Enumeration enumeration = request.getParameterNames();
		String param = null;
		while (enumeration.hasMoreElements()) {
			param = (String) enumeration.nextElement();

			// A name like item10 also starts with item1, so the index parsed into split[0] must
			// equal this index as well.
			if (ParsingUtils.startsWithIgnoreCaseTrim(param, prefix + index)) {
				Object[] split = ParsingUtils.splitPostDigits(param, prefix, 0);

				if (split == null || ((Integer) split[0]).intValue() != index) {
					continue;
				}

				// Skips any property path with a segment named class, such as class.name or
				// a[0].class, so populate never walks through getClass().
				if (referencesClassProperty(String.valueOf(split[1]))) {
					continue;
				}

				map.put(split[1], request.getParameter(param));
			}
		}

		// With no matching parameter the method creates no instance and returns null, which ends
		// the caller's loop.
		if (!map.isEmpty()) {
			toReturn = c.newInstance();
			BeanUtils.populate(toReturn, map);
		}

		return toReturn;
	}

	private static boolean referencesClassProperty(String propertyName) {
		for (String segment : propertyName.split("[.\\[\\]()]")) {
			if ("class".equalsIgnoreCase(segment.trim())) {
				return true;
			}
		}
		return false;
	}

	public static File[] saveUrlToDirectory(String[] urls, File directory, String baseName, String suffix) throws IOException {

		final File[] files = new File[urls.length];
		int index = 0;

		for (String url : urls) {
			// Files are named baseName, then position, then suffix: page and .jpg give page0.jpg,
			// page1.jpg. A url not answered with 200 keeps its entry, but its file is left as it
			// was.
			files[index] = new File(directory, baseName + index + suffix).getAbsoluteFile();
			saveUrlToFile(url, files[index]);
			index++;
		}

		return files;
	}

	public static long saveUrlToFile(String urlString, File saveFile) throws MalformedURLException, IOException {

		log.debug("urlString: " + urlString);
		log.debug("saveFile: " + saveFile.getAbsolutePath());

		long fileSize = 0;
		URL url = new URL(urlString);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestMethod("GET");

		log.debug("before connect()");
		con.connect();
		log.debug("after connect()");

		// Only save the content on a good response code
		if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
			log.debug("Response code: " + con.getResponseCode());
			InputStream is = con.getInputStream();

			FileOutputStream fos;
			try {
				if (!saveFile.exists()) {
					saveFile.createNewFile();
				}

				fos = new FileOutputStream(saveFile);
			}
			catch (IOException e) {
				is.close();
				con.disconnect();
				throw e;
			}
			try {
				FileUtils.sendInputToOutputStream(is, fos);
			}
			finally {
				is.close();
				fos.flush();
				fos.close();
				con.disconnect();
				// The size is read after the stream is closed, so it counts every byte written.
				fileSize = saveFile.length();
			}
		}
		else {
			con.disconnect();
		}

		log.debug("end saveUrlToFile()");
		return fileSize;
	}

	public static String getUrlAddressFromAnchorTag(String anchor) {
		String toReturn = "";

		if (StringUtils.isNotEmpty(anchor)) {
			int pos = StringUtils.indexOf(anchor, "http:");

			if (pos > 0) {
				toReturn = StringUtils.substring(anchor, pos, anchor.length());
				pos = StringUtils.indexOf(toReturn, "\"");
				toReturn = StringUtils.substring(toReturn, 0, pos);
			}
		}

		return toReturn;
	}

}
