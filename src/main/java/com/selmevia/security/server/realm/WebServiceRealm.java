/*
 * Authentication asks the InsightFacade to resolve the token and wraps the User it returns in a
 * CredentialsAuthenticationInfo that carries the credentials id. Authorization resolves a
 * credentials id, from the principals first and then from the user, and runs the two configurable
 * queries with it through queryNames. It then adds annotation permissions, plus AllPermission for
 * super-admins. The public methods give the security manager and the web service access to the
 * user store, the SSL setting and Shiro's caches.
 */
package com.selmevia.security.server.realm;

import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.security.CredentialsAuthenticationInfo;
import com.selmevia.security.CredentialsAuthorizationInfo;
import com.selmevia.security.CredentialsPrincipalCollection;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.permission.PermissionManager;
import com.selmevia.security.realm.LunaRealm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AccountException;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.permission.AllPermission;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.SubjectThreadState;
import org.apache.shiro.util.JdbcUtils;
import org.apache.shiro.util.ThreadState;
import org.springframework.dao.DataAccessException;

/**
 * The viewer's own realm: it authenticates through the facade's authenticator chain (local users,
 * then the authenticators LunaSecurityConfig lists) and authorizes from the user's credentials in
 * the database: the roles and permissions stored for the credentials id, plus a
 * collectionannotation permission for each authorized collection whose annotations are enabled.
 * The security web service answers the editor's WebServiceClientRealm from this realm.
 */
public class WebServiceRealm extends AuthorizingRealm implements LunaRealm {
    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Without a data source, queryNames returns empty sets, so users get no stored roles or
     * permissions.
     */
    protected DataSource dataSource = null;
    /**
     * Must be set before use; authentication, user lookup and the SSL check all go through it.
     */
    protected InsightFacade insight = null;

    /**
     * Each query takes the credentials id as its one parameter and returns the names in its first
     * column.
     */
    protected String rolesQuery = "select ROLENAME from CREDENTIALROLES where CREDENTIALSID = ?";
    protected String permissionsQuery = "select PERMISSION from CREDENTIALPERMISSIONS where CREDENTIALSID = ?";

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        // The cast requires an IpAddressUsernamePasswordToken or a subclass such as ShibToken; any
        // other token type throws ClassCastException.
        IpAddressUsernamePasswordToken upToken = (IpAddressUsernamePasswordToken) token;
        if (upToken.getUsername() == null) {
            throw new AccountException("Null usernames are not allowed by this realm.");
        }

        // The chain skips its password check for a subject already signed in, so that the subject's own
        // user can be reloaded (AuthenicationInterceptor). Any other name is checked as a fresh subject:
        // against the password the user store holds.
        Subject current = SecurityUtils.getSubject();
        // E.g. when signed in as "ann", a token for "bob" runs the chain under a new,
        // unauthenticated subject, while a token for "ann" keeps the current subject.
        ThreadState fresh = current.isAuthenticated() && !upToken.getUsername().equals(current.getPrincipal())
                ? new SubjectThreadState(new Subject.Builder().buildSubject()) : null;
        Authenticable authenticable = null;
        try {
            if (fresh != null) {
                fresh.bind();
            }
            authenticable = insight.authenticate(upToken);
        }
        catch (DataAccessException e) {
            // Database errors are reported as wrong credentials, so Shiro counts them as a failed
            // login.
            throw new IncorrectCredentialsException(e.getMessage(), e);
        }
        finally {
            if (fresh != null) {
                // restore() runs in finally, so the original subject is back on the thread even
                // when the chain throws.
                fresh.restore();
            }
        }
        // A null result fails here too, as an unknown account.
        if (!(authenticable instanceof User)) {
            throw new UnknownAccountException("No account for username = " + upToken.getUsername());
        }
        User user = (User) authenticable;

        // The chain has checked the token's password (or reloaded the signed-in subject's own user), so
        // Shiro's match of the token against itself succeeds.
        CredentialsAuthenticationInfo info = new CredentialsAuthenticationInfo(user.getUsername(), upToken.getPassword(),
                getName(), user.getCredentialsId());
        info.setAuthenticable(user);
        return info;
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        String username = principals.getPrimaryPrincipal().toString();
        User user = insight.getUser(username);

