/*
 * Authenticates users against in-memory caches of users, IP ranges and credentials loaded from the
 * database. It falls back to a configured list of authenticators for domain users and for unknown
 * usernames. initialize fills the credentials cache first, because the default credentials, the
 * users and the IP ranges all look up their Credentials by id in it. authenticate(token) finds the
 * user by name and checks a plain or digested password. It then either hands domain users to
 * authenticateViaAuthenticators or merges the credentials of the caller's IP range into a local
 * user. Authenticator logins go through preAssignDomainCredentials and assignDomainCredentials,
 * which cap resolutions, create and save first-time domain users and merge credentials, while
 * startMaintenance and endMaintenance purge and rebuild the caches.
 */
package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.dao.AuthenticationDao;
import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.DomainUser;
import com.selmevia.insight.core.domain.IpRange;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.authenticators.Authenticator;
import com.selmevia.insight.core.domain.authenticators.LdapSearchAuthenticator;
import com.selmevia.insight.core.domain.authenticators.LegacyUserAuthenticator;
import com.selmevia.insight.core.domain.cache.IntUnboundCache;
import com.selmevia.insight.core.domain.logic.Maintainable;
import com.selmevia.insight.core.utils.PasswordEncryptUtils;
import com.selmevia.security.IpAddressUsernamePasswordToken;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.lang.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;

public class JdbcAuthenticationDao extends JdbcBaseDao implements AuthenticationDao, Maintainable {

    /**
     * Keyed by user id and holds both local User and DomainUser objects; every username and email
     * lookup in this class is a linear scan over its values.
     */
    protected IntUnboundCache userCache = new IntUnboundCache();
    /**
     * Keyed by IP range id; authenticate(String) scans all of its values on each call.
     */
    protected IntUnboundCache ipRangeCache = new IntUnboundCache();
    /**
     * Keyed by credentials id. It must be filled before the user and IP range caches, whose
     * entries take their Credentials from it, and it is also handed to each authenticator.
     */
    protected IntUnboundCache credentialsCache = new IntUnboundCache();
    /**
     * Holds the last cached Credentials flagged useAsDefault during constructCredentialsCache. It
     * is null when none is flagged or after startMaintenance, and new domain users receive it.
     */
    protected Credentials defaultCredentials;

    protected int defaultThumbnailSize;
    protected int defaultPageSize;
    /**
     * Upper bound applied to every max-resolution entry an authenticator returns; for example a
     * returned list [3, 7] becomes [3, 5].
     */
    private int RESOLUTION_CAP = 5;
    /**
     * Order matters: when a user has no matching authenticator type, the first authenticator in
     * this list that returns credentials wins.
     */
    private List<Authenticator> authenticators;

    protected boolean initialized = false;
    /**
     * Passed only to LegacyUserAuthenticator and LdapSearchAuthenticator, and stays null unless
     * setMediaCollectionList is called.
     */
    protected List<MediaCollection> mediaCollections = null;
    /**
     * When true, startMaintenance rebuilds the caches at once; when false they stay empty until
     * endMaintenance is called.
     */
    protected boolean isLuna7 = true;

    /**
     * Reloads every cache on each call, with no check of the initialized flag, and is synchronized
     * so two reloads cannot interleave.
     */
    protected synchronized void initialize() throws DataRetrievalFailureException {
        log.debug("initialize()");

        try {
            log.info("LUNA Viewer authentication cache initialization. Please wait...");
            // This order is required: default credentials, users and IP ranges all resolve their
            // Credentials through credentialsCache, so building it later would leave them with
            // null Credentials.
            constructCredentialsCache();
            constructDefaultCredentials();
            constructUserCache();
            constructIpRangeCache();
            log.info("End of LUNA Viewer authentication cache initialization.");
            // Set only after all four steps succeed; an SQLException leaves it false.
            initialized = true;
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DataRetrievalFailureException("Unexpected error, unable to load authentication Caches! Check log for errors, could be a malformed IP in IP Ranges.", e);
        }
    }

