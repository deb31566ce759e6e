/*
 * Holds one ticket's owner, its expiry in epoch milliseconds and a growing list of media ids. Only
 * the id list changes after construction, through a synchronized add.
 */
package com.selmevia.insight.media.upload;

import java.util.ArrayList;
import java.util.List;

/**
 * A My Media upload ticket: whose it is, until when it holds, and the media uploaded with it.
 */
public class UploadTicket {

    private final String ticketId;
    private final int userId;
    private final long expiresAt;
    private final List<String> mediaIds;

    public UploadTicket(String ticketId, int userId, long expiresAt, List<String> mediaIds) {
        this.ticketId = ticketId;
        this.userId = userId;
        this.expiresAt = expiresAt;
        // A null list becomes an empty ArrayList, so addMediaId can always append.
        this.mediaIds = mediaIds != null ? mediaIds : new ArrayList<String>();
    }

    public String getTicketId() {
        return ticketId;
    }

    public int getUserId() {
        return userId;
    }

    public boolean isExpired() {
        // The ticket still holds at exactly expiresAt and expires only once the clock passes it.
        return System.currentTimeMillis() > expiresAt;
    }

    public List<String> getMediaIds() {
        return mediaIds;
    }

    public synchronized void addMediaId(String mediaId) {
        mediaIds.add(mediaId);
    }
}