        // Both -1 and 0 mean that no id is known; queryNames returns empty sets for any id of 0 or
        // below.
        int credentialsId = -1;
        if (principals instanceof CredentialsPrincipalCollection) {
            credentialsId = ((CredentialsPrincipalCollection) principals).getCredentialsId();
        }
        // A positive id from the principals wins; otherwise the user's stored id is used.
        if (credentialsId <= 0 && user != null) {
            credentialsId = user.getCredentialsId();
        }

        Set<String> roles = queryNames(rolesQuery, credentialsId);
        CredentialsAuthorizationInfo info = new CredentialsAuthorizationInfo(roles);
        info.setCredentialsId(credentialsId);
        info.setStringPermissions(queryNames(permissionsQuery, credentialsId));

        // Merged credentials, when present, take precedence over the user's own.
        Credentials credentials = (user == null) ? null
                : (user.getMergedCredentials() != null ? user.getMergedCredentials() : user.getCredentials());
        if (credentials != null) {
            List<?> ids = credentials.getAuthorizedCollectionIds();
            List<?> annotationEnabled = credentials.getAnnotationEnabled();
            // The two lists are parallel by index and the loop stops at the shorter one; e.g. ids
            // [4, 9] with flags [false, true] add a single permission, the annotation permission
            // name followed by ":9".
            for (int i = 0; ids != null && annotationEnabled != null && i < ids.size() && i < annotationEnabled.size(); i++) {
                // Boolean.TRUE.equals skips null and non-Boolean entries.
                if (Boolean.TRUE.equals(annotationEnabled.get(i))) {
                    info.addStringPermission(PermissionManager.getViewerCollectionLevelAnnotations() + ":" + ids.get(i));
                }
            }
        }

        // AllPermission lets every permission check pass for a super-admin, beyond the stored
        // strings.
        if (roles.contains(PermissionManager.getRoleSuperAdmin())) {
            info.addObjectPermission(new AllPermission());
        }
        return info;
    }

    protected Set<String> queryNames(String query, int credentialsId) {
        // LinkedHashSet keeps the row order of the query and drops duplicate names.
        Set<String> names = new LinkedHashSet<String>();
        if (dataSource == null || credentialsId <= 0) {
            return names;
        }
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = dataSource.getConnection();
            ps = conn.prepareStatement(query);
            ps.setInt(1, credentialsId);
            rs = ps.executeQuery();
            while (rs.next()) {
                names.add(rs.getString(1));
            }
        }
        catch (SQLException e) {
            logger.error("queryNames(..): " + e.getMessage());
            // SQL failures are logged and become AuthorizationExceptions, so the authorization
            // lookup fails instead of returning partial names.
            throw new AuthorizationException("queryNames(..): " + e.getMessage(), e);
        }
        finally {
            // Resources are closed in reverse order of opening; JdbcUtils ignores the nulls left
            // when an earlier step failed.
            JdbcUtils.closeResultSet(rs);
            JdbcUtils.closeStatement(ps);
            JdbcUtils.closeConnection(conn);
        }
        return names;
    }

    /**
     * Public, as LunaRealm requires, so the security manager and the web service can read it.
     */
    @Override
    public AuthorizationInfo getAuthorizationInfo(PrincipalCollection principals) {
        return super.getAuthorizationInfo(principals);
    }

    public User getUser(String username) {
        return insight.getUser(username);
    }

    public boolean isSslEnabled() {
        return insight.getApplicationConfiguration().isSslEnabled();
    }

    public void clearAllCachedAuthorizationInfo() {
        // The cache is null when authorization caching is off, and then there is nothing to clear.
        Cache<Object, AuthorizationInfo> cache = getAuthorizationCache();
        if (cache != null) {
            cache.clear();
        }
    }

    public void clearCachedAuthenticationInfo(String username) {
        // The collection is built under this realm's own name so that the cache key taken from it
        // is this username; the id 0 is not used to find the entry.
        clearCachedAuthenticationInfo(new CredentialsPrincipalCollection(username, getName(), 0));
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setInsight(InsightFacade insight) {
        this.insight = insight;
    }

    public void setRolesQuery(String rolesQuery) {
        this.rolesQuery = rolesQuery;
    }

    public void setPermissionsQuery(String permissionsQuery) {
        this.permissionsQuery = permissionsQuery;
    }
}
