package com.selmevia.insight.core.domain.logic;

import com.selmevia.insight.core.dao.lucene.LuceneFacetsDao;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.security.CredentialsAuthenticationInfo;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.mgt.LunaWebSecurityManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.subject.Subject;
import org.springframework.dao.DataAccessException;

public class StandardInsightViewer extends StandardInsight {

    private static Log log = LogFactory.getLog(StandardInsightViewer.class);

    /**
     * Writes remoteAddress into the caller's own token before logging in, so the token passed in
     * is changed.
     */
    public Authenticable authenticate(String remoteAddress, IpAddressUsernamePasswordToken token) throws DataAccessException {
        token.setIpAddress(remoteAddress);
        return authenticate(token);
    }

    @Override
    public Authenticable authenticate(String remoteAddress, String username, String password) throws DataAccessException {
        IpAddressUsernamePasswordToken token = new IpAddressUsernamePasswordToken(username, password);
        token.setIpAddress(remoteAddress);
        return authenticate(token);
    }

    @Override
    public Authenticable authenticate(IpAddressUsernamePasswordToken token) throws DataAccessException {

        // Stays null unless both the login and the lookup succeed. DataAccessException is rethrown;
        // every other failure below is caught, so callers get null rather than an exception.
        Authenticable authenticable = null;

        try {
            // use shiro to authenticate, then read the authenticable back through the security manager
            Subject currentUser = SecurityUtils.getSubject();

            // Throws on a failed login, which skips the lookup that follows.
            currentUser.login(token);

            log.debug("authenticated = " + currentUser.isAuthenticated());

            // If the security manager is not a LunaWebSecurityManager, this cast throws
            // ClassCastException, which lands in the generic catch and gives a null result.
            LunaWebSecurityManager lunaWebSecurityManager = (LunaWebSecurityManager) SecurityUtils.getSecurityManager();

            CredentialsAuthenticationInfo credentialsAuthenticationInfo = lunaWebSecurityManager.getCredentialsAuthenticationInfo(token);

            authenticable = credentialsAuthenticationInfo.getAauthenticable();

            log.debug("authenticable = " + authenticable);

        } catch (UnknownAccountException e) {
            // username wasn't in the system
            log.debug(e.getMessage());
        } catch (IncorrectCredentialsException e) {
            e.printStackTrace();
            log.debug(e.getMessage());
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            log.debug(e.getMessage());
        }

        return authenticable;
    }


    /**
     * Sets the media collections into the legacy annotation, media and content distribution DAOs
     * and loads the W4 media fields of every collection.
     */
    @Override
    synchronized void initialize() {

        // Both DAOs must be set; if either is null the method does nothing and logs nothing.
        // legacyAnnotationDao, mediaDao and contentDistributionDao are not checked.
        if ((mediaFieldDao != null) && (mediaCollectionDao != null)) {

            // set all collections into the legacy annotation dao
            legacyAnnotationDao.setAllMediaCollections(mediaCollectionDao.getAllMediaCollections());

            // Each type key gets only the collections whose type equals it. A type with no
            // matching collection is given an empty list, and a collection whose type is not a key
            // is given to no media DAO.
            for (String type : mediaDao.keySet()) {
                ArrayList<MediaCollection> collectionListByType = new ArrayList<>();
                for (MediaCollection mc : mediaCollectionDao.getAllMediaCollections()) {
                    if (type.equals(mc.getCollectionType())) {
                        log.debug("mediaDao:   " + type + " => " + mc.getAbbreviatedName() + "(" + mc.getCollectionId() + ")");
                        collectionListByType.add(mc);
                    }
                }

                // set collection list for specific type
                mediaDao.get(type).setAllMediaCollections(collectionListByType);
            }

            // set all local collections in contentDistributionDao
            contentDistributionDao.setAllLocalMediaCollections(mediaCollectionDao.getLocalMediaCollections());

            log.info("LUNA field cache initialization. Please wait...");

            List<MediaField> allW4MediaFields = new ArrayList<>();
            for (MediaCollection mc : mediaCollectionDao.getAllMediaCollections()) {
                // Null collections, collections with no type and types with no mediaFieldDao entry
                // are skipped, so they cannot stop the loop. The fields feed the facet cache
                // (type-ahead over several collections).
                if (mc != null && mc.getCollectionType() != null && mediaFieldDao.get(mc.getCollectionType()) != null)
                    allW4MediaFields.addAll(mediaFieldDao.get(mc.getCollectionType()).getW4MediaFields(mc));
            }
            ((LuceneFacetsDao) facetsDao).initialize(allW4MediaFields);

            log.info("End of LUNA field cache initialization.");

        }
    }
}
