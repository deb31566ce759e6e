package com.talrabex.insight.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the legacy Insight server that the client library (InsightUserClient,
 * InsightSmartClient) talked to over the network. That server cannot be had on this machine, so
 * its data is kept here, in a folder of plain properties files (UTF-8):
 *
 * <pre>
 * &lt;store&gt;/users.properties
 *     &lt;username&gt;.password    = plain text, or {SHA-256}&lt;lower-case hex digest&gt;
 *     &lt;username&gt;.collections = &lt;uniqueCollectionId&gt;,&lt;uniqueCollectionId&gt;,...
 *     &lt;username&gt;.manageUsers = true when the user may manage user accounts (InsightUserClient.canManageUsers)
 * &lt;store&gt;/collections.properties      (one block per unique collection id)
 *     &lt;uid&gt;.institutionId, &lt;uid&gt;.collectionId, &lt;uid&gt;.name, &lt;uid&gt;.standard,
 *     &lt;uid&gt;.profileId, &lt;uid&gt;.initialGroupOpen, &lt;uid&gt;.maxViewableSize,
 *     &lt;uid&gt;.exportMaxResolution, &lt;uid&gt;.presentationExportMaxResolution, &lt;uid&gt;.printResolution
 *     &lt;uid&gt;.userGroups = &lt;groupName&gt;,...   (InsightSmartClient.getUserGroupNames)
 * &lt;store&gt;/standards/&lt;standardName&gt;.properties   (the field standard of collections)
 *     field.&lt;fieldId&gt;.name, .displayName, .type, .displayOrder, .searchable, .sortable, .date
 *     group.&lt;groupName&gt; = &lt;fieldName&gt;,&lt;fieldName&gt;,...   (a field group)
 * &lt;store&gt;/collections/&lt;uid&gt;/objects/&lt;objectId&gt;.properties
 *     &lt;fieldName&gt; = value
 * &lt;store&gt;/collections/&lt;uid&gt;/media/&lt;mediaId&gt;.properties
 *     file.&lt;resolution&gt;.url, .format, .mediaType, .width, .height   (resolution 0..8)
 *     meta.&lt;name&gt; = value                                          (media information)
 *     link.&lt;n&gt;.type (annotation|link), .text, .region = x,y,w,h (0..10000), .color = #rrggbb
 *     objectId = &lt;objectId&gt;                                       (the object the media belongs to)
 * </pre>
 *
 * The store folder is named by the setting {@code insight.server.store} (a Java system property,
 * or else the environment variable {@code INSIGHT_SERVER_STORE}). When a sub-folder named after
 * the server (the host name the client is given) exists in it, that sub-folder is the store of
 * that server. Without the setting, or when the folder does not exist, the server counts as not
 * reachable.
 */
public class InsightServerStore {

    public static final String STORE_SETTING = "insight.server.store";
    public static final String STORE_ENV = "INSIGHT_SERVER_STORE";

    protected final File root;

    protected InsightServerStore(File root) {
        this.root = root;
    }

    /** Returns the store of the named server, or null when none is reachable. */
    public static InsightServerStore forServer(String serverName) {
        String setting = System.getProperty(STORE_SETTING);
        if (setting == null || setting.trim().length() == 0) {
            setting = System.getenv(STORE_ENV);
        }
        if (setting == null || setting.trim().length() == 0) {
            Debug.debugOut("InsightServerStore: no " + STORE_SETTING + " setting", 1);
            return null;
        }
        File dir = new File(setting.trim());
        if (serverName != null && serverName.trim().length() > 0) {
            File serverDir = new File(dir, serverName.trim());
            if (serverDir.isDirectory()) {
                dir = serverDir;
            }
        }
        if (!dir.isDirectory()) {
            Debug.debugOut("InsightServerStore: store folder not found: " + dir, 1);
            return null;
        }
        return new InsightServerStore(dir);
    }

    public File getRoot() {
        return root;
    }

    public Properties users() {
        return load(new File(root, "users.properties"));
    }

    public Properties collections() {
        return load(new File(root, "collections.properties"));
    }

    /** The field standard file, or null when there is none of that name. */
    public Properties standard(String standardName) {
        if (!isSafeName(standardName)) {
            return null;
        }
        File f = new File(new File(root, "standards"), standardName + ".properties");
        return f.isFile() ? load(f) : null;
    }

    public Properties object(int uniqueCollectionId, int objectId) {
        File f = new File(collectionDir(uniqueCollectionId, "objects"), objectId + ".properties");
        return f.isFile() ? load(f) : null;
    }

    public Properties media(int uniqueCollectionId, long mediaId) {
        File f = new File(collectionDir(uniqueCollectionId, "media"), mediaId + ".properties");
        return f.isFile() ? load(f) : null;
    }

    /** Ids of all objects of a collection, in ascending order. */
    public List<Integer> objectIds(int uniqueCollectionId) {
        return ids(uniqueCollectionId, "objects");
    }

    /** Ids of all media of a collection, in ascending order. */
    public List<Integer> mediaIds(int uniqueCollectionId) {
        return ids(uniqueCollectionId, "media");
    }

    protected List<Integer> ids(int uniqueCollectionId, String kind) {
        List<Integer> ids = new ArrayList<Integer>();
        File[] files = collectionDir(uniqueCollectionId, kind).listFiles();
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                if (name.endsWith(".properties")) {
                    try {
                        ids.add(Integer.valueOf(name.substring(0, name.length() - ".properties".length())));
                    } catch (NumberFormatException e) {
                        // not an object or media file
                    }
                }
            }
        }
        Collections.sort(ids);
        return ids;
    }

    protected File collectionDir(int uniqueCollectionId, String kind) {
        return new File(new File(new File(root, "collections"), String.valueOf(uniqueCollectionId)), kind);
    }

    protected static boolean isSafeName(String name) {
        return name != null && name.length() > 0 && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && !name.startsWith(".");
    }

    /** Reads a properties file as UTF-8; a missing or unreadable file gives empty properties. */
    public static Properties load(File f) {
        Properties p = new Properties();
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f);
                 Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                p.load(r);
            } catch (IOException e) {
                Debug.debugOut("InsightServerStore: cannot read " + f + ": " + e.getMessage(), 1);
            }
        }
        return p;
    }

    public static int getInt(Properties p, String key, int defaultValue) {
        String v = p == null ? null : p.getProperty(key);
        if (v != null) {
            try {
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                // falls through to the default
            }
        }
        return defaultValue;
    }

    public static boolean getBoolean(Properties p, String key, boolean defaultValue) {
        String v = p == null ? null : p.getProperty(key);
        return v == null ? defaultValue : Boolean.parseBoolean(v.trim());
    }

    /** Splits a comma-separated list, trimming entries and dropping empty ones. */
    public static List<String> list(String value) {
        List<String> out = new ArrayList<String>();
        if (value != null) {
            for (String s : value.split(",")) {
                if (s.trim().length() > 0) {
                    out.add(s.trim());
                }
            }
        }
        return out;
    }
}
