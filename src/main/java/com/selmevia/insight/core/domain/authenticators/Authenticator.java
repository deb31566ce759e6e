package com.selmevia.insight.core.domain.authenticators;

import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.cache.IntUnboundCache;
import com.selmevia.security.IpAddressUsernamePasswordToken;

/**
 * Checks a login against one source of users (LDAP, the legacy server, a sign-in service) and
 * gives the credentials the user gets, or null when the login is not accepted.
 */
public interface Authenticator {

    Credentials authenticate(IpAddressUsernamePasswordToken token, IntUnboundCache credentialsCache);

    /**
     * Whether this source accepts the name as one no other user holds.
     */
    boolean isUniqueUsername(String username);

    /**
     * Id of the credentials given to users this source accepts but maps to no credentials.
     */
    int getDefaultCredentialsId();

    void setDefaultCredentals(Credentials defaultCredentials);
}
