/*
 * Spring Data JPA repository for ConversationMessage rows grouped by session id, optionally
 * narrowed by mode. Derived methods list messages oldest first, count them and delete them, and a
 * native query trims a session to its newest messages.
 */
package com.selmevia.insight.core.repository;

import com.selmevia.insight.core.domain.ConversationMessage;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * The AI chat messages of each session, kept in CONVERSATIONMESSAGES.
 */
public interface ConversationMessageRepository extends JpaRepository<ConversationMessage, Long> {

    /**
     * Query derived from the method name: the session's messages sorted by timestamp ascending; a
     * session with no messages gives an empty list.
     */
    List<ConversationMessage> findBySessionIdOrderByTimestampAsc(String sessionId);

    List<ConversationMessage> findBySessionIdAndModeOrderByTimestampAsc(String sessionId, Integer mode);

    long countBySessionId(String sessionId);

    long countBySessionIdAndMode(String sessionId, Integer mode);

    @Transactional
    void deleteBySessionId(String sessionId);

    @Transactional
    void deleteBySessionIdAndMode(String sessionId, Integer mode);

    /**
     * Deletes a session's messages except its newest maxMessages ones.
     */
    @Transactional
    @Modifying
    @Query(value = "DELETE FROM CONVERSATIONMESSAGES WHERE SESSIONID = :sessionId AND ID NOT IN "
            + "(SELECT ID FROM (SELECT ID FROM CONVERSATIONMESSAGES WHERE SESSIONID = :sessionId "
            + "ORDER BY MESSAGETIMESTAMP DESC, ID DESC LIMIT :maxMessages) newest)", nativeQuery = true)
    int deleteOldMessagesExceedingLimit(@Param("sessionId") String sessionId, @Param("maxMessages") int maxMessages);
}
