/*
 * Adds three lookups to Shiro's web security manager. Each one scans the configured realms for a
 * LunaRealm and delegates to it. The credentials lookup keeps trying further LunaRealm instances
 * until one yields info, while the user and SSL lookups use only the first LunaRealm found.
 */
package com.selmevia.security.mgt;

import com.selmevia.insight.core.domain.User;
import com.selmevia.security.CredentialsAuthenticationInfo;
import com.selmevia.security.realm.LunaRealm;

import java.util.Collection;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;

public class LunaWebSecurityManager extends DefaultWebSecurityManager
{
    
    /**
     * Returns a CredentialsAuthenticationInfo instance if provided realm is able to authenticate the user
     * @param token
     */
    public CredentialsAuthenticationInfo getCredentialsAuthenticationInfo(UsernamePasswordToken token)
    {
        
        CredentialsAuthenticationInfo authcInfo = null;
        Collection<Realm> realms = getRealms();
        for (Realm r : realms)
        {
            if (r instanceof LunaRealm) 
            {
                // The cast throws ClassCastException if the realm returns another
                // AuthenticationInfo type, and a null result moves on to the next LunaRealm.
                authcInfo = (CredentialsAuthenticationInfo) ((LunaRealm) r).getAuthenticationInfo(token);
                if(authcInfo != null)
                    break;
            }
        }
        
        // Both cases end here: no LunaRealm at all, or every LunaRealm returning null.
        if(authcInfo == null)
            throw new RuntimeException("Could not obtain authentication info. Check the configuration.");
        
        return authcInfo;
        
    }
    
    public User getUser(String username)
    {
        User user = null;
        Collection<Realm> realms = getRealms();
        for (Realm r : realms)
        {
            if (r instanceof LunaRealm) 
            {
                user = ((LunaRealm) r).getUser(username);
                // Stops at the first LunaRealm even when it returns null, so later ones are never
                // asked.
                break;
            }
        }
        
        if(user == null)
            throw new RuntimeException("Could not obtain user info. ");
        
        return user;
    }
    
    public boolean isSslEnabled()
    {
        
        boolean sslEnabled = false;
        Collection<Realm> realms = getRealms();
        for (Realm r : realms)
        {
            if (r instanceof LunaRealm) 
            {
                sslEnabled = ((LunaRealm) r).isSslEnabled();
                break;
            }
        }
        
        // Stays false when no LunaRealm is configured.
        return sslEnabled;
    }
}
