/*
 * Looks up the credentials for a DePaul token in a credentials cache, keyed by the token's
 * credentials id, and returns them or null. The username/password overload returns null. A token
 * service URL is held as a configurable property.
 */
package com.selmevia.insight.depaul.core.domain.authenticators;

import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.authenticators.AbstractAuthenticator;
import com.selmevia.insight.core.domain.cache.IntUnboundCache;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.depaul.DePaulToken;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DePaulAuthenticator extends AbstractAuthenticator {

    protected final Log logger = LogFactory.getLog(getClass());
    

    protected String dePaulTokenServiceUrl = null;

    public Credentials authenticate(IpAddressUsernamePasswordToken token,
                    IntUnboundCache credentialsCache)
                    throws AuthenticationFailureException {
        // The cast requires callers to pass a DePaulToken; any other token type throws
        // ClassCastException before the cache is read.
        DePaulToken dpToken = (DePaulToken) token;
        logger.debug("authenticate(..): DePaul Token = " + dpToken.getAuthenticationId());
        Credentials credentials = null;
        // A cache miss leaves credentials null, and that null is returned to the caller as "no
        // credentials".
        Object cachedObj = credentialsCache.get(token.getCredentialsId());
        if (cachedObj != null) {
            credentials = (Credentials) cachedObj;
        }
        logger.debug("authenticate: Credentials Id = " + ((credentials != null) ? credentials.getId() : null));
        return credentials;
    }

    public Credentials authenticate(String username, String password, IntUnboundCache credentialsCache)
                    throws AuthenticationFailureException {
        return null;
    }

    public String getDePaulTokenServiceUrl() {
        return this.dePaulTokenServiceUrl;
    }

    public void setDePaulTokenServiceUrl(String url) {
        this.dePaulTokenServiceUrl = url;
    }

}
