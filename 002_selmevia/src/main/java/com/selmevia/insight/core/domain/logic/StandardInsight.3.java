package com.selmevia.insight.core.domain.logic;

import com.google.common.cache.Cache;
import com.selmevia.insight.core.dao.AuthenticationDao;
import com.selmevia.insight.core.dao.FacetsDao;
import com.selmevia.insight.core.dao.MediaCollectionDao;
import com.selmevia.insight.core.dao.MediaDao;
import com.selmevia.insight.core.dao.MediaGroupsDao;
import com.selmevia.insight.core.dao.PresentationDao;
import com.selmevia.insight.core.dao.SendEmailDao;
import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.dao.exceptions.EmailFailureException;
import com.selmevia.insight.core.dao.exceptions.InsufficientPermissionException;
import com.selmevia.insight.core.dao.jdbc.JdbcAuthenticationDao;
import com.selmevia.insight.core.dao.lucene.LunaMediaDAO;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.IpRange;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.Slide;
import com.selmevia.insight.core.domain.SlideMedia;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.comparator.DisplayableComparator;
import com.selmevia.insight.core.domain.comparator.MediaCollectionComparator;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.Result;
import com.selmevia.insight.core.domain.search.SearchCriteria;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaResult;
import com.selmevia.insight.core.search.facet.W4Facets;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.PasswordEncryptUtils;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.dao.DataAccessException;

/**
 * A facade over the DAOs. Methods that change users, presentations, slides or groups are
 * synchronized on this instance, so they run one at a time.
 */
public class StandardInsight implements InsightFacade {

    private static Log log = LogFactory.getLog(StandardInsight.class);

    protected LinkedHashMap<String, MediaDao> mediaDao;
    protected LunaMediaDAO<W4Facets, String> lunaMediaDAO;
    protected FacetsDao facetsDao;
    protected MediaCollectionDao mediaCollectionDao;
    private AuthenticationDao authenticationDao;
    private MediaGroupsDao mediaGroupsDao;
    private PresentationDao presentationDao;
    private SendEmailDao sendEmailDao;
    /**
     * Starts null and is created on first use in getMediaCountFromCache.
     */
    protected Cache<String, Integer> mediaCountCache = null;

    /**
     * This flag picks between the group-id path and the search path for collections, and between
     * cached and facet-based media counts.
     */
    protected boolean isLuna7 = true;

    @Override
    public List<MediaCollection> getUnavailableCollectionsForGroup(Authenticable authenticable, MediaGroup group) {
        List<MediaCollection> toReturn = new ArrayList<MediaCollection>();

        if ((authenticable != null) && (group != null)) {
            String collId = null;
            List<MediaCollection> groupCollections = new ArrayList<MediaCollection>();
            if (!isLuna7) {
                List<MediaResult> media = findMediaByGroupAllCollections(authenticable, group);
                for (Result m : media) {
                    // Classes are matched by exact class name, so a subclass of these types falls
                    // through to a null collection id and is skipped.
                    if (m.getClass().toString().equalsIgnoreCase(LuceneMediaResult.class.toString())) {
                        LuceneMediaResult res = ((LuceneMediaResult) m);
                        collId = InsightCoreUtils.getCollectionIdFromLunaMediaId(res.getId().toString());
                    } else if (m.getClass().toString().equalsIgnoreCase(LunaMedia.class.toString())) {
                        collId = InsightCoreUtils.getCollectionIdFromLunaMediaId(((LunaMedia) m).getId().toString());
                    } else if (m.getClass().toString().equalsIgnoreCase(ExternalMedia.class.toString())) {
                        collId = InsightCoreUtils.getCollectionIdFromLunaMediaId(((ExternalMedia) m).getObjectId());
                    } else {
                        collId = null;
                    }

                    if (StringUtils.isNotEmpty(collId)) {
                        MediaCollection tempColl = getMediaCollection(collId);
                        if ((tempColl != null) && (!groupCollections.contains(tempColl))) {
                            groupCollections.add(tempColl);
                        }
                    }
                }
            } else {
                // collections are derived from the group's non-numeric media ids
                List<String> mediaIds = group.getMediaIds();
                if ((mediaIds != null) && (!mediaIds.isEmpty())) {
                    for (String id : mediaIds) {
                        // Numeric ids are skipped here, so only non-numeric media ids add
                        // collections to the group.
                        if (!StringUtils.isNumeric(id)) {
                            collId = InsightCoreUtils.getCollectionIdFromLunaMediaId(id);
                            MediaCollection tempColl = getMediaCollection(collId);
                            if ((tempColl != null) && (!groupCollections.contains(tempColl))) {
                                groupCollections.add(tempColl);
                            }
                        }
                    }
                }
            }

            List<MediaCollection> userCollections = authenticable.getMediaCollections();

            for (MediaCollection mc : groupCollections) {
                // A collection the group uses but the authenticable lacks is reported. Membership
                // is decided by the collections' equals.
                if (!userCollections.contains(mc)) {
                    toReturn.add(mc);
                }
            }

        }

        return toReturn;
    }


