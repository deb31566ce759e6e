package com.selmevia.insight.core.domain.authenticators;

import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.cache.IntUnboundCache;
import com.selmevia.security.IpAddressUsernamePasswordToken;

import java.util.List;

/**
 * Base of the authenticators that check a user name and password. The credentials whose id is
 * defaultCredentialsId are handed in once the credentials are loaded.
 */
public abstract class AbstractAuthenticator implements Authenticator {

    protected int defaultCredentialsId;

    protected Credentials defaultCredentials;

    public abstract Credentials authenticate(String username, String password, IntUnboundCache credentialsCache);

    /**
     * Checks the token's user name and password; a null password stays null.
     */
    public Credentials authenticate(IpAddressUsernamePasswordToken token, IntUnboundCache credentialsCache) {
        String pwd = (token.getPassword() != null) ? new String(token.getPassword()) : null;
        return authenticate(token.getUsername(), pwd, credentialsCache);
    }

    /**
     * For authenticators that don't read the collections, the same as authenticate(token, credentialsCache).
     */
    public Credentials authenticate(IpAddressUsernamePasswordToken token, IntUnboundCache credentialsCache,
            List<MediaCollection> mediaCollections) {
        return authenticate(token, credentialsCache);
    }

    public boolean isUniqueUsername(String username) {
        return true;
    }

    public int getDefaultCredentialsId() {
        return defaultCredentialsId;
    }

    public void setDefaultCredentialsId(int defaultCredentialsId) {
        this.defaultCredentialsId = defaultCredentialsId;
    }

    public void setDefaultCredentals(Credentials defaultCredentials) {
        this.defaultCredentials = defaultCredentials;
    }
}
