/*
 * Holds the outcome of a DePaul authentication response: a status code, a message, an employee id,
 * a full name and the user's roles. Status starts at -1 until a parsed value is set. Roles start
 * as an empty insertion-ordered set, but the setter can replace it with any set, including null.
 * Equality depends on emplId alone.
 */
package com.selmevia.insight.depaul.domain;

import java.util.LinkedHashSet;
import java.util.Set;

public class Auth {
    protected String message = null;
    protected String emplId = null;
    protected String fullName = null;
    protected Set<Role> roles = null;
    protected int status = -1;

    public Auth() {
        roles = new LinkedHashSet<Role>();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    public String getEmplId() {
        return this.emplId;
    }

    public void setEmplId(String id) {
        this.emplId = id;
    }

    public String getFullName() {
        return this.fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public Set<Role> getRoles() {
        return roles;
    }

    public void setRoles(Set<Role> roles) {
        this.roles = roles;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Returns true only when the other object's emplId is non-null and equal to this one's, so two
     * instances with "123" are equal. An instance whose emplId is null is not equal even to
     * itself.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null) {
            if (obj instanceof Auth) {
                Auth other = (Auth) obj;
                if (other.emplId != null) {
                    if (other.emplId.equals(this.emplId)) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        String text = String.format("DePaul Auth Information: status: %s, emplId: %s, fullName: %s, message: %s", status, this.emplId, this.fullName, this.message);
        // The null check is needed because setRoles can replace the constructor's set with null;
        // null entries are skipped as well.
        if (this.roles != null) {
            for(Role role : this.roles) {
                if (role != null) {
                    text += String.format(", role: %s priority: %d", role.name, role.priority);
                }
            }
        }
        return text;
    }

}