    @Override
    public List<MediaCollection> getPublicMediaCollections() {
        log.debug("getPublicMediaCollections(): ");
        List<MediaCollection> mcs = mediaCollectionDao.getPublicMediaCollections();
        log.debug("getPublicMediaCollections(): public media collections size = " + (mcs != null ? mcs.size() : 0));
        if (CollectionUtils.isNotEmpty(mcs)) {
            // The elapsed time is logged in whole seconds using integer division, so runs under
            // 1000 ms log 0.
            long start = System.currentTimeMillis();
            for (MediaCollection mc : mcs) {
                if (mc != null) {
                    log.debug("getPublicMediaCollections(): before getting media fields.");
                    // Fields and counts are filled on each returned collection object in place,
                    // and null entries are skipped.
                    mc.setMediaFields(getMediaFields(mc));
                    log.debug("getPublicMediaCollections(): before counts the number.");
                    setMediaCount(mc);
                    log.debug("getPublicMediaCollections(): after counts the number.");
                }
            }
            long end = System.currentTimeMillis();
            log.debug("getPublicMediaCollections(): total " + (end - start) / 1000L + " seconds.");
        }
        return mcs;
    }

    public ArrayList<MediaCollection> getMultipleMediaCollections(ArrayList ids) {

        ArrayList<MediaCollection> mediaCollections = new ArrayList<MediaCollection>();

        // Each id is cast to String, so a non-String element throws ClassCastException. Ids that
        // resolve to no collection are dropped.
        for (Object id : ids) {
            MediaCollection mc = null;
            mc = getMediaCollection((String) id);
            if (mc != null) {
                mediaCollections.add(mc);
            }

        }

        // The result is always sorted by MediaCollectionComparator, whatever the order of the ids.
        Collections.sort(mediaCollections, new MediaCollectionComparator());

        return mediaCollections;
    }

    @Override
    public Authenticable authenticate(String ipAddress) {
        IpRange matchingIpRange = authenticationDao.authenticate(ipAddress);
        if (matchingIpRange != null) {
            // A matching IP range gets the collections its credentials authorize. With no match,
            // null is returned.
            matchingIpRange.setMediaCollections(getMultipleMediaCollections(
                    matchingIpRange.getCredentials().getAuthorizedCollectionIds()));
        }
        return matchingIpRange;
    }

    @Override
    public User getUser(String username) {
        User user = authenticationDao.getUser(username, null);
        return user;
    }

    @Override
    public Authenticable authenticate(IpAddressUsernamePasswordToken token)
            throws DataAccessException {
        User user = authenticationDao.getUser(token.getUsername(), token.getIpAddress());

        // With no stored user, the token itself is authenticated by the DAO.
        if (user == null) {
            user = (User) authenticationDao.authenticate(token);
        } else if (user.isEnabled()) {
            try {
                ((JdbcAuthenticationDao) authenticationDao).setMediaCollectionList(mediaCollectionDao.getAllMediaCollections());
            } catch (Exception e) {
                log.error("Exception in authenticate()", e);
            }

            Subject subject = SecurityUtils.getSubject();
            // Once the Shiro subject is already authenticated, the user loaded by name is returned
            // without checking the token again.
            if (!subject.isAuthenticated()) {
                user = (User) authenticationDao.authenticate(token);
            }
        } else if (!user.isEnabled()) {
            throw new AuthenticationFailureException("User not enabled.");
        }
        loadUserCollections(user);
        return user;
    }

