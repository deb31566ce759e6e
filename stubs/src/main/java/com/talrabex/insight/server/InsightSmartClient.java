package com.talrabex.insight.server;

import com.talrabex.insight.server.links.AnnotationLinkData;
import com.talrabex.insight.server.links.LinkData;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Stand-in for the legacy Insight server library's collection client: it opens sessions on one
 * collection and reads its configuration, field standard, user groups, records, media files, media
 * information, links and the distinct values of a field. The data come from the local store that
 * stands in for the server (see InsightServerStore for its layout); the collection is found by its
 * unique collection id, the server by the collection's server address.
 */
public class InsightSmartClient {

    /** Unique-list match kinds: the whole value, a part of it, or its start equals the term. */
    public static final int MATCH_EXACT = 1;
    public static final int MATCH_CONTAINS = 2;
    public static final int MATCH_STARTS_WITH = 3;

    /** Longest time in milliseconds a request may take; 0 for no limit. */
    protected static volatile long waitLimit = 0L;

    protected TrinityCollectionInfo tci;
    protected InsightServerStore store;
    protected boolean sessionsStarted = false;

    public InsightSmartClient(TrinityCollectionInfo tci) {
        this.tci = tci;
        this.store = InsightServerStore.forServer(tci == null ? null : tci.getServerAddress());
    }

    public static void setWaitLimit(long millis) {
        waitLimit = millis;
    }

    /** Opens the sessions on the collection; the session's profile is that of the collection. */
    public void startSessions() {
        if (store == null || tci == null) {
            return;
        }
        Properties c = store.collections();
        String uid = String.valueOf(tci.getUniqueCollectionID());
        tci.sessionResults = new TrinityCollectionInfo.SessionResults(
                InsightServerStore.getInt(c, uid + ".profileId", tci.getProfileID()));
        sessionsStarted = true;
    }

    public void closeConnections() {
        sessionsStarted = false;
    }

    /**
     * Fills the collection info with the collection's configuration from the server: names, field
     * standard, profile, initial group and the rights (resolutions) granted on it. A standard name
     * given by the caller is kept over the stored one. Returns the same object.
     */
    public TrinityCollectionInfo getConfigurationInfo(TrinityCollectionInfo info, String standardName) {
        if (info == null || store == null) {
            return info;
        }
        Properties c = store.collections();
        String uid = String.valueOf(info.getUniqueCollectionID());
        if (c.getProperty(uid + ".collectionId") == null) {
            Debug.debugOut("InsightSmartClient: unknown collection " + uid, 1);
            return info;
        }
        info.setInstitutionID(c.getProperty(uid + ".institutionId", info.getInstitutionID()));
        info.setCollectionID(c.getProperty(uid + ".collectionId"));
        info.setCollectionName(c.getProperty(uid + ".name", info.getCollectionName()));
        info.setStandardName(standardName != null ? standardName : c.getProperty(uid + ".standard"));
        info.setProfileID(InsightServerStore.getInt(c, uid + ".profileId", info.getProfileID()));
        info.setInitialGroupOpen(InsightServerStore.getInt(c, uid + ".initialGroupOpen", 0));
        info.maxViewableSize = InsightServerStore.getInt(c, uid + ".maxViewableSize", 0);
        info.exportMaxResolution = InsightServerStore.getInt(c, uid + ".exportMaxResolution", 0);
        info.presentationExportMaxResolution = InsightServerStore.getInt(c, uid + ".presentationExportMaxResolution", 0);
        info.printResolution = InsightServerStore.getInt(c, uid + ".printResolution", 0);
        if (sessionsStarted) {
            info.sessionResults = new TrinityCollectionInfo.SessionResults(info.getProfileID());
        }
        return info;
    }

    /** The group the collection opens with; a group here is the whole collection. */
    public GroupInformation getGroupInfo(int groupID, TrinityCollectionInfo info) {
        String name = info == null ? null : info.getSessionGroupName();
        if (name == null && info != null) {
            name = info.getCollectionName();
        }
        return new GroupInformation(groupID, name, info);
    }

