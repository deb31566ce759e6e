package com.talrabex.insight.client.security.ldap;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * Stand-in for the legacy Insight client library's LDAP search step: the filter and attributes of
 * one search, and the entry it found (its DN and attributes).
 */
public class SearchAttributes {

    protected String filter;
    protected String[] returningAttributes;
    protected String dn;
    protected Attributes attributes;

    public SearchAttributes(String filter, String[] returningAttributes) {
        this.filter = filter;
        this.returningAttributes = returningAttributes;
    }

    public String getFilter() { return filter; }
    public String[] getReturningAttributes() { return returningAttributes; }

    public void setResult(String dn, Attributes attributes) {
        this.dn = dn;
        this.attributes = attributes;
    }

    public boolean hasResult() {
        return dn != null;
    }

    /** The values of an attribute of the entry found, as text; "distinguishedName" or "dn" give its DN. */
    public List<String> getAttributeValues(String attributeName) {
        List<String> values = new ArrayList<String>();
        if (attributeName == null) {
            return values;
        }
        if (attributes != null) {
            Attribute a = attributes.get(attributeName);
            if (a != null) {
                try {
                    NamingEnumeration<?> e = a.getAll();
                    while (e.hasMore()) {
                        Object v = e.next();
                        values.add(v instanceof byte[] ? new String((byte[]) v, java.nio.charset.StandardCharsets.UTF_8) : String.valueOf(v));
                    }
                } catch (NamingException ne) {
                    // values read so far are kept
                }
            }
        }
        if (values.isEmpty() && dn != null
                && (attributeName.equalsIgnoreCase("distinguishedName") || attributeName.equalsIgnoreCase("dn"))) {
            values.add(dn);
        }
        return values;
    }

    /** True when some value of the attribute contains a match of the pattern. */
    public boolean hasAttributeValue(String attributeName, Pattern pattern) {
        for (String v : getAttributeValues(attributeName)) {
            if (pattern.matcher(v).find()) {
                return true;
            }
        }
        return false;
    }

    public String toString() {
        return "SearchAttributes[filter=" + filter + ", dn=" + dn + "]";
    }
}
