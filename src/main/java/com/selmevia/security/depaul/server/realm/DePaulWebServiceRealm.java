/*
 * Authenticates a DePaulToken by turning its authentication id into an Auth object. That Auth is
 * taken from authMap if present, and otherwise fetched over HTTP and parsed by authBuilder. When
 * the Auth reports status 0 or statusAuthzFailed and names a non-empty emplId, the emplId becomes
 * the username and the roles select a credentials id through a SQL lookup. The token is then
 * passed to insight.authenticate. A CredentialsAuthenticationInfo built from the token is always
 * returned, carrying the Authenticable or null. authMap is shared by concurrent logins and is read
 * and written only while synchronized on it.
 */
package com.selmevia.security.depaul.server.realm;

import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.depaul.domain.Auth;
import com.selmevia.insight.depaul.domain.Role;
import com.selmevia.insight.depaul.xml.AuthBuilder;
import com.selmevia.security.CredentialsAuthenticationInfo;
import com.selmevia.security.depaul.DePaulToken;
import com.selmevia.security.server.realm.WebServiceRealm;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.util.JdbcUtils;

public class DePaulWebServiceRealm extends WebServiceRealm {
    protected final Log                   logger                = LogFactory.getLog(getClass());

    protected String                      dePaulTokenServiceUrl = "https://sso.example/validate.ashx";
    protected String                      dpTokenName           = "depaul_token";
    protected AuthBuilder                 authBuilder           = null;
    /**
     * A cached entry is removed when it is read, so it serves a single login. An Auth built by
     * buildAuth is stored under its id, even when it is null.
     */
    protected Map<String, Auth>           authMap               = new HashMap<String, Auth>();
    /**
     * Treated like success (0) as long as the Auth still names an employee, so the user is signed
     * in even when authorization failed.
     */
    protected int                         statusAuthzFailed     = 502;
    /**
     * Used when the Auth has no roles, when the first role has no matching row, or when the lookup
     * throws.
     */
    protected int                         defaultCredentialsId  = 1;

    /**
     * The credentials id must be the first selected column, and the role name is the only
     * parameter.
     */
    protected String                      rolesCredentialsQuery = "select cr.CREDENTIALSID as credentialsid from CREDENTIALROLES as cr inner join CREDENTIALS as c on cr.CREDENTIALSID = c.id where cr.ROLENAME = ?";


    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        DePaulToken dpToken = (DePaulToken) token;

        logger.debug("User IP Address = " + dpToken.getIpAddress() + ", Username = " + dpToken.getUsername());

        // get the Auth object from the authentication Id on the token
        Auth auth = null;

        // Taking and removing the entry in one locked step stops two threads from both getting the
        // same cached Auth.
        synchronized (authMap) {
            auth = authMap.remove(dpToken.getAuthenticationId());
        }

        if (auth == null) {
            // The HTTP call runs outside the lock, so other logins are not blocked while it waits.
            // buildAuth yields null on any failure.
            auth = buildAuth(dpToken.getAuthenticationId());

            synchronized (authMap) {
                authMap.put(dpToken.getAuthenticationId(), auth);
            }

            logger.debug(String.valueOf(auth));
        }

        CredentialsAuthenticationInfo authenticationInfo = null;
        Authenticable au = null;

        // Authentication is OK (0) or authorization failed (statusAuthzFailed), but we have a user
        if (auth != null
                && (auth.getStatus() == 0 || auth.getStatus() == statusAuthzFailed)
                && (auth.getEmplId() != null && auth.getEmplId().length() > 0)) {
            // use the emplId as username and determine the credentialsId based on SSO roles
            dpToken.setUsername(auth.getEmplId());

            // Starting from the default means a failing role lookup leaves the default in place
            // after the stack trace is printed.
            int credentialsId = defaultCredentialsId;
            try {
                credentialsId = getCredentialForRoleName(auth.getRoles());
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            dpToken.setCredentialsId(credentialsId);

            // Only this branch produces an Authenticable. If the branch is skipped, au stays null
            // and the info below carries the token's original username.
            au = insight.authenticate(dpToken);
        }

        // Built from the token after any changes above, so on the success path the principal is
        // the emplId and the credentials id comes from the role lookup.
        authenticationInfo = new CredentialsAuthenticationInfo(dpToken.getUsername(), dpToken.getPassword(), getName(), dpToken
                .getCredentialsId());

        authenticationInfo.setAuthenticable(au);

        return authenticationInfo;
    }


