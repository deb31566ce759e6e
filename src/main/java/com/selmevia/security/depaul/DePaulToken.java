/*
 * Carries the usual login data of the parent token plus an authentication id that the realm uses
 * to look up the user. Each constructor hands its arguments to the matching parent constructor and
 * leaves the id null until setAuthenticationId is called.
 */
package com.selmevia.security.depaul;

import com.selmevia.security.IpAddressUsernamePasswordToken;

public class DePaulToken extends IpAddressUsernamePasswordToken {
    /**
     * Stays null until the setter runs. The realm uses this value both as the key into its Auth
     * cache and as the token it sends to the validation service.
     */
    protected String authenticationId = null;
    
    private static final long serialVersionUID = 8081256900307594380L;
    
    
    public DePaulToken() {
        super();
    }
    
    
    public DePaulToken(String username, char[] password) {
        super(username, password);
    }
    
    
    public DePaulToken(String username, String password) {
        super(username, password);
    }
    
    
    public DePaulToken(String username, char[] password, String host) {
        super(username, password, host);
    }
    
    
    public DePaulToken(String username, String password, String host) {
        super(username, password, host);
    }
    
    
    public DePaulToken(String username, char[] password, boolean rememberMe) {
        super(username, password, rememberMe);
    }
    
    
    public DePaulToken(String username, String password, boolean rememberMe) {
        super(username, password, rememberMe);
    }
    
    
    public DePaulToken(String username, char[] password, boolean rememberMe, String host) {
        super(username, password, rememberMe, host);
    }
    
    
    public DePaulToken(String username, String password, boolean rememberMe, String host) {
        super(username, password, rememberMe, host);
    }


    public String getAuthenticationId() {
        return authenticationId;
    }


    public void setAuthenticationId(String authenticationId) {
        this.authenticationId = authenticationId;
    }
    
    
    /**
     * The parent's data is wiped first, then the id is dropped, so a cleared token returns null
     * from getAuthenticationId.
     */
    public void clear() {
        super.clear();
        authenticationId = null;
    }

}