    @Override
    public Authenticable authenticate(
            String ipAddress, String username, String password)
            throws DataAccessException {
        IpAddressUsernamePasswordToken token =
                new IpAddressUsernamePasswordToken(username, password);
        token.setIpAddress(ipAddress);
        return authenticate(token);
    }

    @Override
    public Map<Integer, String> getAllUsers() {
        return authenticationDao.getAllUsersMap(false);
    }


    @Override
    public synchronized void processForgotPassword(
            String email, String ipAddress)
            throws DataAccessException {
        User user =
                authenticationDao.getUserByEmailAddress(email, ipAddress);

        if (!user.isEnabled()) {
            throw new AuthenticationFailureException("User not enabled.");
        }
        // A new random password of length 10 replaces the old one before the email is sent, so the
        // old password stops working once saveUser runs.
        user.setPassword(authenticationDao.generateRandomPassword(10));
        sendEmailDao.sendForgotPassword(user.getEmail(), user.getFirstName(),
                user.getPassword());
        // The plain generated password is emailed first and only then replaced by its digest, so
        // the saved user holds the digest and never the plain value.
        String encrptedPassword = PasswordEncryptUtils.digest(user.getPassword());
        user.setPassword(encrptedPassword);
        saveUser(user);
    }

    @Override
    public synchronized void saveUser(User user) throws DataAccessException {
        // Disabled users cannot be saved. After saving, the user's collections are reloaded so the
        // object matches the stored credentials.
        if (!user.isEnabled()) {
            throw new AuthenticationFailureException("User not enabled.");
        }
        authenticationDao.saveUser(user);
        loadUserCollections(user);
    }

