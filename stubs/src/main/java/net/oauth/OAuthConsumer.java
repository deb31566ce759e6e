/*
 * Stand-in for the forked OAuth core library the code was written against (the served net.oauth:oauth
 * lacks these members): an OAuth consumer that also carries the name, id, description, creation time
 * and owning user the program stores with it. The served library's fields, constructor and properties
 * stay as the library's own classes use them.
 */
package net.oauth;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class OAuthConsumer implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String ACCEPT_ENCODING = "HTTP.header.Accept-Encoding";
    public static final String ACCESSOR_SECRET = "oauth_accessor_secret";

    public final String callbackURL;
    public final String consumerKey;
    public final String consumerSecret;
    public final OAuthServiceProvider serviceProvider;

    private String consumerName;
    private Integer consumerId;
    private String description;
    private Long createdTimeStamp;
    private Integer userId;
    private final Map<String, Object> properties = new HashMap<String, Object>();

    public OAuthConsumer(String callbackURL, String consumerKey, String consumerSecret,
            OAuthServiceProvider serviceProvider) {
        this.callbackURL = callbackURL;
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.serviceProvider = serviceProvider;
    }

    public OAuthConsumer(String callbackURL, String consumerName, String consumerKey, String consumerSecret,
            OAuthServiceProvider serviceProvider, Integer consumerId, String description, Long createdTimeStamp,
            Integer userId) {
        this(callbackURL, consumerKey, consumerSecret, serviceProvider);
        this.consumerName = consumerName;
        this.consumerId = consumerId;
        this.description = description;
        this.createdTimeStamp = createdTimeStamp;
        this.userId = userId;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public String getCallbackURL() {
        return callbackURL;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public String getConsumerName() {
        return consumerName;
    }

    public Integer getConsumerId() {
        return consumerId;
    }

    public String getDescription() {
        return description;
    }

    public Long getCreatedTimeStamp() {
        return createdTimeStamp;
    }

    public Integer getUserId() {
        return userId;
    }
}