    /** The names of the user groups of the collection; null when the server cannot be reached. */
    public Vector<String> getUserGroupNames(TrinityCollectionInfo info) {
        if (store == null || info == null) {
            return null;
        }
        return new Vector<String>(InsightServerStore.list(store.collections().getProperty(info.getUniqueCollectionID() + ".userGroups")));
    }

    /** The named field standard, or null when the server has none of that name. */
    public FieldStandard getFieldStandard(String standardName) {
        if (store == null) {
            return null;
        }
        Properties p = store.standard(standardName);
        return p == null ? null : FieldStandard.fromProperties(standardName, p);
    }

    /**
     * The values of an object in the field standard's order: one FieldValue per filled field, and
     * one per field group (isFieldGroupName set, the group's values joined by "; "). Empty when the
     * object is not there.
     */
    public Vector getFullInformation(int objectID, TrinityCollectionInfo info, String standardName) {
        Vector<FieldValue> values = new Vector<FieldValue>();
        Properties record = record(objectID, info);
        FieldStandard fs = standard(info, standardName);
        if (record == null || fs == null) {
            return values;
        }
        for (FieldMapping fm : fs.getFieldMappings()) {
            String v = record.getProperty(fm.getFieldName());
            if (v != null) {
                values.add(new FieldValue(fm, v));
            }
        }
        for (Map.Entry<String, List<String>> group : fs.getFieldGroups().entrySet()) {
            StringBuilder joined = new StringBuilder();
            for (String fieldName : group.getValue()) {
                String v = record.getProperty(fieldName);
                if (v != null) {
                    if (joined.length() > 0) {
                        joined.append("; ");
                    }
                    joined.append(v);
                }
            }
            if (joined.length() > 0) {
                values.add(new FieldValue(group.getKey(), joined.toString()));
            }
        }
        return values;
    }

    /** An object's values gathered by field group; null when the object is not there. */
    public ObjectDataRecord getFullObjectData(int objectID, TrinityCollectionInfo info, String standardName) {
        Properties record = record(objectID, info);
        FieldStandard fs = standard(info, standardName);
        if (record == null || fs == null) {
            return null;
        }
        ObjectDataRecord odr = new ObjectDataRecord(objectID);
        for (Map.Entry<String, List<String>> group : fs.getFieldGroups().entrySet()) {
            FieldValueGroup fvg = new FieldValueGroup(group.getKey());
            for (String fieldName : group.getValue()) {
                FieldMapping fm = fs.getFieldMapping(fieldName);
                String v = record.getProperty(fieldName);
                if (fm != null && v != null) {
                    fvg.getFieldValues().add(new FieldValue(fm, v));
                }
            }
            odr.getGroupedFieldValues().add(fvg);
        }
        return odr;
    }

    /**
     * Media information of a media: its stored meta.* entries, then the format and pixel size of
     * its file at the given resolution level. Null when the media is not there.
     */
    public MediaMetaData getFullMediaData(int mediaID, TrinityCollectionInfo info, int maxLevel) {
        Properties media = mediaRecord(mediaID, info);
        if (media == null) {
            return null;
        }
        MediaMetaData data = new MediaMetaData(mediaID);
        for (String key : new TreeSet<String>(media.stringPropertyNames())) {
            if (key.startsWith("meta.")) {
                data.getMediaFields().add(new MediaField(key.substring("meta.".length()), media.getProperty(key)));
            }
        }
        ImageFile file = imageFile(media, maxLevel);
        if (file != null) {
            data.getMediaFields().add(new MediaField("Format", ImageFile.getFormatTypeToString(file.getFormat())));
            if (file.getImageSize() != null) {
                data.getMediaFields().add(new MediaField("Width", String.valueOf(file.getImageSize().width)));
                data.getMediaFields().add(new MediaField("Height", String.valueOf(file.getImageSize().height)));
            }
        }
        return data;
    }

    /**
     * The files of a media indexed by resolution level (null where a level is missing); empty when
     * the media is not there.
     */
    public Vector getImageFiles(int mediaID, TrinityCollectionInfo info) {
        return imageFiles(mediaRecord(mediaID, info));
    }