    /**
     * Sends a GET request with the token as a URL-encoded query parameter named dpTokenName, then
     * parses the response body with authBuilder whatever the HTTP status is. Any exception,
     * including one from a null authBuilder, is printed and returns null.
     */
    protected Auth buildAuth(String token) {
        Auth auth = null;
        HttpClient client = new HttpClient();

        // For example, token "a b&c" becomes "...?depaul_token=a+b%26c".
        String requestUrl = dePaulTokenServiceUrl + "?" + dpTokenName + "=" + encodeParameter(token);
        logger.debug("buildAuth(..): requestUrl = " + dePaulTokenServiceUrl);

        HttpMethod method = new GetMethod(requestUrl);

        InputStream in = null;

        try {
            client.executeMethod(method);
            logger.debug(method.getStatusLine());

            in = method.getResponseBodyAsStream();
            auth = authBuilder.build(in);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Release the connection.
            method.releaseConnection();

            // The stream is closed after the connection is released. Errors from close are
            // swallowed so they cannot replace the parsed result.
            try {
                if (in != null) {
                    in.close();
                }
            }
            catch (Exception e) {
                // ignore
            }
        }

        return auth;
    }


    /**
     * String.valueOf turns a null id into the text "null" instead of throwing. UTF-8 support is
     * required of every Java platform, so the catch is not expected to run.
     */
    private static String encodeParameter(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }


    /**
     * Only one role counts: the set is copied, sorted by Role's own ordering, and the first
     * element is used. For example, roles that sort to [A, B] look up only A.
     */
    protected int getCredentialForRoleName(Set<Role> roles) throws SQLException {
        int credentialId = defaultCredentialsId;

        // roles are null or empty, return defaultCredentialsId
        if (roles == null || roles.size() == 0) {
            return credentialId;
        }

        // sort the roles, only the first one is looked at
        List<Role> list = new ArrayList<Role>(roles);
        Collections.sort(list);
        Role role = list.get(0);
        String roleName = role.getName();

        PreparedStatement ps = null;
        ResultSet rs = null;
        Connection conn = null;

        try {
            // dataSource comes from the parent realm. The finally block closes the result set,
            // statement and connection even if a step throws. The SQLException still reaches the
            // caller, which keeps the default.
            conn = dataSource.getConnection();
            ps = conn.prepareStatement(rolesCredentialsQuery);
            ps.setString(1, roleName);
            rs = ps.executeQuery();

            // If several rows match, only the first one's credentials id is used.
            if (rs.next()) {
                credentialId = rs.getInt(1);
            }
            else {
                // roleName isn't defined, so return defaultCredentialsId
                logger.debug("getCredentialForRoleName(..): could not find a credentialId for roleName = " + roleName);
            }
        }
        finally {
            JdbcUtils.closeResultSet(rs);
            JdbcUtils.closeStatement(ps);
            JdbcUtils.closeConnection(conn);
        }

        return credentialId;
    }


    public String getDePaulTokenServiceUrl() {
        return dePaulTokenServiceUrl;
    }


    public void setdePaulTokenServiceUrl(String dePaulTokenServiceUrl) {
        this.dePaulTokenServiceUrl = dePaulTokenServiceUrl;
    }


    public String getDpTokenName() {
        return dpTokenName;
    }


    public void setDpTokenName(String dpTokenName) {
        this.dpTokenName = dpTokenName;
    }


    public String getRolesCredentialsQuery() {
        return rolesCredentialsQuery;
    }


    public void setRolesCredentialsQuery(String rolesCredentialsQuery) {
        this.rolesCredentialsQuery = rolesCredentialsQuery;
    }


    public AuthBuilder getAuthBuilder() {
        return authBuilder;
    }


    public void setAuthBuilder(AuthBuilder authBuilder) {
        this.authBuilder = authBuilder;
    }


    public Map<String, Auth> getAuthMap() {
        return authMap;
    }


    /**
     * Since access synchronizes on whatever map is held, the given map also becomes the lock
     * object.
     */
    public void setAuthMap(Map<String, Auth> authMap) {
        this.authMap = authMap;
    }


    public int getStatusAuthzFailed() {
        return statusAuthzFailed;
    }


    public void setStatusAuthzFailed(int statusAuthzFailed) {
        this.statusAuthzFailed = statusAuthzFailed;
    }


    public int getDefaultCredentialsId() {
        return defaultCredentialsId;
    }


    public void setDefaultCredentialsId(int defaultCredentialsId) {
        this.defaultCredentialsId = defaultCredentialsId;
    }

}
