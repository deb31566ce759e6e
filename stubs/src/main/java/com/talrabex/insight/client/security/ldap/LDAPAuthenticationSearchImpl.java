package com.talrabex.insight.client.security.ldap;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the legacy Insight client library's LDAP authentication search, done for real
 * through JNDI: a user is signed in when the directory at ldapURL accepts a simple bind with his
 * password as one of his candidate principals, which are, in this order of choice:
 * <ol>
 * <li>each entry of ldapSecurityPrincipalList, a DN template where {0} stands for the user name;</li>
 * <li>ldapSecurityPrincipal: a DN template with {0}, or else the DN under which users sit, the
 *     user's RDN being &lt;attribute&gt;=&lt;user name&gt; for each attribute named in
 *     ldapSecurityPrincipalAttributes (comma-separated; ldapUserAttribute when none);</li>
 * <li>for Active Directory, the user principal name (the name itself when it holds '@' or '\',
 *     else name@domain, the domain taken from the DC parts of baseDN);</li>
 * <li>else the DNs of the entries that an anonymous search under baseDN finds with the first search
 *     filter ({0} = user name), or ldapUserAttribute=&lt;user name&gt;,baseDN when none is found.</li>
 * </ol>
 * The search steps (ldapSearchFilters, each run in turn under baseDN while bound as the user,
 * {0} = user name, {1} = DN found by the step before; returning ldapSearchAttributes) give the
 * attributes that subclasses map to credentials. With loginSSL the connection uses SSL, trusting
 * the certificates of the trust store at trustStorePath when given.
 */
public class LDAPAuthenticationSearchImpl implements LDAPAuthenticationSearch {

    protected final Log log = LogFactory.getLog(LDAPAuthenticationSearchImpl.class);

    protected String ldapURL;
    protected String baseDN;
    protected String ldapUserAttribute = "uid";
    protected boolean loginSSL;
    protected String trustStorePath;
    protected boolean activeDirectory;
    protected List<String> ldapSearchFilters = new ArrayList<String>();
    protected List<String> ldapSearchAttributes = new ArrayList<String>();
    protected String ldapSecurityPrincipal;
    protected String ldapSecurityPrincipalAttributes;
    protected List<String> ldapSecurityPrincipalList = new ArrayList<String>();