    @Override
    public void registerUser(User user) throws AuthenticationFailureException, InsufficientPermissionException {
        if (isUsernameTaken(user.getUsername())) {
            throw new AuthenticationFailureException("Username is already taken.");
        }
        // Default credentials are set and the user is enabled before saveUser, which would reject
        // a disabled user.
        user.setCredentials(authenticationDao.getDefaultCredentials());
        user.setCredentialsId(authenticationDao.getDefaultCredentials().getId());
        user.setEnabled(true);
        saveUser(user);
        // The user is already saved here, so a failed welcome email is only logged and the
        // registration stands.
        try {
            sendEmailDao.sendNewRegistrationEmail(user.getEmail(), user.getUsername());
        } catch (EmailFailureException e) {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public boolean isUsernameTaken(String username) {
        // The DAO's isUniqueName result is returned unchanged, and registerUser treats true as
        // taken.
        boolean toReturn = authenticationDao.isUniqueName(username);
        return toReturn;
    }

    @Override
    public boolean isUserEmailTaken(String userEmail, String ipAddress) {
        boolean toReturn = false;
        User u = null;

        try {
            u = authenticationDao.getUserByEmailAddress(userEmail, ipAddress);
            if (u != null) {
                toReturn = true;
            }
        } catch (DataAccessException e) {
            // a failed lookup means the email is not taken
        }

        return toReturn;
    }


    @Override
    public List<Presentation> getPresentations(int sampleSize) {
        List<Presentation> presentation = presentationDao.getPresentations(sampleSize);
        addPresentationUsername(presentation);
        return presentation;
    }

    @Override
    public List<Presentation> getPresentations(User user) {
        if (!user.isEnabled()) {
            throw new AuthenticationFailureException("User not enabled.");
        }
        return presentationDao.getPresentations(user);
    }

    @Override
    public Presentation getPresentation(User user, int presentationId) {
        if (!user.isEnabled()) {
            throw new AuthenticationFailureException("User not enabled.");
        }
        List<Presentation> presentations = getPresentations(user);
        for (Presentation p : presentations) {
            // Null entries are skipped. Null is returned when no presentation has the id.
            if (p == null) {
                continue;
            }
            if (p.getId() == presentationId) {
                return p;
            }
        }
        return null;
    }


    @Override
    public Presentation getPresentation(Authenticable authenticable, int pId, String password) {

        User user = null;
        if (authenticable instanceof User) {
            user = (User) authenticable;
        }

        Presentation toReturn = null;
        Presentation p = null;

        p = presentationDao.getPresentation(pId);

        if (p != null) {
            //if the user is not null and he owns the presentation return it
            if ((user != null) && (user.getId() == p.getUserId())) {
                toReturn = p;
                //else if the presentation is publicly viewable then check the password if it exists and return it if it match
            } else if (p.isPubliclyViewable()) {

                //if the presentation has no password just return it
                if (StringUtils.isEmpty(p.getPassword())) {
                    toReturn = p;
                    //the presentation has a password so check and see that it matches
                } else if (passwordMatches(p.getPassword(), password)) {
                    toReturn = p;
                }
            }
        }

        return toReturn;
    }

    @Override
    public List<Presentation> getPublicPresentations(int sampleSize) {
        // Three times the sample size is fetched because some entries may not be public. With a
        // sample size of 5, 15 are fetched and at most 5 public ones are kept, or fewer if too few
        // are public.
        List<Presentation> presentations = getPresentations(sampleSize * 3);
        List<Presentation> publicPresentations = new ArrayList<Presentation>();
        int publicPresentationSize = 0;
        // The list is walked from its last element, so the result comes out in reverse of the DAO
        // order.
        for (int i = presentations.size() - 1; i >= 0; i--) {
            Presentation s = presentations.get(i);
            if (publicPresentationSize >= sampleSize) {
                break;
            }
            if (s == null) {
                continue;
            }
            if (s.isPubliclyViewable()) {
                publicPresentations.add(s);
                publicPresentationSize++;
            }
        }
        return publicPresentations;
    }

    @Override
    public List<Presentation> getPresentations(SearchCriteria presentationSearchCriteria, User user) {
        List<Presentation> searchResults = executePresentationSearch(presentationSearchCriteria, user);

        // Results are ranked against the search text only when it is not blank. Blank text keeps
        // the DAO order.
        if (!presentationSearchCriteria.getSearchText().trim().equals("")) {
            Collections.sort(searchResults, new DisplayableComparator(presentationSearchCriteria.getSearchText()));
        }

        addPresentationUsername(searchResults);
        return searchResults;
    }


    @Override
    public List<Slide> getSlides(Authenticable authenticable, Presentation p, boolean includeMediaFieldValues)
            throws DataAccessException {
        return getSlides(authenticable, p, includeMediaFieldValues, null);
    }

    @Override
    public List<Slide> getSlides(Authenticable authenticable, Presentation p, boolean includeMediaFieldValues, String lunaLibraryUrl)
            throws DataAccessException {

        List<Slide> slides = presentationDao.getSlides(p);

        // Slides are still returned when the authenticable or presentation is null, just with no
        // media attached.
        if ((authenticable != null) && (p != null)) {
            Media media = null;

            if (!CollectionUtils.isEmpty(slides)) {
                for (Slide slide : slides) {
                    Date slideStartTime = new Date();
                    for (SlideMedia sm : slide.getSlideImages()) {
                        Date startTime = new Date();
                        try {
                            media = getMedia(authenticable.getCredentials(), sm.getMediaId(), includeMediaFieldValues);
                        } catch (DataAccessException e) {
                            // One invalid media id is logged and skipped so the other slide images
                            // still load.
                            log.info(sm + " contains invalid media: ", e);
                            media = null;
                        }

                        // fall back to an external library lookup for media of the DEFAULT~0~0 collection
                        if (media == null && lunaLibraryUrl != null
                                && "DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(sm.getMediaId()))) {
                            media = getExternalMediaDetails(String.valueOf(
                                            InsightCoreUtils.getMediaIdFromLunaMediaId(sm.getMediaId())), authenticable.getId(),
                                    lunaLibraryUrl, true);
                        }

                        // When no media is found, the slide media keeps whatever media it already
                        // had.
                        if (media != null) {
                            sm.setMedia(media);
                        }
                        log.info("Time to get the media =" + (new Date().getTime() - startTime.getTime()));

                    }
                    log.info("Time to get the slide data = " + (new Date().getTime() - slideStartTime.getTime()));
                }
            }
        }

        return slides;
    }


    private List<String> getLunaMediaIds(List<Slide> slides) {

        List<String> mediaIds = new ArrayList<String>();

        if (!CollectionUtils.isEmpty(slides)) {
            for (Slide slide : slides) {
                for (SlideMedia sm : slide.getSlideImages()) {
                    String mediaId = sm.getMediaId();
                    // Ids are deduplicated, and ids made only of digits are left out of the bulk
                    // load.
                    if (!mediaIds.contains(mediaId) && !NumberUtils.isDigits(mediaId)) {
                        mediaIds.add(mediaId);
                    }
                }
            }
        }

        return mediaIds;

    }


    private void loadMedias(List<Slide> slides) {

        List<String> lunaMediaIds = getLunaMediaIds(slides);

        log.info("Starts mass media load");
        // Every registered media DAO gets the same full id list, and their return values are
        // ignored.
        for (MediaDao dao : mediaDao.values()) {
            dao.getImageFiles(lunaMediaIds);
        }
        log.info("Stops mass media load");

    }


    @Override
    public List<MediaCollection> getUnavailableCollectionsForPresentation(Authenticable authenticable, Presentation p)
            throws DataAccessException {

        List<MediaCollection> toReturn = new ArrayList<MediaCollection>();
        List<MediaCollection> tempList = new ArrayList<MediaCollection>();
        List<Slide> slides = presentationDao.getSlides(p);

        if ((authenticable != null) && (p != null)) {
            if (!CollectionUtils.isEmpty(slides)) {
                List<SlideMedia> images = new ArrayList<SlideMedia>();
                List idList = new ArrayList();
                MediaGroup tempGroup = new MediaGroup();
                tempGroup.setMediaIds(new ArrayList<String>());

                for (Slide slide : slides) {
                    images = slide.getSlideImages();
                    for (SlideMedia s : images) {
                        idList.add(s.getMediaId());
                    }

                    // idList is not cleared between slides, so each pass carries the ids of all
                    // earlier slides as well.
                    tempGroup.addMedia(idList);

                    tempList = getUnavailableCollectionsForGroup(authenticable, tempGroup);

                    // Results from each slide are merged without duplicates, keeping first-seen
                    // order.
                    for (MediaCollection mc : tempList) {
                        if (!toReturn.contains(mc)) {
                            toReturn.add(mc);
                        }
                    }

                }
            }
        }

        return toReturn;
    }


    @Override
    public synchronized void savePresentation(Presentation p)
            throws DataAccessException {
        presentationDao.savePresentation(p);
    }

    @Override
    public synchronized void deletePresentation(Presentation p) {
        presentationDao.deletePresentation(p);
    }

    @Override
    public synchronized void saveSlide(Slide s) throws DataAccessException {
        presentationDao.saveSlide(s);
    }

    @Override
    public void saveSlides(List<Slide> slides) throws DataAccessException {
        if (slides != null) {
            for (Slide s : slides) {
                saveSlide(s);
            }
        }
    }


    @Override
    public synchronized void saveSlideImages(Slide s)
            throws DataAccessException {
        presentationDao.saveSlideMedia(s);
    }

    @Override
    public synchronized void deleteSlide(Slide slide)
            throws DataAccessException {
        presentationDao.deleteSlide(slide);
    }

    @Override
    public synchronized void deleteSlideImage(Slide slide, SlideMedia sm)
            throws DataAccessException {
        presentationDao.deleteSlideImage(slide, sm);
    }

    @Override
    public synchronized void deleteAllSlideImages(Slide slide)
            throws DataAccessException {
        presentationDao.deleteAllSlideMedia(slide);
    }

    @Override
    public void saveMediaGroup(MediaGroup mediaGroup) throws DataAccessException {
        mediaGroupsDao.saveMediaGroup(mediaGroup);
    }


    private Integer getMediaCountFromCache(String cid) {
        // The cache is created lazily on first use. A miss queries the DAO once and caches the
        // result for later calls.
        if (mediaCountCache == null) {
            initializeMediaCountCache();
        }
        Integer count = mediaCountCache.getIfPresent(cid);
        if (count == null) {
            // The DAO count is narrowed from long to int, so a count above Integer.MAX_VALUE
            // wraps.
            count = (int) lunaMediaDAO.getCountByCollectionId(cid);
            addToMediaCountCache(cid, count);
        }
        return count;
    }

    @Override
    public int getMediaCount(List<MediaCollection> mcs) {
        // In this mode the cached per-collection counts are summed. Otherwise the facets DAO
        // counts the whole list.
        if (isLuna7) {
            // sum the cached per-collection media counts
            int totalCount = 0;
            for (MediaCollection mc : mcs) {
                // The int sum can overflow when the combined counts pass Integer.MAX_VALUE.
                totalCount += getMediaCountFromCache(mc.getId());
            }
            return totalCount;

        } else {
            return facetsDao.getMediaCount(mcs);
        }
    }

    private void addUsername(List<MediaGroup> mediaGroups) {
        for (MediaGroup mg : mediaGroups) {
            // Only missing usernames are filled. A failed lookup leaves the username null rather
            // than failing the whole list.
            if (mg.getUsername() == null) {
                try {
                    User user = authenticationDao.getUser(mg.getUserId());
                    if (user != null) {
                        mg.setUsername(user.getUsername());
                    }
                } catch (DataAccessException e) {
                }
            }
        }
    }


    @Override
    public List<MediaGroup> getMediaGroups(int sampleSize) {
        List<MediaGroup> publicMediaGroups = mediaGroupsDao.getMediaGroups(sampleSize);
        addUsername(publicMediaGroups);
        return publicMediaGroups;
    }

    @Override
    public List<MediaGroup> getAllMediaGroups() {
        return mediaGroupsDao.getAllMediaGroups();
    }

    @Override
    public List<Presentation> getAllPresentations() {
        return presentationDao.getAllPresentations();
    }

    @Override
    public List<MediaGroup> getMediaGroups(User user) {
        // A null user is allowed through to the DAO, but a disabled user is rejected.
        if (null != user) {
            if (!user.isEnabled()) {
                throw new AuthenticationFailureException("User not enabled.");
            }
        }
        return mediaGroupsDao.getMediaGroups(user);
    }

    @Override
    public List<MediaGroup> getMediaGroups(SearchCriteria groupSearchCriteria, boolean includePublicGroups) {
        List<MediaGroup> searchResults = executeMediaGroupSearch(groupSearchCriteria, includePublicGroups);

        // Same rule as presentations: only non-blank search text triggers ranking.
        if (!groupSearchCriteria.getSearchText().trim().equals("")) {
            Collections.sort(searchResults, new DisplayableComparator(groupSearchCriteria.getSearchText()));
        }

        addUsername(searchResults);
        return searchResults;
    }


    @Override
    public MediaGroup getMediaGroup(int groupId, User user, String password) {

        MediaGroup toReturn = null;
        MediaGroup group = mediaGroupsDao.getMediaGroup(groupId);

        if (group != null) {
            //if the user is not null and he owns the group return it
            if ((user != null) && (user.getId() == group.getUserId())) {
                toReturn = group;
                //else if the group is publicly viewable then check the password if it exists and return it if it match
            } else if (group.isPubliclyViewable()) {

                //if the group has no password just return it
                if (StringUtils.isEmpty(group.getPassword())) {
                    toReturn = group;
                    //the group has a password so check and see that it matches
                } else if (passwordMatches(group.getPassword(), password)) {
                    toReturn = group;
                }
            }
        }

        return toReturn;
    }


    private static boolean passwordMatches(String expected, String given) {
        // A null on either side never matches, so a password-protected item stays closed when no
        // password is given.
        if (expected == null || given == null) {
            return false;
        }
        // MessageDigest.isEqual compares every byte whatever the first mismatch, so timing does
        // not reveal how much of the password matched.
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                given.getBytes(StandardCharsets.UTF_8));
    }


    @Override
    public MediaGroup getMediaGroup(int groupId, User user) {
        if (null != user) {
            if (!user.isEnabled()) {
                throw new AuthenticationFailureException("User not enabled.");
            }
        }
        // Passing a null password means a non-owner gets the group only when it is publicly
        // viewable and has no password.
        return getMediaGroup(groupId, user, null);
    }


    @Override
    public synchronized void addMediaToGroup(int groupId, Object mediaId, User user) throws DataAccessException {

        MediaGroup group = getMediaGroup(groupId, user);
        // Media is looked up only when there is a user, since the user's credentials are needed
        // for the lookup.
        Media media = (user != null) ? getMedia(user.getCredentials(), mediaId) : null;

        // The media is added only when the group exists, belongs to this enabled user and the
        // media was found. Otherwise the call does nothing.
        if ((user != null) && (user.isEnabled()) && (group != null) && (group.getUserId() == user.getId()) && (media != null)) {
            addMediaToGroup(group, media);
        }
    }

}
