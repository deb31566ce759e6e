package com.talrabex.insight.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.Vector;

/**
 * Stand-in for the legacy Insight server library's user client: it checks a user's name and
 * password, lists the collections the user may open and tells whether the user may manage user
 * accounts. The users and collections are read from the local store that stands in for the server
 * (see InsightServerStore for its layout).
 */
public class InsightUserClient {

    protected String serverName;
    protected InsightServerStore store;

    public InsightUserClient(String serverName) {
        this.serverName = serverName;
        this.store = InsightServerStore.forServer(serverName);
    }

    /** True when the server's store can be read. */
    public boolean isConnectionGood() {
        return store != null && store.getRoot().canRead();
    }

    public boolean authenticateUsernameAndPassword(String username, String password) {
        if (store == null || username == null || username.length() == 0 || password == null) {
            return false;
        }
        String stored = store.users().getProperty(username + ".password");
        if (stored == null) {
            Debug.debugOut("InsightUserClient: unknown user " + username, 2);
            return false;
        }
        boolean ok;
        if (stored.startsWith("{SHA-256}")) {
            ok = MessageDigest.isEqual(stored.substring("{SHA-256}".length()).trim().toLowerCase()
                    .getBytes(StandardCharsets.UTF_8), sha256Hex(password).getBytes(StandardCharsets.UTF_8));
        } else {
            ok = MessageDigest.isEqual(stored.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8));
        }
        Debug.debugOut("InsightUserClient: user " + username + " authenticated: " + ok, 2);
        return ok;
    }

    /** True when the user and password match and the server lets the user manage user accounts. */
    public boolean canManageUsers(String username, String password) {
        return authenticateUsernameAndPassword(username, password)
                && InsightServerStore.getBoolean(store.users(), username + ".manageUsers", false);
    }

    /**
     * Returns one TrinityCollectionInfo per collection granted to the user; empty when the user
     * and password do not match.
     */
    public Vector getAvailableCollections(String username, String password) {
        Vector<TrinityCollectionInfo> result = new Vector<TrinityCollectionInfo>();
        if (!authenticateUsernameAndPassword(username, password)) {
            return result;
        }
        Properties collections = store.collections();
        for (String uid : InsightServerStore.list(store.users().getProperty(username + ".collections"))) {
            if (collections.getProperty(uid + ".collectionId") == null) {
                Debug.debugOut("InsightUserClient: user " + username + " is granted unknown collection " + uid, 1);
                continue;
            }
            TrinityCollectionInfo tci = new TrinityCollectionInfo(0, username,
                    collections.getProperty(uid + ".institutionId"), collections.getProperty(uid + ".collectionId"),
                    0, collections.getProperty(uid + ".name"), serverName, 0, null, null, 0);
            try {
                tci.setUniqueCollectionID(Integer.parseInt(uid));
            } catch (NumberFormatException e) {
                Debug.debugOut("InsightUserClient: collection id is not a number: " + uid, 1);
                continue;
            }
            result.add(tci);
        }
        return result;
    }

    static String sha256Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
