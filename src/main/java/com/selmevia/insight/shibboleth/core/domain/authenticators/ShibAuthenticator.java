package com.selmevia.insight.shibboleth.core.domain.authenticators;

import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.authenticators.AbstractAuthenticator;
import com.selmevia.insight.core.domain.cache.IntUnboundCache;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.shibboleth.ShibToken;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * First authenticator of the chain when shib.enabled is set. The fronting Shibboleth service has
 * already checked the user, so a ShibToken is accepted as it is: it gets the credentials of its
 * credentials id (a returning user's) or else this authenticator's default credentials. Any other
 * token yields null and goes on to the next authenticator.
 */
public class ShibAuthenticator extends AbstractAuthenticator {

    protected final Log logger = LogFactory.getLog(getClass());

    public Credentials authenticate(IpAddressUsernamePasswordToken token, IntUnboundCache credentialsCache)
                    throws AuthenticationFailureException {
        if (!(token instanceof ShibToken)) {
            return null;
        }
        Credentials credentials = null;
        Object cachedObj = (token.getCredentialsId() > 0) ? credentialsCache.get(token.getCredentialsId()) : null;
        if (cachedObj != null) {
            credentials = (Credentials) cachedObj;
        } else {
            credentials = this.defaultCredentials;
        }
        logger.debug("authenticate: Shib user = " + token.getUsername() + ", Credentials Id = "
                + ((credentials != null) ? credentials.getId() : null));
        return credentials;
    }

    /**
     * A username and password alone never come from the Shibboleth service, so they yield null.
     */
    public Credentials authenticate(String username, String password, IntUnboundCache credentialsCache)
                    throws AuthenticationFailureException {
        return null;
    }

}
