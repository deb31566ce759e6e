package com.selmevia.insight.core.domain.logic;
import com.selmevia.inscribe.domain.PublishEntity;
import com.selmevia.inscribe.domain.SharedSchema;
import com.selmevia.insight.core.dao.MediaDao;
import com.selmevia.insight.core.dao.ResumptionTokenDao;
import com.selmevia.insight.core.dao.TinyUrlDao;
import com.selmevia.insight.core.dao.http.LibraryHttpDao;
import com.selmevia.insight.core.dao.lucene.LunaMediaDAO;
import com.selmevia.insight.core.dao.lucene.SolrServerAnnotationDAO;
import com.selmevia.insight.core.domain.ActivityResult;
import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.TinyUrl;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.iiif.ChangeCollection;
import com.selmevia.insight.core.domain.iiif.ChangeItem;
import com.selmevia.insight.core.domain.iiif.ChangeObject;
import com.selmevia.insight.core.domain.iiif.ChangePage;
import com.selmevia.insight.core.domain.iiif.ChangeResource;
import com.selmevia.insight.core.domain.search.AnnotationSearchResult;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.Result;
import com.selmevia.insight.core.domain.search.SearchFieldValue;
import com.selmevia.insight.core.domain.search.SearchValue;
import com.selmevia.insight.core.domain.search.lucene.LuceneAnnotationResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneSearchResult;
import com.selmevia.insight.core.lucene.AnnotationSearcher;
import com.selmevia.insight.core.search.facet.W4Facets;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.publisher.common.domain.PublisherAnnotation;
import com.selmevia.publisher.common.domain.PublisherMedia;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StandardInsight implements InsightFacade {

    /**
     * Standard logging.
     */
    private static Log log = LogFactory.getLog(StandardInsight.class);

    /**
     * A value of -1 means unset. Only a positive value overrides the searcher's own default.
     */
    private int searchDist = -1; //the word distance for search annotations
    private int maxCharDist = -1; //the character distance for search annotations

    /**
     * Keyed by collection type, as returned by getMediaCollectionType.
     */
    protected LinkedHashMap<String, MediaDao> mediaDao;
    protected LunaMediaDAO<W4Facets, String> lunaMediaDAO;
    private TinyUrlDao tinyUrlDao;
    private ResumptionTokenDao resumptionTokenDao;
    private LibraryHttpDao libraryHttpDao;
    private SolrServerAnnotationDAO solrAnnotationDao;

    protected boolean isLuna7 = true;

    /**
     * {@inheritDoc}
     */
    @Override
    public ChangeCollection getChangeCollection(String iiifBaseUrl, String collectionId, int pageSize){

        List<String> cids = new ArrayList<String>();
        cids.add(collectionId);
        // Pages are numbered from 0, so "first" is page 0 and "last" is the page number the DAO
        // reports for this page size.
        int lastPageNo = libraryHttpDao.getLastActivityPageNo(cids, pageSize);
        ChangeCollection c = new ChangeCollection(iiifBaseUrl, collectionId, new ChangeObject(iiifBaseUrl+"activitystream/collection/"+collectionId+"/page/"+lastPageNo, "OrderedCollectionPage"));

        c.setTotalItems(libraryHttpDao.getActivityTotal(cids));
        c.setFirst(new ChangeObject(iiifBaseUrl+"activitystream/collection/"+collectionId+"/page/"+0,"OrderedCollectionPage"));
        List<ChangeResource> res = new ArrayList<ChangeResource>();
        // The same schema is linked twice: as JSON through "?json=1", and as XML without it.
        ChangeResource dataset = new ChangeResource(iiifBaseUrl+"schema/"+collectionId+"?json=1","Dataset");
        dataset.setFormat("application/json");
        dataset.setConformsTo("LunaCollectionSchema");
        res.add(dataset);
        ChangeResource collectionSchema = new ChangeResource(iiifBaseUrl+"schema/"+collectionId,"Dataset");
        collectionSchema.setFormat("application/xml");
        collectionSchema.setConformsTo("LunaCollectionSchema");
        res.add(collectionSchema);
        c.setSeeAlso(res);
        return c;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ChangePage getChangePage(String iiifBaseUrl, List<String> collectionIds, int pageNo, int pageSize){
        ActivityResult ar = getPublishActivities(collectionIds, pageNo, pageSize);
        List<PublishEntity> entities = ar.getEntities();
        ArrayList<ChangeItem> items = new ArrayList<>();
        if (entities != null) {
            for (PublishEntity entity : entities) {
                // Each item points at the manifest of the entity's first id. Start and end time
                // are both the entity timestamp.
                ChangeItem thisItem = new ChangeItem(entity.getActionTypeString(), entity.getTimestamp(), new ChangeObject(iiifBaseUrl + "m/" + (String) entity.getIds().get(0) + "/manifest", "Manifest"));
                thisItem.setEndTime(entity.getTimestamp());
                items.add(thisItem);
            }
        }
        int lastPageNo = ar.getLastPageNumber();
        // The previous link exists only past page 0 and the next link only before lastPageNo. All
        // URLs use the first collection id only.
        ChangePage page = new ChangePage(iiifBaseUrl, collectionIds.get(0), pageNo, (pageNo > 0) ? new ChangeObject(iiifBaseUrl + "activitystream/collection/" + collectionIds.get(0) + "/page/" + (pageNo - 1), "OrderedCollectionPage") : null, items);

        if(pageNo < lastPageNo) {
            page.setNext(new ChangeObject(iiifBaseUrl+"activitystream/collection/"+collectionIds.get(0)+"/page/"+(pageNo+1), "OrderedCollectionPage"));
        }

        //setting up the corresponding collection object
        List<ChangeObject> partOfs = new ArrayList<ChangeObject>();
        partOfs.add(new ChangeObject(iiifBaseUrl+"activitystreams/"+collectionIds.get(0),"OrderedCollectionPage"));
        page.setPartOf(partOfs);
        return page;
    }


    @Override
    public ActivityResult getPublishActivities(List<String> collectionIds, int pageNo, int pageSize){
        return libraryHttpDao.getPublishEntities(collectionIds, pageNo, pageSize);
    }

    @Override
    public SharedSchema getSharedSchema(String iiifBaseUrl, String collectionId){
        SharedSchema ss = libraryHttpDao.getSharedSchema(collectionId);
        System.out.println(ss.toXML());
        return ss;
    }

    @Override
    public Schema getSchema(String iiifBaseUrl, String collectionId){
        Schema ss = libraryHttpDao.getSchema(collectionId);
        System.out.println(ss.toXML());
        return ss;
    }
    //------------------------ ANNOTATIONS
    // SOLR   --------------------------------------------------------------

    /**
     * find the annotations/hotspots of this media
     * @param mediaId
     * @return
     */
    private List<PublisherAnnotation> findAnnotationsByMediaId(String mediaId) {
        return solrAnnotationDao.findByMediaId(mediaId);
    }

    private List<PublisherAnnotation> findAnnotationsByCanvas(String canvasUri){
        return solrAnnotationDao.findByCanvasUri(canvasUri);
    }


    private List<PublisherAnnotation> findAnnotationsByManifest(String manifestUri){
        return solrAnnotationDao.findByManifestUri(manifestUri);
    }

    private List<PublisherAnnotation> findAnnotationsByCollection(String colUri){
        return solrAnnotationDao.findByCollectionUri(colUri);
    }

    /**
     * find the list of annotation using canvas or manifest uri
     * @param uri  the canvas or manifest uri
     * @param user
     * @return
     */
    @Override
    public List<Annotation> getAnnotationsByUri(String uri, User user) {
        // The uri is tried both as a manifest and as a canvas. Matches from both are appended
        // without removing duplicates, and each one is reloaded by id.
        List<PublisherAnnotation> manifestAnnots = findAnnotationsByManifest(uri);
        List<PublisherAnnotation> canvasAnnots = findAnnotationsByCanvas(uri);

        List<Annotation> toReturn = new ArrayList<Annotation>();

        if (manifestAnnots != null) {
            for(PublisherAnnotation pa : manifestAnnots){
                toReturn.add(getAnnotation(pa.getId(), user));
            }
        }
        if (canvasAnnots != null) {
            for(PublisherAnnotation pa : canvasAnnots) {
                toReturn.add(getAnnotation(pa.getId(), user));
            }
        }
        return toReturn;
    }

    /**
     * find the list of annotation using the media query criteria
     * @param mediaCriteria, media query criteria
     * @param offset, current offset, will be start index
     * @param pageSize,
     * @return
     */
    @Override
    public List<Annotation> getAnnotationsByCriteria(MediaSearchCriteria mediaCriteria, int offset, int pageSize) {
        initAnnotationIndex();
        List<PublisherAnnotation> paList = solrAnnotationDao.find(mediaCriteria, offset, pageSize);
        List<SearchFieldValue> searchFieldValues = mediaCriteria.getSearchFieldValues();
        // Only the first search field value is read. The criteria must hold at least one.
        SearchFieldValue fv = searchFieldValues.get(0);

        //add each term to the list
        List<String> terms = new ArrayList<String>();
        List<SearchValue> svs = fv.getSearchValues();
        for (SearchValue sv : svs) {
            terms.add(sv.getValue());
        }

        User user = null;
        if (mediaCriteria.getAuthenticable() instanceof User) {
            user = (User)mediaCriteria.getAuthenticable();
        }

        if (paList != null) {
            List<Integer> idList = new ArrayList<Integer>();
            for (PublisherAnnotation pa : paList) {
                // Only ids greater than zero are passed on to getAnnotations.
                if (pa.getId() > 0 ) {
                    idList.add(pa.getId());
                }
            }

            return getAnnotations(idList, user);
        }

        // Null is returned only when the DAO returns null. An empty match still goes through
        // getAnnotations.
        return null;
    }


    @Override
    public MediaSearchResult findMediaByAnnotation(MediaSearchCriteria criteria, int offset, int maximumNumberOfDocuments, boolean useParentDoc) {

        MediaSearchResult msr = null;
        if (useParentDoc) {
            LuceneSearchResult searchResult = solrAnnotationDao.findMediaIdsByAnnotationUsingParentDoc(criteria, offset, maximumNumberOfDocuments);

            List<String> mediaIdList = new ArrayList<String>();
            if (searchResult != null ) {
                List<LuceneMediaResult> mediaResults = (List<LuceneMediaResult>)searchResult.getResults();
                for (LuceneMediaResult sr : mediaResults) {
                    mediaIdList.add((String)sr.getAttributes().get(PublisherAnnotation.MEDIA_ID));
                }
            }

            // msr stays null when no media ids were found.
            if (mediaIdList != null && mediaIdList.size() > 0) {
                msr = mediaSearchByIds(criteria.getAuthenticable(), mediaIdList);
                // The total comes from the search result, not from the page size, so paging
                // reflects every match.
                msr.setTotalNumberOfResults(searchResult.getTotalNumberOfResults());
            }

        } else {
            List<String> mediaIdList = solrAnnotationDao.findMediaIdsByAnnotation(criteria);

            if (mediaIdList != null && mediaIdList.size() > 0) {
                // The offset pages through the full id list. With 25 ids, offset 20 and maximum
                // 10, ids 20..24 are searched and the total is reported as 25.
                List<String> idsToSearch = mediaIdList.subList(offset, Math.min(offset + maximumNumberOfDocuments, mediaIdList.size()));
                msr = mediaSearchByIds(criteria.getAuthenticable(), idsToSearch);
                msr.setTotalNumberOfResults(mediaIdList.size());
            }
        }

        return msr;
    }

    /**
     * Find the annotations using the term inside a w4 search query
     * The multiple terms are in the same list.
     * * the terms meant as an "AND" query
     *
     * @param criteria
     * @param offset
     * @param pageSize
     * @return
     */
    @Override
    public AnnotationSearchResult findAnnotations(MediaSearchCriteria criteria, int offset, int pageSize) {

        AnnotationSearchResult asr = null;

        //get the values
        List<SearchFieldValue> searchFieldValues = criteria.getSearchFieldValues();
        SearchFieldValue fv = searchFieldValues.get(0);
        List<String> terms = new ArrayList<String>();
        List<SearchValue> svs = fv.getSearchValues();
        for (SearchValue sv : svs) {
            // StringUtils.split breaks each value on whitespace, so the single value "red barn"
            // gives two terms and takes the AND branch below.
            terms.addAll(Arrays.asList(StringUtils.split(sv.getValue())));
        }

        //multiple terms in the query annotation search. This is an "AND" Query
        if ( terms.size() > 1) {
            return findAnnotations(terms, offset, pageSize, criteria);
        } else {

            asr= solrAnnotationDao.findAnnotations(criteria, offset, pageSize);

            if (asr != null) {
                User user = null;
                if (criteria.getAuthenticable() instanceof User) {
                    user = (User)criteria.getAuthenticable();
                }

                long startTime = System.currentTimeMillis();
                Map<Integer, LuceneAnnotationResult> idResultMap = new HashMap<Integer, LuceneAnnotationResult>();

             //populate the DB annotation values
                for (Result result : asr.getResults()) {
                    if (result instanceof LuceneAnnotationResult ) {
                        LuceneAnnotationResult lar = (LuceneAnnotationResult)result;
                        // Results are keyed by their numeric id so each loaded Annotation can be
                        // matched back to its hit. A repeated id keeps only the last hit.
                        idResultMap.put(Integer.parseInt((String)lar.getId()), lar);
                    }
                }

                List<Annotation> annos = getAnnotations(new ArrayList<Integer>(idResultMap.keySet()), user);


                // Annotations that failed to load come back null and are skipped, which leaves
                // their hits without values.
                for (Annotation anno : annos) {
                    if (anno != null)
                        idResultMap.get(((Annotation)anno).getId()).setValues(anno);
                }
                System.out.println("[jqp] annotation query time: " + (System.currentTimeMillis() - startTime) + "ms count:" + asr.getResults().size());
            }
        }
        return asr;
    }




    /**
     * Find the annotations using the terms
     * The multiple terms are in the same list.
     * * the terms meant as an "AND" query
     *
     * @param terms
     * @param offset
     * @param pageSize
     * @return
     */
    @Override
    public AnnotationSearchResult findAnnotations(List<String> terms, int offset, int pageSize, MediaSearchCriteria criteria) {
        return findAnnotationGroupInMedia(terms, null, offset, pageSize, criteria);
    }

    /**
     * Find the annotations using the terms
     * The multiple terms are in the same list.
     * * the terms meant as an "AND" query
     *
     * @param terms
     * @param mediaIds
     * @param offset
     * @param pageSize
     * @return
     */
    @Override
    public AnnotationSearchResult findAnnotationGroupInMedia(List<String> terms, List<String> mediaIds, int offset, int pageSize, MediaSearchCriteria criteria) {
       long startTime = System.currentTimeMillis();
       AnnotationSearcher searcher = new AnnotationSearcher(terms, solrAnnotationDao, this, criteria, offset, pageSize);

       // A distance is passed on only when positive, so the -1 default leaves the searcher's
       // setting in place.
       if (searchDist > 0 ) {
           searcher.setD(searchDist);
       }

       if (maxCharDist > 0 ) {
           searcher.setMaxCharDist(maxCharDist);
       }

       AnnotationSearchResult foundAnnos = null;
       if (mediaIds != null) {
           foundAnnos = searcher.doSearch(mediaIds);
       } else {
           foundAnnos = searcher.doSearch();
       }
       if (foundAnnos != null && foundAnnos.getResults() != null) {
          log.debug("[jqp] annotation query time: " + (System.currentTimeMillis() - startTime) + "ms count:" + foundAnnos.getResults().size());
       }
       return  foundAnnos;
    }

    /**
     * get a list of media id which contains the annotation text on the terms
     * @param terms
     * @param offset
     * @param pageSize
     * @return
     */
    @Override
    public List<String> findMediaIdsByAnnotations(List<String> terms, int offset, int pageSize, MediaSearchCriteria criteria) {
        if (terms == null) {
            return null;
        }
        AnnotationSearcher searcher = new AnnotationSearcher(terms, solrAnnotationDao, this, criteria, offset, pageSize);

        // Only the word distance is applied here; maxCharDist is not passed to this searcher.
        if (searchDist > 0 ) {
            searcher.setD(searchDist);
        }

        return searcher.findMediaIds();
    }


    /**
     * A failed save is logged and not rethrown, so callers carry on as if it had succeeded.
     */
    private void saveAnnotationToSolr(PublisherAnnotation pa) {
        try {
            solrAnnotationDao.save(pa);
        } catch (Exception e) {
            log.error("Could not save annotation to SOLR: " + pa.getId(), e);
        }
    }

    /**
     * Same as the single save: a failure for the whole batch is only logged, with the batch size.
     */
    private void saveAnnotationsToSolr(List<PublisherAnnotation> pas) {
        try {
            solrAnnotationDao.save(pas);
        } catch (Exception e) {
            log.error("Could not save annotation to SOLR: # of annotations in this batch: " + pas.size(), e);
        }
    }

    private void deleteAnnotationByUriFromSolr(String annotationUri) {
        ArrayList<String> list = new ArrayList<String>();
        list.add(annotationUri);
        solrAnnotationDao.deleteByUriList(list);
    }


    /**
     * delete annotation from SOLR, this only works if the list is not null.
     * @param list
     */
    private void deleteAnnotationsByUriFromSolr(List<String> list) {
        // A null list is ignored. Any other list, even an empty one, is sent to the DAO.
        if (list != null)
            solrAnnotationDao.deleteByUriList(list);
    }


    private void deleteAnnotationsByCanvasFromSolr(String canvasUri) {
        List<PublisherAnnotation>  pas = findAnnotationsByCanvas(canvasUri);
        ArrayList<String> list = new ArrayList<String>();
        // Annotations are deleted by URI, so every annotation found on the canvas is first turned
        // into its URI.
        for(PublisherAnnotation pa : pas){
            list.add(String.valueOf(pa.getAnnotationUri()));
        }
        solrAnnotationDao.deleteByUriList(list);
    }

    @Override
    public void deleteAnnotationsByMediaIdFromSolr(String mediaId) {
        solrAnnotationDao.deleteByMediaId(mediaId);
    }

    /**
     * get the field value
     *
     * @param media
     * @param displayName
     * @return
     */
    @Override
    public String getFieldValueByMedia(Media media, String displayName) {
        // A null media gives null, while a null or unmatched display name gives "".
        if (media == null) return null;
        List<MediaFieldValue> mfv = media.getFieldValues();
        Iterator it = mfv.iterator();
        // Field display names are matched first. The special names urlSize*, urlSource and
        // displayTitle apply only when no field has that display name.
        if(displayName!=null) {
            while (it.hasNext()) {
                MediaFieldValue m = (MediaFieldValue) it.next();
                if (displayName.equals(m.getField().getDisplayName())) {
                    return m.getValue().toString();
                }
            }

            Vector<String> imageExportUrls = getExportUrls(media);
            if(displayName.startsWith("urlSize")) {
                int requestedResolution = NumberUtils.toInt(displayName.substring(7));
                // "urlSize" is seven characters long, so the suffix is the index: "urlSize2" asks
                // for entry 2. A suffix that does not parse gives 0. An index past the end is
                // clamped to the last entry, so "urlSize4" with three URLs returns index 2.
                return imageExportUrls.get(imageExportUrls.size()>requestedResolution?requestedResolution:imageExportUrls.size()-1);
            } else if (displayName.equals("urlSource")) {
                return UrlUtils.stripAllParameters(((LunaMedia) media).getUrlSource());
            } else if (displayName.equals("displayTitle")) {
                return media.getDisplayTitle();
            }
        }

        return "";
    }

    /**
     * get the field value
     *
     * @param mr
     * @param displayName
     * @param cred
     * @return
     */
    @Override
    public String getFieldValueByMedia(MediaResult mr, String displayName, Credentials cred) {
        if (mr == null) return null;
        List<MediaFieldValue> mfv = mr.getFieldValues();
        Iterator it = mfv.iterator();
        if(displayName!=null) {
            while (it.hasNext()) {
                MediaFieldValue m = (MediaFieldValue) it.next();
                if (displayName.equals(m.getField().getDisplayName())) {
                    return m.getValue().toString();
                }
            }

            Media media = null;
            //if the value asked for is NOT a MediaResultField.
            String mediaId = String.valueOf(mr.getIdentity());
            // The full Media is loaded only once no result field matched, because the export URLs
            // and display title come from it.
            media = this.getMedia(cred, mediaId, true);

            Vector<String> imageExportUrls = getExportUrls(media);
            if(displayName.startsWith("urlSize")) {
                int requestedResolution = NumberUtils.toInt(displayName.substring(7));
                // Same clamping as the Media overload: with URLs at indexes 0..2, "urlSize9"
                // returns index 2 and "urlSizeAbc" returns index 0.
                return imageExportUrls.get(imageExportUrls.size()>requestedResolution?requestedResolution:imageExportUrls.size()-1);
            } else if (displayName.equals("urlSource")) {
                return UrlUtils.stripAllParameters(((LunaMedia) mr).getUrlSource());
            } else if (displayName.equals("displayTitle")) {
                return media.getDisplayTitle();
            }
        }
        return "";
    }

    /**
     * get the export urls of a permitted media result, an empty list otherwise
     * @param lm
     * @return
     */
    @Override
    public Vector<String> getExportUrls(LuceneMediaResult lm) {
        // Only permitted results get URLs. Otherwise an empty vector is returned, never null.
        if (lm.isPermitted()) {
            return getExportUrls(String.valueOf(lm.getIdentity()));
        }
        return new Vector<String>();
    }

    @Override
    public Vector<String> getExportUrls(Media media) {
        // For LunaMedia, media that is not permitted yields an empty vector. Other Media types are
        // looked up without a permission check.
        if (media instanceof LunaMedia) {
            LunaMedia lm = ((LunaMedia) media);
            try {
                if (lm.isPermitted()) {
                    return getExportUrls(String.valueOf(media.getIdentity()));
                }
                return new Vector<String>();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return getExportUrls(String.valueOf(media.getIdentity()));
    }

    private Vector<String> getExportUrls(String mediaId) {
        Vector<String> imageExportUrls = new Vector<String>();
        // The collection type selects which DAO in mediaDao serves this id.
        String cType = getMediaCollectionType(mediaId);

        // Ids containing "~" are looked up through the media DAO. Any other id is treated as
        // external media.
        if (mediaId.contains("~")) {
            if(isLuna7) {
                // When isLuna7 is set the PublisherMedia record is needed first. If it is not
                // found, the empty vector is returned.
                PublisherMedia pm = lunaMediaDAO.findByMediaId(mediaId);
                log.debug("getExportUrls(..): pm = " + pm);
                if(pm!=null)
                    imageExportUrls = mediaDao.get(cType).getImageExportUrls(pm);
            } else {
                imageExportUrls = mediaDao.get(cType).getImageExportUrls(mediaId);
            }
        } else {
            imageExportUrls = mediaDao.get(cType).getExternalMediaExportUrls(mediaId);
        }

        return imageExportUrls;
    }

    /**
     * collect the export urls held in the lucene media result
     */
    @Override
    public Vector<String> getJpgExportUrlsFromLucene(LuceneMediaResult media) {
        // Missing sizes are skipped rather than left as gaps. If size 1 is null, index 1 holds
        // size 2, so positions line up with size numbers only when every lower size is present.
        Vector<String> imageExportUrls = new Vector<String>();
        if(media.getUrlSize0()!=null)
            imageExportUrls.add(media.getUrlSize0());
        if(media.getUrlSize1()!=null)
            imageExportUrls.add(media.getUrlSize1());
        if(media.getUrlSize2()!=null)
            imageExportUrls.add(media.getUrlSize2());
        if(media.getUrlSize3()!=null)
            imageExportUrls.add(media.getUrlSize3());
        if(media.getUrlSize4()!=null)
            imageExportUrls.add(media.getUrlSize4());
        return imageExportUrls;
    }

    //--------- OAI

    @Override
    public String getOaiRepositoryName() {
        // A missing configuration value is returned as an empty string, never null.
        return getApplicationConfiguration().getOaiRepositoryName() != null ?
               getApplicationConfiguration().getOaiRepositoryName() : "";
    }
    @Override
    public String getOaiRepositoryAdminEmail() {
        return getApplicationConfiguration().getOaiRepositoryAdminEmail() != null ?
                getApplicationConfiguration().getOaiRepositoryAdminEmail() : "";
    }
    @Override
    public String getOaiAdditionalIdentifiers() {
        return getApplicationConfiguration().getOaiAdditionalIdentifiers() != null ?
                getApplicationConfiguration().getOaiAdditionalIdentifiers() : "";
    }

    @Override
    public int getOaiResultPageSize() {
        return resumptionTokenDao.getResultPageSize();
    }

    /**
     * get the shortened URL by token
     * @param token
     * @return
     */
    @Override
    public TinyUrl getTinyUrl(String token) {
        TinyUrl tinyUrl = tinyUrlDao.getTinyUrl(token);
        return tinyUrl;
    }
}