    /**
     * Authenticate a user for a given token
     *
     * @param token with user credentials used for authentication
     * @return user information if authentication is successful
     * @throws DataAccessException authentication failed.
     */
    @Override
    public Authenticable authenticate(IpAddressUsernamePasswordToken token) throws DataAccessException {
        User u = null;

        try {

            // The token holds the password as a char array; a null array stays a null string
            // instead of being converted.
            String pwd = token.getPassword() != null ? new String(token.getPassword()) : null;
            try {
                // Returns a DomainUser without checking any password, and a local user only when
                // the stored password equals pwd as plain text. It returns null for an unknown
                // name and throws when a local user's stored value must be compared as a digest.
                u = getUserWithPassword(token.getUsername(), pwd);
                // Reaching here with a local user means the plain-text password matched, so the
                // stored value is replaced with its digest and saved; later logins then take the
                // digest branch below.
                if (u != null && !(u instanceof DomainUser)) {
                    String encrptedPassword = PasswordEncryptUtils.digest(pwd);
                    u.setPassword(encrptedPassword);
                    saveUser(u);
                }
            } catch (DataAccessException e) {
                // The stored password may be encrypted, so check it against the digest
                User userToCheck = getUser(token.getUsername(), "");
                try {
                    // A mismatch throws inside this try. Both a wrong password and any other
                    // exception here, such as a null userToCheck for a missing name, end in the
                    // same AuthenticationFailureException from the catch below.
                    if (!PasswordEncryptUtils.matches(pwd, userToCheck.getPassword())) {
                        String msg = "Login Failure: user=" + u + ", IP=" + token.getIpAddress();
                        log.info(msg);
                        throw new AuthenticationFailureException(msg);
                    } else {
                        u = userToCheck;
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    String msg = "Login Failure: user=" + u + ", IP=" + token.getIpAddress();
                    log.info(msg);
                    throw new AuthenticationFailureException(msg);
                }
            }
            // A null u means no cached username matched, so the authenticators are asked instead
            // and may create the user.
            if (u != null) {
                if (u instanceof DomainUser) {
                    // domain users are authenticated through the configured authenticators
                    return authenticateViaAuthenticators((DomainUser) u, token);
                } else if (StringUtils.isNotEmpty(token.getIpAddress())) {// Merge in the credentials of the matching IP range
                    // authenticate(String) returns the range containing the address, otherwise the
                    // default range, or null. Credentials are merged only when both the range and
                    // the user's own credentials exist.
                    u.setIpRange(authenticate(token.getIpAddress()));
                    if (u.getIpRange() != null && u.getCredentials() != null) {
                        setMergedCredentials(u, u.getCredentials(), u.getIpRange().getCredentials());
                    }
                }

            } else {
                // If no authenticator accepts the login, authenticateViaAuthenticators throws a
                // DataRetrievalFailureException, which the catch below turns into an
                // AuthenticationFailureException.
                return authenticateViaAuthenticators(null, token);
            }
        } catch (DataAccessException e) {
            // Any DataAccessException raised in the block, including failures from the
            // authenticators, is reported with the token's username rather than the cached user.
            AuthenticationFailureException afx = new AuthenticationFailureException("Login Failure: user=" + token.getUsername() + ", IP=" + token.getIpAddress());
            log.info(afx.getMessage());
            throw afx;
        }
        // For a local user this is the cached object itself, now carrying its IP range and merged
        // credentials.
        return u;
    }

    @Override
    public Authenticable authenticate(String ipAddress, String username, String password) throws DataAccessException {
        // Wraps the three values in a token so both overloads share one authentication path.
        IpAddressUsernamePasswordToken token = new IpAddressUsernamePasswordToken(username, password);
        token.setIpAddress(ipAddress);
        return authenticate(token);
    }

    /**
     * A stored authenticator type is compared, ignoring case, with
     * authenticator.getClass().toString(), the same string assignDomainCredentials records for new
     * users. If at least one authenticator matches that type but none returns a user, the result
     * is null and the other authenticators are not tried. Otherwise every authenticator is tried
     * in list order, and a DataRetrievalFailureException is thrown when all of them return null.
     */
    private synchronized User authenticateViaAuthenticators(DomainUser user, IpAddressUsernamePasswordToken token) {
        // If user is null or has no authenticator type -> iterate through all authenticators and check to see if credentials are ok.
        // If user has an authenticator type -> let the matching authenticator handle the process
        User toReturn = null;
        String pwd = token.getPassword() != null ? new String(token.getPassword()) : null;
        if (user != null && StringUtils.isNotEmpty(user.getAuthenticatorType())) {
            boolean isAuthenticatorAccessed = false;
            for (Authenticator authenticator : authenticators) {
                if (authenticator.getClass().toString().equalsIgnoreCase(user.getAuthenticatorType())) {
                    isAuthenticatorAccessed = true;
                    toReturn = preAssignDomainCredentials(authenticator, user, token);
                    if (toReturn != null) {
                        return toReturn;
                    }
                }
            }
            // This null reaches the caller of authenticate as a null result rather than as an
            // exception.
            if (isAuthenticatorAccessed) {
                return null;
            }
        }

        for (Authenticator authenticator : authenticators) {
            toReturn = preAssignDomainCredentials(authenticator, user, token);
            if (toReturn != null) {
                return toReturn;
            }
        }

        String msg = "authenticateViaAuthenticators Failure: username=" + token.getUsername();
        log.info(msg);
        throw new DataRetrievalFailureException(msg);
    }

    /**
     * Calls the authenticator with the shared credentials cache. The legacy and LDAP
     * authenticators also receive the media collections, while other authenticators get the
     * existing user's credentialsId set on the token. An AuthenticationFailureException from an
     * authenticator is rethrown as DataRetrievalFailureException, which ends the caller's loop
     * without trying later authenticators.
     */
    private User preAssignDomainCredentials(Authenticator authenticator, DomainUser user, IpAddressUsernamePasswordToken token) {
        Credentials domainCred = null;
        try {
            // Check to see which authenticator the user is trying to login with.
            if (authenticator.getClass() == LegacyUserAuthenticator.class) {
                domainCred = ((LegacyUserAuthenticator) authenticator).authenticate(token, this.credentialsCache, this.mediaCollections);
            } else if (authenticator.getClass() == LdapSearchAuthenticator.class) {
                domainCred = ((LdapSearchAuthenticator) authenticator).authenticate(token, this.credentialsCache, this.mediaCollections);
            } else {
                if (user != null && token != null) {
                    token.setCredentialsId(user.getCredentialsId());
                }
                domainCred = authenticator.authenticate(token, this.credentialsCache);
            }
            if (domainCred != null) {
                // Each entry is read through toString and Integer.valueOf, so it must print as an
                // integer; entries above RESOLUTION_CAP are overwritten in place on the returned
                // Credentials.
                for (int j = 0; j < domainCred.getMaxResolutions().size(); j++) {
                    if (Integer.valueOf((domainCred.getMaxResolutions().get(j).toString())) > this.RESOLUTION_CAP) {
                        domainCred.getMaxResolutions().set(j, this.RESOLUTION_CAP);
                    }
                }
                String pwd = token.getPassword() != null ? new String(token.getPassword()) : null;
                // The class string passed here becomes the authenticator type of a new domain user
                // and is never empty, so calls from this path always take the merging branch in
                // assignDomainCredentials.
                return assignDomainCredentials(user, token.getUsername(), pwd, domainCred, authenticator.getClass().toString());
            } else {
                log.debug("could not login with authenticator = " + authenticator + ", username=" + token.getUsername());
                return null;
            }
        } catch (AuthenticationFailureException e) {
            String msg = "authenticateViaAuthenticators Failure: username=" + token.getUsername();
            log.info(msg);
            throw new DataRetrievalFailureException(msg);
        }

    }

    /**
     * Builds a new DomainUser when none exists, attaches the authenticator's credentials as domain
     * credentials, and derives merged credentials from the user's own and domain credentials. Only
     * a newly created user is saved; an existing user is changed in memory only.
     */
    private User assignDomainCredentials(DomainUser user, String username, String password, Credentials domainCred, String authenticateType) {

        // If user does not already exists, create a user
        boolean saveNewUser = false;
        if (user == null) {
            saveNewUser = true;
            user = new DomainUser();
            user.setDomainAuthenticationRequired(true);
            user.setAuthenticatorType(authenticateType);
            user.setUsername(username);
            user.setPassword(password);
            user.setEnabled(true);
            user.setDefaultPageSize(defaultPageSize);
            user.setDefaultThumbnailSize(defaultThumbnailSize);
            user.setFirstName("");
            user.setLastName("");
            user.setEmail("");

        }
        // A null domainCred falls back to a new Credentials built from the default credentials.
        if (domainCred == null) {
            user.setDomainCredentials(new Credentials(getDefaultCredentials()));
        } else {
            user.setDomainCredentials(domainCred);
        }
        // Assigned default credentials to user if the user is saved for the first time, or has none cached (credentialsId 0)
        if (saveNewUser || user.getCredentials() == null) {
            // Requires default credentials to be loaded, since getDefaultCredentials().getId()
            // needs a non-null default.
            user.setCredentials(getDefaultCredentials());
            user.setCredentialsId(getDefaultCredentials().getId());
        }

        if (authenticateType != null && !authenticateType.isEmpty()) {
            // With a type, the user's own credentials are widened by the domain credentials;
            // without one, the domain credentials are used unchanged as the merged set.
            setMergedCredentials(user, user.getCredentials(), user.getDomainCredentials());
        } else {
            user.setMergedCredentials(user.getDomainCredentials());
        }

        if (saveNewUser) {
            if (domainCred != null) {
                // For a new user the stored credentialsId ends up as the domain credentials' id,
                // while the attached Credentials object stays the default one set above.
                user.setCredentialsId(domainCred.getId());
            }
        }
        // Save user credentials to users table if it was the first time accessing and updating
        if (saveNewUser) {
            // The password is blanked before the row is written, so a domain user's stored
            // password is empty, and getUserWithPassword returns domain users without comparing
            // it.
            user.setPassword("");
            saveUser(user);
        }

        return user;
    }

    @Override
    public IpRange authenticate(String ipAddress) throws DataAccessException {

        IpRange defaultIpRange = null;
        for (IpRange i : (List<IpRange>) ipRangeCache.getAll()) {
            if (i.isSetAsDefault()) {
                defaultIpRange = i;
            }
            if (i.contains(ipAddress)) {
                return i;
            }
        }
        return defaultIpRange;
    }

    @Override
    public Map<Integer, String> getAllUsersMap(boolean includeDisabled) throws DataAccessException {
        // Maps user id to username; disabled users are skipped unless includeDisabled is true.
        HashMap allUsers = new HashMap<Integer, String>();
        for (User u : getAllUsers()) {
            if (!includeDisabled && !u.isEnabled()) {
                continue;
            }
            allUsers.put(u.getId(), u.getUsername());
        }
        return allUsers;
    }

    public Map<String, String> getUsernameMap(boolean includeDisabled) throws DataAccessException {
        // Case-insensitive keys with empty values act as a set, so a lookup for "ADMIN" also finds
        // "admin".
        Map<String, String> map = new CaseInsensitiveMap();
        for (User u : getAllUsers()) {
            if (!includeDisabled && !u.isEnabled()) {
                continue;
            }
            map.put(u.getUsername(), "");
        }
        return map;
    }

    @Override
    public boolean isUniqueName(String username) {
        // The result is true only when the name is already present, ignoring case, among all users
        // including disabled ones, and every authenticator's isUniqueUsername then returns true;
        // the loop stops at the first false. A name absent from the map returns false without
        // consulting the authenticators.
        boolean toReturn = false;
        Map<String, String> userMap = this.getUsernameMap(true);

        if (userMap.containsKey(username)) {
            toReturn = true;
        }

        if (toReturn) {
            for (Authenticator authenticator : authenticators) {
                toReturn = authenticator.isUniqueUsername(username);
                if (!toReturn) {
                    break;
                }
            }
        }

        return toReturn;
    }

    @Override
    public Collection<User> getAllUsers() throws DataAccessException {
        // Returns the cache's values directly; every username and email lookup below scans this
        // collection.
        return userCache.getAll();
    }

    /**
     * Only the first cached user whose name equals username, ignoring case, decides the outcome;
     * later users with the same name are never reached. A Base64 string that decodes to 28 bytes
     * (40 characters with padding) always goes to the digest check, even if it equals the stored
     * value.
     */
    public User getUserWithPassword(String username, String password) throws DataAccessException {

        for (User u : this.getAllUsers()) {
            if (u.getUsername().equalsIgnoreCase(username)) {
                if (u instanceof DomainUser) {
                    return u;
                }
                // A stored digest (Base64 of its 8 salt bytes and 20 SHA-1 bytes) is never taken as the
                // password itself; plain equality serves only passwords stored before they were digested.
                if (u.getPassword().equals(password) && !(Base64.isBase64(password) && Base64.decodeBase64(password).length == 28)) {
                    return u;
                } else {
                    String msg = "Need to check encrypted password for user: username=" + username;
                    log.debug(msg);
                    // Thrown rather than returned, so that authenticate catches it and retries
                    // with PasswordEncryptUtils.matches.
                    throw new DataRetrievalFailureException(msg);
                }
            }
        }
        // null signals an unknown username, which authenticate passes on to the authenticators.
        return null;
    }

    @Override
    public User getUser(String username, String ipAddress) throws DataAccessException {

        // ipAddress plays no part in the lookup; the first case-insensitive username match is
        // returned, or null.
        for (User u : this.getAllUsers()) {
            if (u.getUsername().equalsIgnoreCase(username)) {
                return u;
            }
        }
        return null;
    }

    @Override
    public User getUserByEmailAddress(String emailAddress, String ipAddress) throws DataAccessException {

        for (User u : this.getAllUsers()) {
            // StringUtils.equalsIgnoreCase accepts nulls, so users without an email match only
            // when emailAddress is also null.
            if (StringUtils.equalsIgnoreCase(u.getEmail(), emailAddress)) {
                return u;
            }
        }

        String msg = "Failed attempt to process forgotten password: emailAddress=" + emailAddress + ", IP=" + ipAddress;
        log.info(msg);
        // An unmatched address raises AuthenticationFailureException instead of returning null.
        throw new AuthenticationFailureException(msg);
    }

    @Override
    public User getUser(int userId) throws DataAccessException {
        // Only cached users are found; there is no database fallback, and a missing id throws
        // DataRetrievalFailureException.
        if (userCache.get(userId) != null) {
            return (User) userCache.get(userId);
        }
        String msg = "Failed attempt to find user: id=" + userId;
        log.info(msg);
        throw new DataRetrievalFailureException(msg);
    }

    @Override
    public void saveUser(User user) throws DataAccessException {
        try {
            // The cache is updated only after saveObject succeeds, keyed by the id the user
            // carries afterwards.
            saveObject(user);
            userCache.put(user.getId(), user);
        } catch (SQLException e) {
            String msg = "Error saving user: username=" + user.getUsername();
            log.error(msg);
            throw new DataRetrievalFailureException(msg, e);
        }

    }

    @Override
    public String generateRandomPassword(int length) {
        // SecureRandom supplies each character; a negative length makes the array allocation
        // throw, and zero returns an empty string.
        Random rand = new SecureRandom();
        char[] password = new char[length];

        for (int x = 0; x < length; x++) {
            // 48 plus a value from 0 to 73 gives codes 48 to 121.
            int randDecimalAsciiVal = rand.nextInt(74) + 48; //since we want numbers or uppercase/lowercase characters
            // Codes 58-64 and 91-96 are rejected, which leaves 48-57, 65-90 and 97-121.
            if (((randDecimalAsciiVal > 57) && (randDecimalAsciiVal < 65)) //by validating here, if a number falls outside, by decrementing x, we effectively try again.
                    || ((randDecimalAsciiVal > 90) && (randDecimalAsciiVal < 97))) {
                x--;
            } else {
                password[x] = (char) randDecimalAsciiVal;
            }
        }
        return String.valueOf(password);
    }

    /**
     * Starts from a bean clone of originalCred and ORs the three permission flags. For each
     * collection authorized in newCred it keeps the higher of the two max and max-export
     * resolutions, treating -1 as unset; for example, ours 2 and theirs 4 gives 4, ours -1 and
     * theirs 3 gives 3, and ours 5 and theirs 3 keeps 5. Collections found only in originalCred
     * keep their values, and the result is stored on user as merged credentials.
     */
    public void setMergedCredentials(User user, Credentials originalCred, Credentials newCred) {
        Credentials mergedCredentials = new Credentials();

        Credentials userCredentials = originalCred;
        try {
            mergedCredentials = (Credentials) (BeanUtils.cloneBean(userCredentials));
        } catch (Exception e) {
            log.error(e);
            e.printStackTrace();
        }

        mergedCredentials.setExportAllowed(originalCred.isExportAllowed() || newCred.isExportAllowed());
        mergedCredentials.setUploadAllowed(originalCred.isUploadAllowed() || newCred.isUploadAllowed());
        mergedCredentials.setPublicContentAllowed(originalCred.isPublicContentAllowed() || newCred.isPublicContentAllowed());

        // For the most permissive resolution options
        for (int i = 0; i < newCred.getAuthorizedCollectionIds().size(); i++) {
            String foreignId = (String) newCred.getAuthorizedCollectionIds().get(i);
            int foreignMax = newCred.retrieveMaxResolution(foreignId);
            int foreignExportMax = newCred.retrieveMaxExportResolution(foreignId);
            // The comparisons read from the original credentials, not from the clone being
            // updated.
            int myMaxForForeignId = userCredentials.retrieveMaxResolution(foreignId);
            int myExportMaxForForeignId = userCredentials.retrieveMaxExportResolution(foreignId);
            // Take the other resolution if ours is unset or lower
            if ((myMaxForForeignId == -1) || ((myMaxForForeignId > -1) && (myMaxForForeignId < foreignMax))) {
                mergedCredentials.updateMaxResolution(foreignId, foreignMax);
            }

            if ((myExportMaxForForeignId == -1) || ((myExportMaxForForeignId > -1) && (myExportMaxForForeignId < foreignExportMax))) {
                mergedCredentials.updateMaxExportResolution(foreignId, foreignExportMax);
            }
        }
        user.setMergedCredentials(mergedCredentials);

    }

    /*
    * ************* Caches ************
     */
    private Credentials getCredentials(int credentialsId) throws DataRetrievalFailureException {

        // Returns null for an id that is not cached, which leaves the owner with null Credentials.
        return (Credentials) credentialsCache.get(credentialsId);
    }

    /**
     * Loads local users (flag 0) and domain users (flag 1) as separate types and attaches each
     * one's Credentials from credentialsCache, so constructCredentialsCache must run first.
     */
    private void constructUserCache() throws SQLException {
        log.debug("Start constructing User cache.");
        Collection<User> allUsers = new ArrayList<User>();
        Collection<DomainUser> allDomainUsers = new ArrayList<DomainUser>();
        HashMap paramsUser = new HashMap();
        HashMap paramsDomainUser = new HashMap();
        paramsUser.put("domainAuthenticationRequired", 0);
        paramsDomainUser.put("domainAuthenticationRequired", 1);
        allUsers = constructObjects(User.class, paramsUser);
        allDomainUsers = constructObjects(DomainUser.class, paramsDomainUser);

        int count = 0;
        for (User u : allUsers) {
            u.setCredentials(getCredentials(u.getCredentialsId()));
            userCache.put(u.getId(), u);
            if (log.isDebugEnabled()) {
                count++;
                // Logs the 1st, 51st, 101st and so on, and only when debug is enabled.
                if (count % 50 == 1) {
                    log.debug("Adding User: " + u.getUsername() + ", # " + count + " of " + allUsers.size() + " total users.");
                }
            }
        }
        log.debug("Finished constructing User cache.");
        log.debug("Start constructing DomainUser cache.");
        count = 0;
        for (DomainUser u : allDomainUsers) {
            u.setCredentials(getCredentials(u.getCredentialsId()));
            // Only domain users whose flag reads as required are cached.
            if (u.isDomainAuthenticationRequired()) {
                userCache.put(u.getId(), u);
            }
            if (log.isDebugEnabled()) {
                count++;
                if (count % 50 == 1) {
                    log.info("Adding User: " + u.getUsername() + ", # " + count + " of " + allUsers.size() + " total users.");
                }
            }
        }
        log.debug("Finished constructing DomainUser cache.");
    }

    private void constructIpRangeCache() throws SQLException {
        log.debug("Start constructing IP Range cache.");
        Collection<IpRange> allIpRanges = new ArrayList<IpRange>();
        // Every IP range is cached with its Credentials resolved through credentialsCache.
        allIpRanges = getAllObjects(IpRange.class);
        int count = 0;
        for (IpRange i : allIpRanges) {
            i.setCredentials(getCredentials(i.getCredentialsId()));
            ipRangeCache.put(i.getId(), i);
            if (log.isDebugEnabled()) {
                count++;
                log.debug("Adding IP Range: " + i.getLocation() + " (" + i.getStartIp() + "-" + i.getEndIp() + "), # " + count + " of " + allIpRanges.size() + " total IP Ranges.");
            }
        }
        log.debug("Finished constructing IP Range cache.");
    }

    private void constructCredentialsCache() throws SQLException {
        log.debug("Start constructing Credentials cache.");
        Collection<Credentials> allCredentials = new ArrayList<Credentials>();
        allCredentials = getAllObjects(Credentials.class);
        int count = 0;
        for (Credentials c : allCredentials) {
            credentialsCache.put(c.getId(), c);
            if (log.isDebugEnabled()) {
                count++;
                log.debug("Adding Credentials: " + c.getName() + ", # " + count + " of " + allCredentials.size() + " total Credentials.");
            }
            // When several rows are flagged default, the last one iterated wins.
            if (c.isUseAsDefault()) {
                defaultCredentials = c;
            }
        }
        log.debug("Finished constructing Credentials cache.");
    }

    private void constructDefaultCredentials() {
        // An authenticator whose default credentials id is not cached keeps whatever default it
        // already had.
        for (Authenticator a : authenticators) {
            int id = a.getDefaultCredentialsId();
            Object obj = credentialsCache.get(id);
            if (obj != null) {
                Credentials c = (Credentials) obj;
                a.setDefaultCredentals(c);
                log.debug("Authenticator = " + a.toString() + " default Credentials set. Credentials id = " + c.getId());
            }
        }
    }

    @Override
    public Credentials getDefaultCredentials() {
        return this.defaultCredentials;
    }

    public void setDefaultCredentials(Credentials defaultCredentials) {
        this.defaultCredentials = defaultCredentials;
    }

    public void setMediaCollectionList(List<MediaCollection> mediaCollections) {
        this.mediaCollections = mediaCollections;
    }

    @Override
    public void startMaintenance() throws Exception {
        // Clears all the state that initialize fills.
        userCache.purge();
        ipRangeCache.purge();
        credentialsCache.purge();
        defaultCredentials = null;
        initialized = false;
        // With isLuna7 false, the caches stay empty and lookups find nothing until endMaintenance
        // runs.
        if (isLuna7) {
            endMaintenance();
        }
    }

    @Override
    public void endMaintenance() throws Exception {
        // Rebuilds all caches; initialize throws DataRetrievalFailureException if loading fails.
        initialize();
    }

    /**
     * @return the authenticators
     */
    public List<Authenticator> getAuthenticators() {
        return authenticators;
    }

    /**
     * @param authenticators the authenticators to set
     */
    public void setAuthenticators(List<Authenticator> authenticators) {
        this.authenticators = authenticators;
    }

    /**
     * @return the defaultPageSize
     */
    public int getDefaultPageSize() {
        return defaultPageSize;
    }

    /**
     * @param defaultPageSize the defaultPageSize to set
     */
    public void setDefaultPageSize(int defaultPageSize) {
        this.defaultPageSize = defaultPageSize;
    }

    /**
     * @return the defaultThumbnailSize
     */
    public int getDefaultThumbnailSize() {
        return defaultThumbnailSize;
    }

    /**
     * @param defaultThumbnailSize the defaultThumbnailSize to set
     */
    public void setDefaultThumbnailSize(int defaultThumbnailSize) {
        this.defaultThumbnailSize = defaultThumbnailSize;
    }

}
