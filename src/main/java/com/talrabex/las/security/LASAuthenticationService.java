/*
 * Authenticates users and issues session ids through a SessionManager. validate(Login) copies the
 * login's credentials into a CollectionAccess, authenticates them, may select one collection, then
 * registers the login and returns its session id. validate(String, String) later exchanges such an
 * id for the Login, and accepts it only from the address stored on that Login.
 */
package com.talrabex.las.security;

import com.talrabex.las.LASException;
import com.talrabex.las.insight.collection.CollectionAccess;
import com.talrabex.las.service.AuthenticationService;
import com.talrabex.las.service.SessionManager;
import com.talrabex.las.util.ExceptionUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LASAuthenticationService implements AuthenticationService {

	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * Null until setSessionManager runs; both validate methods use it without a check, so it must
	 * be set first.
	 */
	private SessionManager sessionManager = null;

    public LASAuthenticationService() {
    }

    public Login validate(String sessionId, String userAddress) throws LASException {
        Login login = sessionManager.removeSessionId(sessionId);

		logger.debug("validate(..) sessionId = " + sessionId);
		logger.debug("validate(..) login = " + login);
		logger.debug("validate(..) userAddress = " + userAddress);
		logger.debug("validate(..) login userAddress = " + (login != null ? login.getUserAddress() : null));

        // Needs a Login and two equal, non-null addresses, so a null userAddress is rejected even
        // when the stored one is also null. Success refreshes the last access time.
        if (login != null && userAddress != null && userAddress.equals(login.getUserAddress())) {
            login.setLastAccessTime(System.currentTimeMillis());
        } else {
			ExceptionUtil.throwLASException("error.invalid-login-from-studio");
		}
        return login;
    }

    public String validate(Login login) throws LASException {
        CollectionAccess cAccess = login.getCollectionAccess();
        if (cAccess == null) {
            cAccess = new CollectionAccess();
        }
        cAccess.setInsightUsername(login.getUserName());
        cAccess.setInsightPassword(login.getPassword());
        cAccess.setUserServerAddress(login.getUserServerAddress());

		logger.debug("validate(..): user = " + cAccess.getInsightUsername());
		logger.debug("validate(..): user server address = " + cAccess.getuserServerAddress());

        try {
            cAccess.authenticateUser();
        } catch (Exception se) {
			se.printStackTrace();
			ExceptionUtil.throwLASException("error.invalid-login");
        }
        // A collection is selected only when the institution id and vc id are non-null and the
        // collection id is non-zero. A LASException from createEntityAccess is rethrown unchanged;
        // other failures map to error.invalid-collection-selected.
        if (login.getInstitutionId() != null && login.getCollectionId() != 0 && login.getVcId() != null) {
            cAccess.addSelectedCollection(login.getInstitutionId(),
                    Long.toString(login.getCollectionId()), login.getVcId());
            try {
                cAccess.createEntityAccess();
            } catch (LASException le) {
				throw le;
			} catch (Exception e) {
				e.printStackTrace();
                ExceptionUtil.throwLASException("error.invalid-collection-selected");
            }
        }
        // Stored before registering, so the session manager receives a login that already carries
        // its access.
        login.setCollectionAccess(cAccess);
        sessionManager.addSessionId(login);
        return login.getSessionId();
    }

    public SessionManager getSessionManager() {
        return this.sessionManager;
    }

    public void setSessionManager(SessionManager theSessionManager) {
        this.sessionManager = theSessionManager;
    }
}
