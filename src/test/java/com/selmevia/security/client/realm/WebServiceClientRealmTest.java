/*
 * Exercises the editor's WebServiceClientRealm with a user signed in to the viewer: authentication
 * succeeds with the right password and throws with a wrong one. It then reads the user's
 * authorization and account, checks that an unknown user gives null and that the SSL flag is off,
 * and clears the authorization and authentication caches.
 */
package com.selmevia.security.client.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selmevia.insight.web.SignedInUser;
import com.selmevia.orion.editor.EditorContext;
import com.selmevia.security.CredentialsAuthorizationInfo;
import com.selmevia.security.IpAddressUsernamePasswordToken;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.junit.jupiter.api.Test;

/**
 * The editor's single sign-on client realm signs a viewer user in, reads his authorization and
 * account, asks for the SSL flag and purges the caches, all through the viewer's security service (/luna/servlet/service/...).
 */
class WebServiceClientRealmTest extends EditorContext {

    @Test
    void viewerUserThroughTheSecurityService() throws Exception {
        WebServiceClientRealm realm = editor.getBean(WebServiceClientRealm.class);
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            String name = u.user.getUsername();
            // The password is "pw-" plus the username, the form the signed-in user is given.
            AuthenticationInfo info = realm.getAuthenticationInfo(new IpAddressUsernamePasswordToken(name, "pw-" + name));
            assertEquals(name, info.getPrincipals().getPrimaryPrincipal().toString());
            assertThrows(AuthenticationException.class,
                    () -> realm.getAuthenticationInfo(new IpAddressUsernamePasswordToken(name, "wrong")));

            // The authorization is built for the realm's own name; its credentials id must match
            // the signed-in user's.
            CredentialsAuthorizationInfo authz = (CredentialsAuthorizationInfo) realm
                    .getAuthorizationInfo(new SimplePrincipalCollection(name, realm.getName()));
            assertEquals(u.user.getCredentialsId(), authz.getCredentialsId());
            assertEquals(u.user.getEmail(), realm.getUser(name).getEmail());
            // An unknown user gives null rather than an exception.
            assertNull(realm.getUser("nobody-" + System.nanoTime()));
            assertFalse(realm.isSslEnabled());
            realm.clearAllAuthorizationCache(); // the service accepts the editor's service account
            // Clears the cached authentication for this one user only.
            realm.clearAuthenticationCache(new SimplePrincipalCollection(name, realm.getName()));
        }
    }
}
