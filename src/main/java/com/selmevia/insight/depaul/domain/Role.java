package com.selmevia.insight.depaul.domain;

/**
 * A DePaul SSO role: its name and the priority given to that name in the builder's role priority map.
 * Roles sort by priority, lowest number first; a role without a priority sorts after every role that
 * has one, and equal priorities sort by name.
 */
public class Role implements Comparable<Role> {
    protected String name = null;
    protected Integer priority = null;

    public Role(String name, Integer priority) {
        this.name = name;
        this.priority = priority;
    }

    public String getName() {
        return name;
    }

    public Integer getPriority() {
        return priority;
    }

    public int compareTo(Role other) {
        if (priority != null && other.priority == null) {
            return -1;
        }
        if (priority == null && other.priority != null) {
            return 1;
        }
        int result = (priority == null) ? 0 : priority.compareTo(other.priority);
        if (result == 0) {
            result = String.valueOf(name).compareTo(String.valueOf(other.name));
        }
        return result;
    }

    /**
     * Roles are the same when their names are, so a role listed twice in a response is kept once.
     */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Role) && String.valueOf(name).equals(String.valueOf(((Role) obj).name));
    }

    @Override
    public int hashCode() {
        return String.valueOf(name).hashCode();
    }
}
