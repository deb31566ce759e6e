package com.selmevia.insight.web;

import com.selmevia.insight.media.upload.UploadTicket;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The upload tickets handed out to My Media users, by ticket id, until they expire.
 */
public class MediaUploadTicketManager {

    private static final Map<String, UploadTicket> tickets = new ConcurrentHashMap<String, UploadTicket>();

    /**
     * @param validityMillis how long the ticket holds from now
     * @param mediaIds the media already uploaded with it, or null for none
     */
    public static void addUploadTicket(String ticketId, int userId, long validityMillis, List<String> mediaIds) {
        removeExpired();
        tickets.put(ticketId, new UploadTicket(ticketId, userId, System.currentTimeMillis() + validityMillis, mediaIds));
    }

    /**
     * @return the ticket, or null when it is unknown or expired
     */
    public static UploadTicket getUploadTicket(String ticketId) {
        UploadTicket ticket = tickets.get(ticketId);
        if (ticket != null && ticket.isExpired()) {
            tickets.remove(ticketId);
            return null;
        }
        return ticket;
    }

    private static void removeExpired() {
        for (Iterator<UploadTicket> i = tickets.values().iterator(); i.hasNext();) {
            if (i.next().isExpired()) {
                i.remove();
            }
        }
    }
}