    /** The files of several media of one collection, one ImageInGroup per media found. */
    public Vector getImageFiles(Vector<Long> mediaIDs, TrinityCollectionInfo info) {
        Vector<ImageInGroup> result = new Vector<ImageInGroup>();
        if (mediaIDs != null && store != null && info != null) {
            for (Long id : mediaIDs) {
                Properties media = id == null ? null : store.media(info.getUniqueCollectionID(), id);
                if (media != null) {
                    result.add(new ImageInGroup(id, imageFiles(media)));
                }
            }
        }
        return result;
    }

    /**
     * The records of a collection: one key per media that names its object (objectId), in media id
     * order. Empty when the server cannot be reached.
     */
    public Vector<ObjectKeyWrapper> getObjectKeys(TrinityCollectionInfo info) {
        Vector<ObjectKeyWrapper> keys = new Vector<ObjectKeyWrapper>();
        if (store != null && info != null) {
            for (Integer mediaId : store.mediaIds(info.getUniqueCollectionID())) {
                int objectId = InsightServerStore.getInt(store.media(info.getUniqueCollectionID(), mediaId), "objectId", -1);
                if (objectId >= 0) {
                    keys.add(new ObjectKeyWrapper(objectId, mediaId, false, false, info));
                }
            }
        }
        return keys;
    }

    /**
     * The links drawn on a media (annotations and plain links, with their region on the 0..10000
     * virtual square and their colour). The last argument, a link-type filter, takes only the
     * links of that type when given (a String).
     */
    public Vector getLinks(TrinityCollectionInfo info, int imageID, Object linkType) {
        Vector<LinkData> links = new Vector<LinkData>();
        Properties media = mediaRecord(imageID, info);
        if (media == null) {
            return links;
        }
        for (int n = 0; media.getProperty("link." + n + ".type") != null; n++) {
            String prefix = "link." + n + ".";
            String type = media.getProperty(prefix + "type").trim();
            if (linkType != null && !type.equalsIgnoreCase(linkType.toString())) {
                continue;
            }
            Rectangle region = parseRegion(media.getProperty(prefix + "region"));
            Color color = parseColor(media.getProperty(prefix + "color"));
            if ("annotation".equalsIgnoreCase(type)) {
                links.add(new AnnotationLinkData(imageID, region, color, media.getProperty(prefix + "text", "")));
            } else {
                links.add(new LinkData(imageID, region, color));
            }
        }
        return links;
    }

    /**
     * Distinct values of a field within the collection of the listeners' group (else
     * this client's collection), sorted, that match the term as the match kind says (case ignored
     * unless caseSensitive). At most maxValues of them when maxValues is positive. Listeners are
     * told of the progress.
     */
    public CriterionValue[] getUniqueList(FieldMapping fieldMapping, Vector listeners, int matchKind, String term,
            int maxValues, Object sortField, Object criteria, boolean caseSensitive) {
        TrinityCollectionInfo info = tci;
        List<ResultsProgressListener> rpls = new ArrayList<ResultsProgressListener>();
        if (listeners != null) {
            for (Object o : listeners) {
                if (o instanceof ResultsProgressListener) {
                    rpls.add((ResultsProgressListener) o);
                }
            }
        }
        for (ResultsProgressListener l : rpls) {
            l.serverContacted(store != null);
            GroupInformation g = groupOf(l);
            if (g != null && g.getTci() != null) {
                info = g.getTci();
            }
        }
        if (store == null || info == null || fieldMapping == null || fieldMapping.getFieldName() == null) {
            for (ResultsProgressListener l : rpls) {
                l.resultLoadFailed();
            }
            return null;
        }
        long deadline = waitLimit > 0 ? System.currentTimeMillis() + waitLimit : Long.MAX_VALUE;
        String wanted = term == null ? "" : (caseSensitive ? term : term.toLowerCase());
        Map<String, String> found = new TreeMap<String, String>();
        List<Integer> ids = store.objectIds(info.getUniqueCollectionID());
        int done = 0;
        for (Integer id : ids) {
            if (System.currentTimeMillis() > deadline) {
                Debug.debugOut("InsightSmartClient: unique list stopped at the wait limit", 1);
                break;
            }
            Properties record = store.object(info.getUniqueCollectionID(), id);
            String v = record == null ? null : record.getProperty(fieldMapping.getFieldName());
            if (v != null && v.trim().length() > 0) {
                String value = v.trim();
                String compared = caseSensitive ? value : value.toLowerCase();
                boolean match;
                switch (matchKind) {
                    case MATCH_EXACT: match = compared.equals(wanted); break;
                    case MATCH_STARTS_WITH: match = compared.startsWith(wanted); break;
                    default: match = compared.contains(wanted); break;
                }
                if (match) {
                    found.put(value, value);
                }
            }
            done++;
            for (ResultsProgressListener l : rpls) {
                l.setResultProgress(ids.isEmpty() ? 100 : done * 100 / ids.size());
            }
        }
        List<CriterionValue> result = new ArrayList<CriterionValue>();
        for (Map.Entry<String, String> e : found.entrySet()) {
            if (maxValues > 0 && result.size() >= maxValues) {
                break;
            }
            result.add(new CriterionValue(e.getKey(), e.getValue()));
        }
        for (ResultsProgressListener l : rpls) {
            l.setResultCounts(found.size(), result.size());
            l.resultLoadComplete();
        }
        return result.toArray(new CriterionValue[result.size()]);
    }

