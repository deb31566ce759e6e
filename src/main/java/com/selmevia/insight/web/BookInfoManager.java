package com.selmevia.insight.web;

import com.talrabex.insight.server.util.ArchiveBookManager;
import com.talrabex.insight.server.util.BookManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Reads the page layout of a book for the book reader and the IIIF views. A book's source url
 * answers with its descriptor, a JSON object: totalLeafs, leafNumbers, pageWidths, pageHeights,
 * imageFormat, zip, pageUrlPrefix. The details map holds those (lists as lists of strings, numbers
 * as strings) plus "files" and "downloadBookUrl", where the book itself can be fetched. A book on
 * the Internet Archive is read by the archive's own reader, so only its download url is given.
 * Descriptors are kept in the temp folder, when one is given, so each book is fetched once.
 */
public class BookInfoManager {

    private static final String[] LIST_KEYS = { "leafNumbers", "pageWidths", "pageHeights" };

    private static final String[] VALUE_KEYS = { "imageFormat", "zip", "pageUrlPrefix", "files", "downloadBookUrl" };

    public static Map<String, Object> getBookDetails(String bookUrl, String tempFolder) throws IOException {
        Map<String, Object> details = new HashMap<String, Object>();
        String sourceUrl = bookUrl == null ? null : StringUtils.substringBefore(bookUrl, BookManager.THUMBNAIL_MARKER);
        if (StringUtils.isEmpty(sourceUrl)) {
            return null;
        }
        details.put("files", sourceUrl);
        if (ArchiveBookManager.isArchiveMedia(sourceUrl)) {
            String id = ArchiveBookManager.getIdentifier(sourceUrl);
            details.put("downloadBookUrl", id == null ? sourceUrl : "https://" + ArchiveBookManager.ARCHIVE_HOST + "/download/" + id);
            details.put("totalLeafs", "0");
            for (String key : LIST_KEYS) {
                details.put(key, new ArrayList<String>());
            }
            return details;
        }
        details.put("downloadBookUrl", sourceUrl);

        JSONObject descriptor = JSONObject.fromObject(readDescriptor(sourceUrl, tempFolder));
        for (String key : VALUE_KEYS) {
            if (descriptor.has(key)) {
                details.put(key, descriptor.getString(key));
            }
        }
        for (String key : LIST_KEYS) {
            List<String> values = new ArrayList<String>();
            JSONArray array = descriptor.optJSONArray(key);
            if (array != null) {
                for (int i = 0; i < array.size(); i++) {
                    values.add(array.getString(i));
                }
            }
            details.put(key, values);
        }
        details.put("totalLeafs", descriptor.has("totalLeafs") ? descriptor.getString("totalLeafs")
                : String.valueOf(((List<?>) details.get("leafNumbers")).size()));
        return details;
    }

    private static String readDescriptor(String sourceUrl, String tempFolder) throws IOException {
        File cached = tempFolder == null ? null : new File(tempFolder, "book-" + DigestUtils.sha1Hex(sourceUrl) + ".json");
        if (cached != null && cached.isFile()) {
            return FileUtils.readFileToString(cached, StandardCharsets.UTF_8);
        }
        URLConnection connection = new URL(sourceUrl).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        String json;
        try (InputStream in = connection.getInputStream()) {
            json = IOUtils.toString(in, StandardCharsets.UTF_8);
        }
        if (cached != null) {
            FileUtils.writeStringToFile(cached, json, StandardCharsets.UTF_8);
        }
        return json;
    }
}
