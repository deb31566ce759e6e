/*
 * Wraps User objects for XML under the root users, each as a user element, and offers a reduced
 * view that strips private fields. Unknown JSON properties are ignored when Jackson reads it.
 */
package com.selmevia.orion.editor.domain.jaxb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.selmevia.insight.core.domain.User;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "users")
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserList {
    private int count;
    private List<User> allUsers;

    public UserList() {
    }

    public UserList(List<User> users) {
        this.allUsers = users;
        this.count = users.size();
    }

    @XmlElement(name = "user")
    public List<User> getAllUsers() {
        return allUsers;
    }

    public void setAllUsers(List<User> users) {
        this.allUsers = users;
    }

    /**
     * Clears credentials, email, collection data and the help-tips setting on the same User
     * objects and returns the same list, so every holder of these users loses that data; a null
     * list is returned as null.
     */
    public List<User> getUsersSummary() {
        if (allUsers != null) {
            for (User user : allUsers) {
                user.setCredentials(null);
                user.setDefaultCollectionIds(null);
                user.setDefaultMediaCollections(null);
                user.setDisplayHelpfulTips(null);
                user.setEmail(null);
                user.setMediaCollections(null);
            }
        }
        return allUsers;
    }
}
