package com.talrabex.webadmin.util;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.realm.Realm;

/**
 * Stand-in for WebAdmin's security helper: drops the authorization information that the realms of
 * this application's Shiro security manager have cached, so that changed permissions (e.g. on a
 * collection just created or edited) are read again on the next check.
 */
public class LunaSecurityUtils {

    /**
     * Clears the authorization cache of every caching realm; throws Shiro's
     * UnavailableSecurityManagerException when no security manager is set up.
     */
    public static void clearAllCachedAuthorizationInfo() {
        SecurityManager sm = SecurityUtils.getSecurityManager();
        if (!(sm instanceof RealmSecurityManager) || ((RealmSecurityManager) sm).getRealms() == null) {
            return;
        }
        for (Realm realm : ((RealmSecurityManager) sm).getRealms()) {
            if (realm instanceof AuthorizingRealm) {
                Cache<Object, ?> cache = ((AuthorizingRealm) realm).getAuthorizationCache();
                if (cache != null) {
                    cache.clear();
                }
            }
        }
    }
}
