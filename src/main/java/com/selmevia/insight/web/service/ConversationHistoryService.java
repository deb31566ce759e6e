package com.selmevia.insight.web.service;

import com.selmevia.insight.core.domain.ConversationMessage;

import java.util.List;
import java.util.concurrent.Future;

/**
 * Stores and reads conversation messages by session id, optionally narrowed by mode. Reads return
 * messages oldest first by timestamp. A message with no timestamp is given the current time when
 * it is saved. Saving one message can trim the session to a configured limit, so a message that
 * was saved may later be deleted; batch saves do not trim.
 */
public interface ConversationHistoryService {
    
    /**
     * Save a new conversation message asynchronously
     * @param message the conversation message to save
     * @return Future containing the saved message
     */
    Future<ConversationMessage> saveMessageAsync(ConversationMessage message);
    
    /**
     * Save a new conversation message synchronously
     * @param message the conversation message to save
     * @return the saved message
     */
    ConversationMessage saveMessage(ConversationMessage message);
    
    /**
     * Get conversation history for a session
     * @param sessionId the session identifier
     * @return list of conversation messages in chronological order
     */
    List<ConversationMessage> getConversationHistory(String sessionId);
    
    /**
     * Get conversation history for a session filtered by mode
     * @param sessionId the session identifier
     * @param mode the conversation mode
     * @return list of conversation messages for the specified mode in chronological order
     */
    List<ConversationMessage> getConversationHistoryByMode(String sessionId, Integer mode);
    
    /**
     * Clear all conversation history for a session
     * @param sessionId the session identifier
     */
    void clearConversationHistory(String sessionId);
    
    /**
     * Clear conversation history for a session filtered by mode
     * @param sessionId the session identifier
     * @param mode the conversation mode
     */
    void clearConversationHistoryByMode(String sessionId, Integer mode);
    
    /**
     * Get the count of messages for a session
     * @param sessionId the session identifier
     * @return total number of messages for the session
     */
    long getMessageCount(String sessionId);
    
    /**
     * Get the count of messages for a session filtered by mode
     * @param sessionId the session identifier
     * @param mode the conversation mode
     * @return total number of messages for the session and mode
     */
    long getMessageCountByMode(String sessionId, Integer mode);
    
    /**
     * Batch save multiple messages
     * @param messages list of messages to save
     * @return list of saved messages
     */
    List<ConversationMessage> saveMessages(List<ConversationMessage> messages);
}
