package com.talrabex.webadmin.distribution;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.utils.PasswordEncryptUtils;
import com.talrabex.insight.server.InsightUserClient;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for WebAdmin's permission setup client. WebAdmin (the permission administration
 * server) cannot be had here, so this does its work itself, on the viewer's database (the
 * dataSource setting): it signs in with authUsername/authPassword as a viewer user (a user of the
 * legacy server serverName, with no row yet or the empty password the viewer stores for one, at
 * that server, as the viewer signs such users in), grants a collection to the credentials of a
 * user (or, when no user is named, to the default credentials that everyone gets) in
 * CREDENTIALCOLLECTIONMAP, and takes a collection's grants away again.
 */
public class PermissionSetupRequester {

    protected final Log log = LogFactory.getLog(PermissionSetupRequester.class);

    protected DataSource dataSource;
    protected String authUsername;
    protected String authPassword;
    protected String serverName;
    protected int maxResolution = 8;
    protected int maxExportResolution = 8;
    protected boolean annotationEnabled = true;
    protected boolean loggedIn = false;

    /** Signs in: true when authUsername is an enabled viewer user with password authPassword. */
    public boolean login() {
        loggedIn = false;
        if (dataSource == null || authUsername == null || authPassword == null) {
            log.error("login(): dataSource, authUsername and authPassword must be set");
            return false;
        }
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT password FROM USERS WHERE username = ? AND enabled = 1")) {
            ps.setString(1, authUsername);
            boolean byServer = true;
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next() && !loggedIn) {
                    String stored = rs.getString(1);
                    byServer = stored == null || stored.isEmpty();
                    loggedIn = !byServer && (stored.equals(authPassword) || PasswordEncryptUtils.matches(authPassword, stored));
                }
            }
            loggedIn = loggedIn || byServer && new InsightUserClient(serverName).authenticateUsernameAndPassword(authUsername, authPassword);
        } catch (SQLException e) {
            log.error("login(): " + e.getMessage(), e);
        }
        return loggedIn;
    }

    /**
     * Grants the collection to the credentials of the named user, or to the default credentials
     * when username is empty. Returns true when every grant is in place.
     */
    public boolean requestPermissionSetup(MediaCollection mc, String username) {
        if (!loggedIn || mc == null || mc.getId() == null) {
            return false;
        }
        try (Connection c = dataSource.getConnection()) {
            List<Integer> credentialIds = new ArrayList<Integer>();
            boolean byUser = username != null && username.trim().length() > 0;
            String sql = byUser ? "SELECT credentialsId FROM USERS WHERE username = ?"
                    : "SELECT id FROM CREDENTIALS WHERE useAsDefault = 1";
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                if (byUser) {
                    ps.setString(1, username.trim());
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        if (rs.getInt(1) > 0) {
                            credentialIds.add(rs.getInt(1));
                        }
                    }
                }
            }
            if (credentialIds.isEmpty()) {
                log.error("requestPermissionSetup(..): no credentials for " + (byUser ? "user " + username : "default access"));
                return false;
            }
            for (Integer credentialId : credentialIds) {
                if (!isGranted(c, credentialId, mc.getId())) {
                    try (PreparedStatement ps = c.prepareStatement("INSERT INTO CREDENTIALCOLLECTIONMAP "
                            + "(credentialId, collectionId, maxResolution, maxExportResolution, annotationEnabled) VALUES (?, ?, ?, ?, ?)")) {
                        ps.setInt(1, credentialId);
                        ps.setString(2, mc.getId());
                        ps.setInt(3, maxResolution);
                        ps.setInt(4, maxExportResolution);
                        ps.setBoolean(5, annotationEnabled);
                        ps.executeUpdate();
                    }
                    log.info("requestPermissionSetup(..): collection " + mc.getId() + " granted to credentials " + credentialId);
                }
            }
            return true;
        } catch (SQLException e) {
            log.error("requestPermissionSetup(..): " + e.getMessage(), e);
            return false;
        }
    }

    /** Takes every grant of the collection away. */
    public boolean requestPermissionPurge(MediaCollection mc) {
        if (!loggedIn || mc == null || mc.getId() == null) {
            return false;
        }
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement("DELETE FROM CREDENTIALCOLLECTIONMAP WHERE collectionId = ?")) {
            ps.setString(1, mc.getId());
            int n = ps.executeUpdate();
            log.info("requestPermissionPurge(..): " + n + " grants of collection " + mc.getId() + " removed");
            return true;
        } catch (SQLException e) {
            log.error("requestPermissionPurge(..): " + e.getMessage(), e);
            return false;
        }
    }

    protected boolean isGranted(Connection c, int credentialId, String collectionId) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT 1 FROM CREDENTIALCOLLECTIONMAP WHERE credentialId = ? AND collectionId = ?")) {
            ps.setInt(1, credentialId);
            ps.setString(2, collectionId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    public void setDataSource(DataSource dataSource) { this.dataSource = dataSource; }
    public String getAuthUsername() { return authUsername; }
    public void setAuthUsername(String authUsername) { this.authUsername = authUsername; }
    public void setAuthPassword(String authPassword) { this.authPassword = authPassword; }
    public void setServerName(String serverName) { this.serverName = serverName; }
    public void setMaxResolution(int maxResolution) { this.maxResolution = maxResolution; }
    public void setMaxExportResolution(int maxExportResolution) { this.maxExportResolution = maxExportResolution; }
    public void setAnnotationEnabled(boolean annotationEnabled) { this.annotationEnabled = annotationEnabled; }
}
