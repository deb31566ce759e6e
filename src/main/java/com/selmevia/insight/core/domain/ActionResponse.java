package com.selmevia.insight.core.domain;

import com.selmevia.publisher.common.domain.PublisherMedia;

/**
 * This interface is implemented by all action result beans. It sets out properties
 * related to the success/failure of an action
 */
public interface ActionResponse {

    /**
     * Each status carries a numeric code: 1 for SUCCESS, 0 for FAILED and -1 for UNKNOW.
     */
    public static enum Status {
        SUCCESS(1),
        FAILED(0),
        UNKNOW(-1);

        int code;

        private Status(int code) {
            this.code = code;
        }

        /**
         * Gives the numeric form of the status, for callers that need a number rather than the
         * enum.
         */
        public int getCode() {
            return code;
        }
    }

    public String getMessage();

    public void setMessage(String message);

    public String getResourceName();

    public void setResourceName(String resourceName);

    public String getCollectionName();

    public void setCollectionName(String collectionName);

    public Status getStatus();

    public int getStatusCode();

    public boolean succeeded();

    public PublisherMedia getPublisherMedia();

    public void setPublisherMedia(PublisherMedia media);
}
