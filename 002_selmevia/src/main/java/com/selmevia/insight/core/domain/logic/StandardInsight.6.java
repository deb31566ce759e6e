package com.selmevia.insight.core.domain.logic;

import com.talrabex.insight.server.ImageFile;
import com.selmevia.insight.core.dao.ContentDistributionDao;
import com.selmevia.insight.core.dao.MediaCollectionDao;
import com.selmevia.insight.core.dao.MediaDao;
import com.selmevia.insight.core.dao.MediaFieldDao;
import com.selmevia.insight.core.dao.MediaGroupsDao;
import com.selmevia.insight.core.dao.PresentationDao;
import com.selmevia.insight.core.dao.legacy.LegacyAnnotationDao;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaResult;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import java.net.URI;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.dao.DataAccessException;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class StandardInsight implements InsightFacade {
    private static Log log = LogFactory.getLog(StandardInsight.class);

    /**
     * Keyed by collection type. "legacy" is also used as a key for media that has no known
     * collection. Iteration follows insertion order.
     */
    protected LinkedHashMap<String, MediaDao> mediaDao;
    protected LinkedHashMap<String, MediaFieldDao> mediaFieldDao;

    protected MediaCollectionDao mediaCollectionDao;

    private MediaGroupsDao mediaGroupsDao;
    private PresentationDao presentationDao;

    protected LegacyAnnotationDao legacyAnnotationDao;
    protected ContentDistributionDao contentDistributionDao;


    /**
     * Synchronized so concurrent callers cannot interleave the collection assignment. Nothing runs
     * unless both mediaFieldDao and mediaCollectionDao are set. Once they are,
     * legacyAnnotationDao, mediaDao and contentDistributionDao are dereferenced without checks.
     */
    synchronized void initialize() {

        if (mediaFieldDao != null && mediaCollectionDao != null) {

            legacyAnnotationDao.setAllMediaCollections(mediaCollectionDao.getAllMediaCollections());
            // Assign collections to MediaDao instances
            for (String type : mediaDao.keySet()) {
                // Each MediaDao receives only the collections whose collection type equals its map
                // key. Those collections also get their media fields attached here.
                ArrayList<MediaCollection> collectionListByType = new ArrayList<MediaCollection>();
                for (MediaCollection mc : mediaCollectionDao.getAllMediaCollections()) {
                    if (type.equals(mc.getCollectionType())) {
                        log.debug("mediaDao:   " + type + " => " + mc.getAbbreviatedName() + "(" + mc.getCollectionId() + ")");
                        collectionListByType.add(mc);
                        mc.setMediaFields(getMediaFields(mc));
                    }
                }
                mediaDao.get(type).setAllMediaCollections(collectionListByType);
            }

            contentDistributionDao.setAllLocalMediaCollections(mediaCollectionDao.getLocalMediaCollections());

            log.info("LUNA field cache initialization. Please wait...");
            List<MediaField> allW4MediaFields = new ArrayList<MediaField>();
            // Calls getW4MediaFields for every collection whose type has a field DAO. The log
            // lines around it describe this as field cache initialization. Collections with a null
            // type, or no matching DAO, are skipped.
            for (MediaCollection mc : mediaCollectionDao.getAllMediaCollections()) {
                if (mc != null && mc.getCollectionType() != null && mediaFieldDao.get(mc.getCollectionType()) != null)
                    allW4MediaFields.addAll(mediaFieldDao.get(mc.getCollectionType()).getW4MediaFields(mc));
            }
            log.info("End of LUNA field cache initialization.");
        }
    }

    @Override
    public ArrayList<MediaResult> filterForMediaType(MediaSearchResult sr) {
        List<MediaResult> toReturn = sr.getResults();
        return filterForMediaType(toReturn);
    }
    @Override
    public ArrayList<MediaResult> filterForMediaType( List<MediaResult>  results) {
        ArrayList<Media.MediaType> acceptableMediaTypeList = new ArrayList<Media.MediaType>();

        acceptableMediaTypeList.add(Media.MediaType.IMAGE);

        ArrayList<MediaResult> toReturn = new ArrayList<MediaResult>();
        // Only results with a String identity in valid Luna media id format are filtered by type.
        // Those are assumed to be LuceneMediaResult. Every other result passes through unchanged.
        for (MediaResult r : results) {
            try {
                if (r.getIdentity() instanceof String
                        && InsightCoreUtils.isValidLunaMediaIdFormat((String) r.getIdentity())) {
                    LuceneMediaResult newR = (LuceneMediaResult) r;
                    for (Media.MediaType mt: acceptableMediaTypeList) {
                        // The match is case-insensitive against the enum name, and IMAGE is the
                        // only accepted type.
                        if (newR.getAttributes().get("mediaType").toString().equalsIgnoreCase(mt.toString())) {
                            toReturn.add(r);
                            break;
                        }
                    }
                } else {
                    toReturn.add(r);
                }
            } catch (DataAccessException e) {

            }
        }

        return toReturn;
    }

    public String getMediaCollectionType(String mediaId)
    {
        String mediaCollectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId);
        MediaCollection mc = mediaCollectionDao.getMediaCollection(mediaCollectionId);
        // An unknown collection maps to "legacy", which is also a key of mediaDao.
        if (mc == null) {
            return "legacy";
        }
        else {
            log.info("getCollectionType(" + mediaId + ") ->" + mediaCollectionId + " -> " + mc.getCollectionType());
            return mc.getCollectionType();
        }
    }


    @Override
    public List<MediaFieldValue> getMediaFieldValues(String mediaId) {

        Media media = null;

        log.info("Fetching media field values for media id = " + mediaId);

        // Returns null for a null id. It also returns null when a Luna media or its collection is
        // not found.
        if (mediaId == null) {
            return null;
        }

        // All-digit ids are legacy external media. Anything else is looked up through the DAO for
        // its collection type.
        if (!NumberUtils.isDigits(mediaId)) {
            String cType = getMediaCollectionType(mediaId);
            media = mediaDao.get(cType).getLunaMedia(mediaId, false);

            if (media == null || media.getCollection() == null) {
                return null;
            }
            return mediaFieldDao.get(cType).getMediaFieldValues(media);

        }
        else {
            media = mediaDao.get("legacy").getExternalMedia(mediaId);
        }

        return  media.getFieldValues();
    }


    /*
     * For Insight Library integration, return media data from external media gateway using REST API
     * of Insight library service.
     */
    @Override
    public List<ExternalMedia> getExternalMediaByUser(int userId, String libraryUrl, int pageSize, int pageOffset) {
        return getExternalMedias(userId, null, libraryUrl, pageSize, pageOffset);
    }

    /*
     * Return total media count by user using REST API. If there are none or error
     * while retrieving media, return 0.
     */
    @Override
    public int getExternalMediaCountByUser(int userId, String libraryUrl) {
        try {
            StringBuilder streamSend = new StringBuilder("userId="+userId);
            RestTemplate restTemplate = new RestTemplate();
            URI uri = new URI(libraryUrl + "/e/library/getMyMediaCount?"+ streamSend);

            ResponseEntity<String> result = restTemplate.getForEntity(uri, String.class);

            // The count arrives as a string under "total". A blank body or any failure yields 0.
            if (StringUtils.isNotBlank(result.getBody())) {
                JSONObject mediaCountJson = new JSONObject(result.getBody());
                return Integer.parseInt(mediaCountJson.getString("total"));
            }
        } catch (Exception e) {
            log.error("Error in getExternalMediaCountByUser(..)", e);
            e.printStackTrace();
        }

        return 0;
    }

    /*
     * Return the media by id. Wraps the list variant of getExternalMediaDetails(...).
     */
    @Override
    public ExternalMedia getExternalMediaDetails(String mediaId, int userId, String libraryUrl, boolean loadFullDetails) {
        List<String> mediaIdList = new ArrayList<String>();
        mediaIdList.add(mediaId);
        List<ExternalMedia> externalMediaList = getExternalMediaDetails(mediaIdList, userId, libraryUrl, loadFullDetails);
        // Returns null when the service call failed, returned nothing, or the id was not matched.
        if (externalMediaList != null && externalMediaList.size() > 0)
            return externalMediaList.get(0);
        return null;
    }

    @Override
    public List<ExternalMedia> getExternalMediaDetails(List<String> mediaIdList, int userId, String libraryUrl, boolean loadFullDetails) {
        // This stays null on error or on a blank body, so callers get null rather than an empty
        // list.
        List<ExternalMedia> externalMediaList = null;
        try {
            StringBuilder streamSend = new StringBuilder();
            // userId is sent only when positive, and loadFully only when true.
            if (userId > 0)
                streamSend.append("userId="+userId).append("&");
            if (loadFullDetails)
                streamSend.append("loadFully="+ URLEncoder.encode(Boolean.toString(loadFullDetails)));
            for(String mediaId : mediaIdList) {
                // DEFAULT~0~0 ids are sent to the service as their numeric media id. The list
                // entry itself is left in its original form for the matching below.
                if(mediaId.startsWith("DEFAULT~0~0"))
                    mediaId = String.valueOf(InsightCoreUtils.getMediaIdFromLunaMediaId(mediaId));

                streamSend.append("&mediaId="+ URLEncoder.encode(mediaId));
            }
            URI uri = new URI(libraryUrl + "/e/library/getMyMediaDetails?"+ streamSend);
            RestTemplate restTemplate = new RestTemplate();
            ResponseEntity<String> result = restTemplate.getForEntity(uri, String.class);
            if (StringUtils.isNotBlank(result.getBody())) {
                JSONArray mediaListJson = new JSONArray(result.getBody());
                externalMediaList = new ArrayList<ExternalMedia>();
                int n = mediaListJson.length();
                for (int i = 0; i < n; i++) {
                    JSONObject mediaJsonObject = mediaListJson.getJSONObject(i);
                    // Storing the position of the mediaId
                    ExternalMedia externalMedia = constructExternalMedia(mediaJsonObject);
                    // Response order may differ from the request order, so each item is matched
                    // back to its requested position. The built object id is tried first because
                    // it matches requested ids in the DEFAULT~0~0 form. Plain numeric ids fall
                    // back to the media id. mediaIdList still holds the original strings, since
                    // the loop above only reassigned its local copy.
                    int mediaIndex = mediaIdList.indexOf(externalMedia.getObjectId().toString());
                    if(mediaIndex == -1)
                        mediaIndex = mediaIdList.indexOf(String.valueOf(externalMedia.getMediaId()));
                    // inserting at the index available else add to the end
                    if(mediaIndex != -1 && mediaIndex < externalMediaList.size())
                        externalMediaList.add(mediaIndex, externalMedia);
                    else
                        externalMediaList.add(externalMedia);

                }
            }

        }
        catch (Exception e) {
            log.error("Error in getExternalMediaDetails(....)", e);
            e.printStackTrace();
        }

        return externalMediaList;

    }

    /**
     * mediaId, fileName, status and type are read unconditionally, so a missing key or a
     * non-numeric value throws. The callers catch this and stop processing the whole response at
     * that item. Other keys are optional.
     */
    private ExternalMedia constructExternalMedia(JSONObject mediaJsonObject) throws NumberFormatException, JSONException {
        ExternalMedia externalMedia = new ExternalMedia();
        externalMedia.setMediaId(Integer.parseInt(mediaJsonObject.getString("mediaId")));
        externalMedia.setObjectId(InsightCoreUtils.constructMediaId("DEFAULT~0~0",
                "", mediaJsonObject.getString("mediaId")));
        externalMedia.setMediaSource("Luna");
        // fileName is only the fallback display title. It is overwritten below when "title" is
        // present.
        externalMedia.setDisplayTitle(mediaJsonObject.getString("fileName"));
        if (mediaJsonObject.has("urlSize0")) {
            externalMedia.setUrlSize0(mediaJsonObject.getString("urlSize0"));
        }
        if (mediaJsonObject.has("urlSize1")) {
            externalMedia.setUrlSize1(mediaJsonObject.getString("urlSize1"));
        }
        if (mediaJsonObject.has("urlSize2")) {
            externalMedia.setUrlSize2(mediaJsonObject.getString("urlSize2"));
        }
        if (mediaJsonObject.has("urlSize3")) {
            externalMedia.setUrlSize3(mediaJsonObject.getString("urlSize3"));
        }
        if (mediaJsonObject.has("urlSize4")) {
            externalMedia.setUrlSize4(mediaJsonObject.getString("urlSize4"));
        }
        if (mediaJsonObject.has("urlSize5")) {
            externalMedia.setUrlSize5(mediaJsonObject.getString("urlSize5"));
        }
        if (mediaJsonObject.has("urlSize6")) {
            externalMedia.setUrlSize6(mediaJsonObject.getString("urlSize6"));
        }
        if (mediaJsonObject.has("urlSize7")) {
            externalMedia.setUrlSize7(mediaJsonObject.getString("urlSize7"));
        }
        if (mediaJsonObject.has("urlSize8")) {
            externalMedia.setUrlSize8(mediaJsonObject.getString("urlSize8"));
        }
        if (mediaJsonObject.has("urlSize9")) {
            externalMedia.setUrlSize9(mediaJsonObject.getString("urlSize9"));
        }
        if (mediaJsonObject.has("urlSize10")) {
            externalMedia.setUrlSize10(mediaJsonObject.getString("urlSize10"));
        }
        if (mediaJsonObject.has("urlSource")) {
            externalMedia.setUrlSource(mediaJsonObject.getString("urlSource"));
        }
        externalMedia.setStatus(Integer.parseInt(mediaJsonObject.getString("status")));
        externalMedia.setType(ImageFile.getMediaTypeToString(mediaJsonObject.getInt("type")));
        if (mediaJsonObject.has("title")) {
            externalMedia.setDisplayTitle(mediaJsonObject.getString("title"));
        }
        if (mediaJsonObject.has("description")) {
            externalMedia.setDescription(mediaJsonObject.getString("description"));
        }
        if (mediaJsonObject.has("copyright")) {
            externalMedia.setCopyright(mediaJsonObject.getString("copyright"));
        }

        if(mediaJsonObject.has("fields")) {
            JSONObject fieldGroupObj = mediaJsonObject.getJSONObject("fields");
            List<MediaFieldValue> fieldValueList = new ArrayList<MediaFieldValue>();
            // MEDIA_CUSTOM comes in two shapes. The first is an object of name to string, or name
            // to array of strings, where non-string array entries are skipped. The second is an
            // array of objects, each mapping names to strings.
            if(fieldGroupObj.has(MediaField.fieldGroupType.MEDIA_CUSTOM.toString())) {
                Object jsonObj = fieldGroupObj.get(MediaField.fieldGroupType.MEDIA_CUSTOM.toString());
                if(jsonObj instanceof JSONObject) {

                    JSONObject fieldList = fieldGroupObj.getJSONObject(MediaField.fieldGroupType.MEDIA_CUSTOM.toString());
                    @SuppressWarnings("unchecked")
                    Iterator<String> fieldIterator = fieldList.keys();
                    while (fieldIterator.hasNext() ) {
                        String name = fieldIterator.next();
                        Object json = fieldList.get(name);
                        if(json instanceof JSONArray) {
                            JSONArray arr =  (JSONArray)json;
                            for(int j=0;j<arr.length();j++)
                            {
                                Object obj = (Object)arr.get(j);
                                if(obj instanceof java.lang.String) {
                                    String value = (String)obj;
                                    MediaField field = new MediaField(1,1, name, name, 1, MediaField.fieldGroupType.MEDIA_CUSTOM.toString(),MediaField.fieldGroupType.MEDIA_CUSTOM);
                                    MediaFieldValue mfv = new MediaFieldValue(field, value);
                                    fieldValueList.add(mfv);
                                }
                            }
                        }
                        else {
                            String value = fieldList.getString(name);
                            MediaField field = new MediaField(1,1, name, name, 1, MediaField.fieldGroupType.MEDIA_CUSTOM.toString(),MediaField.fieldGroupType.MEDIA_CUSTOM);
                            MediaFieldValue mfv = new MediaFieldValue(field, value);
                            fieldValueList.add(mfv);
                        }
                    }
                }
                else if(jsonObj instanceof JSONArray) {
                    JSONArray fieldList = fieldGroupObj.getJSONArray(MediaField.fieldGroupType.MEDIA_CUSTOM.toString());
                    for(int j=0;j<fieldList.length();j++)
                    {
                        JSONObject obj = fieldList.getJSONObject(j);
                        @SuppressWarnings("unchecked")
                        Iterator<String> it = obj.keys();
                        while(it.hasNext())
                        {
                            String name = it.next();
                            String value = (String)obj.get(name);
                            MediaField field = new MediaField(1,1, name, name, 1, MediaField.fieldGroupType.MEDIA_CUSTOM.toString(),MediaField.fieldGroupType.MEDIA_CUSTOM);
                            MediaFieldValue mfv = new MediaFieldValue(field, value);
                            fieldValueList.add(mfv);
                        }
                    }
                }

            }
            // IPTC, XMP and EXIF groups must be JSON objects with string values. Values are
            // appended after the custom ones, in the order custom, IPTC, XMP, EXIF.
            if(fieldGroupObj.has(MediaField.fieldGroupType.MEDIA_IPTC.toString())) {
                JSONObject fieldList = fieldGroupObj.getJSONObject(MediaField.fieldGroupType.MEDIA_IPTC.toString());
                @SuppressWarnings("unchecked")
                Iterator<String> fieldIterator = fieldList.keys();
                while (fieldIterator.hasNext() ) {
                    String name = fieldIterator.next();
                    String value = fieldList.getString(name);
                    MediaField field = new MediaField(1,1, name, name, 1, MediaField.fieldGroupType.MEDIA_IPTC.toString(),MediaField.fieldGroupType.MEDIA_IPTC);
                    MediaFieldValue mfv = new MediaFieldValue(field, value);
                    fieldValueList.add(mfv);
                }
            }
            if(fieldGroupObj.has(MediaField.fieldGroupType.MEDIA_XMP.toString())) {
                JSONObject fieldList = fieldGroupObj.getJSONObject(MediaField.fieldGroupType.MEDIA_XMP.toString());
                @SuppressWarnings("unchecked")
                Iterator<String> fieldIterator = fieldList.keys();
                while (fieldIterator.hasNext() ) {
                    String name = fieldIterator.next();
                    String value = fieldList.getString(name);
                    MediaField field = new MediaField(1,1, name, name, 1, MediaField.fieldGroupType.MEDIA_XMP.toString(),MediaField.fieldGroupType.MEDIA_XMP);
                    MediaFieldValue mfv = new MediaFieldValue(field, value);
                    fieldValueList.add(mfv);
                }
            }
            if(fieldGroupObj.has(MediaField.fieldGroupType.MEDIA_EXIF.toString())) {
                JSONObject fieldList = fieldGroupObj.getJSONObject(MediaField.fieldGroupType.MEDIA_EXIF.toString());
                @SuppressWarnings("unchecked")
                Iterator<String> fieldIterator = fieldList.keys();
                while (fieldIterator.hasNext() ) {
                    String name = fieldIterator.next();
                    String value = fieldList.getString(name);
                    MediaField field = new MediaField(1,1, name, name, 1, MediaField.fieldGroupType.MEDIA_EXIF.toString(),MediaField.fieldGroupType.MEDIA_EXIF);
                    MediaFieldValue mfv = new MediaFieldValue(field, value);
                    fieldValueList.add(mfv);
                }
            }
            // Field values are set only when "fields" exists. Without it, the media's field values
            // are left untouched.
            externalMedia.setFieldValues(fieldValueList);
        }


        return externalMedia;
    }

    /**
     * When mediaIds is non-empty, paging is not sent. Otherwise os and pageSize are sent instead.
     */
    private List<ExternalMedia> getExternalMedias(int userId, List<String> mediaIds, String libraryUrl, int pageSize, int pageOffset) {
        List<ExternalMedia> list = new ArrayList<ExternalMedia>();
        try {

            StringBuilder streamSend = new StringBuilder("userId="+userId);
            if(mediaIds != null && !mediaIds.isEmpty()) {
                for(String mediaId : mediaIds) {
                    streamSend.append("&mediaId="+ URLEncoder.encode(mediaId));
                }
            }
            else {
                streamSend.append("&os="+ URLEncoder.encode(String.valueOf(pageOffset)));
                streamSend.append("&pageSize="+ URLEncoder.encode(String.valueOf(pageSize)));
            }

            RestTemplate restTemplate = new RestTemplate();
            URI uri = new URI(libraryUrl + "/e/library/getMyMedia?"+ streamSend);
            ResponseEntity<String> result = restTemplate.getForEntity(uri, String.class);
            if (StringUtils.isNotBlank(result.getBody())) {
                JSONArray mediaJsonArray = new JSONArray(result.getBody());
                int totalMedias = mediaJsonArray.length();
                // Items are added as they are parsed. If parsing fails partway, the items read
                // before the failure are still returned.
                for (int i = 0; i < totalMedias; i++) {
                    JSONObject mediaJsonObject = mediaJsonArray.getJSONObject(i);
                    ExternalMedia externalMedia = constructExternalMedia(mediaJsonObject);
                    list.add(externalMedia);
                }
            }
        }
        catch (Exception e) {
            log.error("Error in getExternalMedias(.....)", e);
            e.printStackTrace();
        }

        return list;
    }


    @Override
    public List<ExternalMedia> getExternalMedias(int userId, List<String> mediaIds) {
        List<ExternalMedia> list = new ArrayList<ExternalMedia>();
        // Only numeric ids go into the unquoted IN list
        List<String> numericIds = new ArrayList<String>();
        // Example: userId 7 with ids ["3","x","9"] builds "... OBJECTOWNERID= 7 AND MEDIAID IN
        // (3,9) ".
        for (String id : mediaIds) {
            if (NumberUtils.isDigits(id)) {
                numericIds.add(id);
            }
        }
        StringBuffer query = new StringBuffer("SELECT * FROM EXTERNALMEDIA WHERE OBJECTOWNERID= "+userId+" AND MEDIAID IN (");
        int size = numericIds.size();
        for (int i = 0; i < size; i++) {
            query.append(numericIds.get(i));
            if (i < size - 1) {
                query.append(",");
            }
        }
        query.append(") ");
        // Every MediaDao runs the same query, and the results are concatenated in map order.
        Collection<MediaDao> c = mediaDao.values();
        Iterator<MediaDao> it = c.iterator();
        try {
            while (it.hasNext()) {
                MediaDao md = it.next();
                List<ExternalMedia> sublist = md.getExternalMedias(query.toString());
                if (sublist != null && sublist.size() > 0) {
                    list.addAll(sublist);
                }
            }
        }
        catch (SQLException e) {
            log.error("Error while loading external media for user " + userId, e);
            // An SQLException returns null, discarding any results already collected from earlier
            // DAOs.
            list = null;
            e.printStackTrace();
        }

        return list;
    }

    @Override
    public void removeExternalMedia(List<ExternalMedia> mediaList) {
        try {
            // Group and slide references are deleted before the media rows themselves. Any
            // exception is logged and stops the remaining steps. Steps already done are not undone
            // here.
            for(ExternalMedia media: mediaList) {
                mediaGroupsDao.deleteMediaGroupsMedia(String.valueOf(media.getMediaId()));
                presentationDao.deleteSlideImagesByMediaId(String.valueOf(media.getMediaId()));
            }
            Collection<MediaDao> c = mediaDao.values();
            Iterator<MediaDao> it = c.iterator();
            while (it.hasNext()) {
                MediaDao md = it.next();
                // Null entries in the map are skipped.
                if (md != null) {
                    md.removeExternalMedia(mediaList);
                }
            }

        }
        catch(Exception e) {
            e.printStackTrace();
            log.error("Error while deleting the external media files", e);
        }

    }

}