    // --- helpers ---------------------------------------------------------------------

    protected static GroupInformation groupOf(ResultsProgressListener l) {
        return l.getGroupInfo();
    }

    protected Properties record(int objectID, TrinityCollectionInfo info) {
        return store == null || info == null ? null : store.object(info.getUniqueCollectionID(), objectID);
    }

    protected Properties mediaRecord(long mediaID, TrinityCollectionInfo info) {
        return store == null || info == null ? null : store.media(info.getUniqueCollectionID(), mediaID);
    }

    protected FieldStandard standard(TrinityCollectionInfo info, String standardName) {
        String name = standardName;
        if (name == null && info != null) {
            name = info.getStandardName();
        }
        if (name == null && store != null && info != null) {
            name = store.collections().getProperty(info.getUniqueCollectionID() + ".standard");
        }
        return name == null ? null : getFieldStandard(name);
    }

    protected static Vector<ImageFile> imageFiles(Properties media) {
        Vector<ImageFile> files = new Vector<ImageFile>();
        if (media == null) {
            return files;
        }
        Map<Integer, ImageFile> byLevel = new LinkedHashMap<Integer, ImageFile>();
        for (int level = 0; level <= 8; level++) {
            ImageFile f = imageFile(media, level);
            if (f != null) {
                byLevel.put(level, f);
            }
        }
        for (Map.Entry<Integer, ImageFile> e : byLevel.entrySet()) {
            if (e.getKey() >= files.size()) {
                files.setSize(e.getKey() + 1);
            }
            files.set(e.getKey(), e.getValue());
        }
        return files;
    }

    protected static ImageFile imageFile(Properties media, int level) {
        String prefix = "file." + level + ".";
        String url = media.getProperty(prefix + "url");
        if (url == null) {
            return null;
        }
        Dimension size = new Dimension(InsightServerStore.getInt(media, prefix + "width", 0),
                InsightServerStore.getInt(media, prefix + "height", 0));
        return new ImageFile(size, level, url.trim(), ImageFile.getFormatTypeToInt(media.getProperty(prefix + "format", "JPEG")),
                ImageFile.getMediaTypeToInt(media.getProperty(prefix + "mediaType", "Image")));
    }

    protected static Rectangle parseRegion(String text) {
        Rectangle r = new Rectangle();
        if (text != null) {
            String[] p = text.split(",");
            if (p.length == 4) {
                try {
                    r.setBounds(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()),
                            Integer.parseInt(p[2].trim()), Integer.parseInt(p[3].trim()));
                } catch (NumberFormatException e) {
                    Debug.debugOut("InsightSmartClient: bad region " + text, 1);
                }
            }
        }
        return r;
    }

    protected static Color parseColor(String text) {
        if (text != null) {
            try {
                return Color.decode(text.trim().startsWith("#") ? text.trim() : "#" + text.trim());
            } catch (NumberFormatException e) {
                Debug.debugOut("InsightSmartClient: bad colour " + text, 1);
            }
        }
        return Color.BLACK;
    }
}