    public boolean authenticate(String username, String password) {
        // An empty password would make the bind anonymous, which proves nothing.
        if (username == null || username.trim().length() == 0 || password == null || password.length() == 0) {
            return false;
        }
        for (String principal : candidatePrincipals(username)) {
            Hashtable<String, Object> env = baseEnv();
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, principal);
            env.put(Context.SECURITY_CREDENTIALS, password);
            try {
                DirContext ctx = new InitialDirContext(env);
                ctx.close();
                log.debug("authenticate(..): bound as " + principal);
                return true;
            } catch (javax.naming.AuthenticationException e) {
                log.debug("authenticate(..): bind refused for " + principal);
            } catch (NamingException e) {
                log.error("authenticate(..): LDAP error for " + principal + ": " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Fills env for a bind as the user: the connection settings, his first candidate principal
     * (the user principal name when ad is set) and his password.
     */
    protected void initEnvForLogin(String username, String password, boolean ad, Hashtable env) {
        env.putAll(baseEnv());
        String principal;
        if (ad) {
            principal = userPrincipalName(username);
        } else {
            List<String> principals = candidatePrincipals(username);
            principal = principals.isEmpty() ? username : principals.get(0);
        }
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, principal);
        env.put(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
    }

    /** Adds one search step per search filter, {0} replaced by the (escaped) user name. */
    protected void populateSearchConditions(List<SearchAttributes> searchAttributesList, String username) {
        List<String> filters = new ArrayList<String>(ldapSearchFilters);
        if (filters.isEmpty()) {
            filters.add("(" + ldapUserAttribute + "={0})");
        }
        String[] returning = ldapSearchAttributes.isEmpty() ? null
                : ldapSearchAttributes.toArray(new String[ldapSearchAttributes.size()]);
        for (String f : filters) {
            searchAttributesList.add(new SearchAttributes(f.replace("{0}", escapeFilterValue(username)), returning));
        }
    }

    /**
     * Runs the search steps in order with env under baseDN; each step records the first entry it
     * finds, and its DN replaces {1} in the next step's filter.
     */
    protected void precedingSearches(List<SearchAttributes> searchAttributesList, Hashtable env) throws NamingException {
        DirContext ctx = new InitialDirContext(env);
        try {
            String previousDn = null;
            for (SearchAttributes sa : searchAttributesList) {
                String filter = sa.getFilter();
                if (previousDn != null) {
                    filter = filter.replace("{1}", escapeFilterValue(previousDn));
                }
                SearchResult hit = searchFirst(ctx, filter, sa.getReturningAttributes());
                if (hit != null) {
                    sa.setResult(hit.getNameInNamespace(), hit.getAttributes());
                    previousDn = hit.getNameInNamespace();
                }
                log.debug("precedingSearches(..): " + sa);
            }
        } finally {
            ctx.close();
        }
    }

    /** The last step that found an entry, else the last step; null when there is none. */
    protected SearchAttributes getLastSearchAttributes(List<SearchAttributes> searchAttributesList) {
        if (searchAttributesList == null || searchAttributesList.isEmpty()) {
            return null;
        }
        for (int i = searchAttributesList.size() - 1; i >= 0; i--) {
            if (searchAttributesList.get(i).hasResult()) {
                return searchAttributesList.get(i);
            }
        }
        return searchAttributesList.get(searchAttributesList.size() - 1);
    }

    // --- helpers ---------------------------------------------------------------------

    protected List<String> candidatePrincipals(String username) {
        List<String> principals = new ArrayList<String>();
        String rdnValue = Rdn.escapeValue(username);
        if (!ldapSecurityPrincipalList.isEmpty()) {
            for (String template : ldapSecurityPrincipalList) {
                principals.add(template.replace("{0}", rdnValue));
            }
        } else if (notEmpty(ldapSecurityPrincipal)) {
            if (ldapSecurityPrincipal.contains("{0}")) {
                principals.add(ldapSecurityPrincipal.replace("{0}", rdnValue));
            } else {
                List<String> attrs = new ArrayList<String>();
                if (notEmpty(ldapSecurityPrincipalAttributes)) {
                    for (String a : ldapSecurityPrincipalAttributes.split(",")) {
                        if (a.trim().length() > 0) {
                            attrs.add(a.trim());
                        }
                    }
                }
                if (attrs.isEmpty()) {
                    attrs.add(ldapUserAttribute);
                }
                for (String a : attrs) {
                    principals.add(a + "=" + rdnValue + "," + ldapSecurityPrincipal);
                }
            }
        } else if (activeDirectory) {
            principals.add(userPrincipalName(username));
        } else {
            principals.addAll(findUserDns(username));
            if (principals.isEmpty() && notEmpty(ldapUserAttribute)) {
                principals.add(ldapUserAttribute + "=" + rdnValue + (notEmpty(baseDN) ? "," + baseDN : ""));
            }
        }
        return principals;
    }

    /** DNs of the entries an anonymous search finds for the user with the first filter. */
    protected List<String> findUserDns(String username) {
        List<String> dns = new ArrayList<String>();
        List<SearchAttributes> steps = new ArrayList<SearchAttributes>();
        populateSearchConditions(steps, username);
        Hashtable<String, Object> env = baseEnv();
        env.put(Context.SECURITY_AUTHENTICATION, "none");
        try {
            DirContext ctx = new InitialDirContext(env);
            try {
                SearchControls sc = new SearchControls();
                sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
                sc.setReturningAttributes(new String[0]);
                sc.setCountLimit(10);
                NamingEnumeration<SearchResult> e = ctx.search(baseDN == null ? "" : baseDN, steps.get(0).getFilter(), sc);
                while (e.hasMore()) {
                    dns.add(e.next().getNameInNamespace());
                }
            } finally {
                ctx.close();
            }
        } catch (NamingException e) {
            log.debug("findUserDns(..): anonymous search failed: " + e.getMessage());
        }
        return dns;
    }

    protected SearchResult searchFirst(DirContext ctx, String filter, String[] returning) throws NamingException {
        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        sc.setReturningAttributes(returning);
        sc.setCountLimit(1);
        NamingEnumeration<SearchResult> e = ctx.search(baseDN == null ? "" : baseDN, filter, sc);
        try {
            return e.hasMore() ? e.next() : null;
        } catch (javax.naming.SizeLimitExceededException ex) {
            return null;
        } finally {
            e.close();
        }
    }

    protected String userPrincipalName(String username) {
        if (username.indexOf('@') >= 0 || username.indexOf('\\') >= 0) {
            return username;
        }
        StringBuilder domain = new StringBuilder();
        if (baseDN != null) {
            for (String part : baseDN.split(",")) {
                String p = part.trim();
                if (p.regionMatches(true, 0, "dc=", 0, 3)) {
                    if (domain.length() > 0) {
                        domain.append('.');
                    }
                    domain.append(p.substring(3).trim());
                }
            }
        }
        return domain.length() > 0 ? username + "@" + domain : username;
    }

    protected Hashtable<String, Object> baseEnv() {
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, ldapURL);
        env.put("com.sun.jndi.ldap.connect.timeout", "5000");
        env.put("com.sun.jndi.ldap.read.timeout", "15000");
        env.put(Context.REFERRAL, "follow");
        if (loginSSL) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
            if (notEmpty(trustStorePath)) {
                System.setProperty("javax.net.ssl.trustStore", trustStorePath);
            }
        }
        return env;
    }

    /** Escapes a value for use in a search filter (RFC 4515). */
    protected static String escapeFilterValue(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    protected static boolean notEmpty(String s) {
        return s != null && s.trim().length() > 0;
    }

    // --- settings --------------------------------------------------------------------

    public String getLdapURL() { return ldapURL; }
    public void setLdapURL(String ldapURL) { this.ldapURL = ldapURL; }
    public String getBaseDN() { return baseDN; }
    public void setBaseDN(String baseDN) { this.baseDN = baseDN; }
    public String getLdapUserAttribute() { return ldapUserAttribute; }
    public void setLdapUserAttribute(String ldapUserAttribute) { this.ldapUserAttribute = ldapUserAttribute; }
    public boolean getLoginSSL() { return loginSSL; }
    public void setLoginSSL(boolean loginSSL) { this.loginSSL = loginSSL; }
    public String getTrustStorePath() { return trustStorePath; }
    public void setTrustStorePath(String trustStorePath) { this.trustStorePath = trustStorePath; }
    public boolean getActiveDirectory() { return activeDirectory; }
    public void setActiveDirectory(boolean activeDirectory) { this.activeDirectory = activeDirectory; }

    public void setLdapSearchFilters(List<String> filters) {
        this.ldapSearchFilters = trimmed(filters);
    }

    public void setLdapSearchAttributes(List<String> attributes) {
        this.ldapSearchAttributes = trimmed(attributes);
    }

    public void setLdapSecurityPrincipal(String ldapSecurityPrincipal) { this.ldapSecurityPrincipal = ldapSecurityPrincipal; }
    public void setLdapSecurityPrincipalAttributes(String a) { this.ldapSecurityPrincipalAttributes = a; }
    public void setLdapSecurityPrincipalList(List<String> list) {
        this.ldapSecurityPrincipalList = trimmed(list);
    }

    protected static List<String> trimmed(List<String> values) {
        List<String> out = new ArrayList<String>();
        if (values != null) {
            for (String v : values) {
                if (v != null && v.trim().length() > 0) {
                    out.add(v.trim());
                }
            }
        }
        return out;
    }
}
