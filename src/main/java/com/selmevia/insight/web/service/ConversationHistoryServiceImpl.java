/*
 * Stores and reads conversation messages through the repository and keeps each session's stored
 * message count bounded. Reads, counts and deletes pass straight to repository queries keyed by
 * session id and, where given, mode. A single save fills in a missing timestamp, persists the
 * message, then schedules a trim that deletes the session's oldest messages once the count passes
 * maxMessagesPerSession. The trim runs only after the surrounding transaction commits. Batch saves
 * fill in timestamps but schedule no trim.
 */
package com.selmevia.insight.web.service;

import com.selmevia.insight.core.domain.ConversationMessage;
import com.selmevia.insight.core.repository.ConversationMessageRepository;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

@Service
@Transactional
public class ConversationHistoryServiceImpl implements ConversationHistoryService {
    
    @Autowired
    private ConversationMessageRepository conversationMessageRepository;
    
    @Autowired
    private PlatformTransactionManager transactionManager;
    
    /**
     * Upper bound on stored messages per session, 100 unless the property is set. It is compared
     * against the session's count after each single save.
     */
    @Value("${conversation.history.max-messages:100}")
    private int maxMessagesPerSession;
    
    @Override
    @Async
    public Future<ConversationMessage> saveMessageAsync(ConversationMessage message) {
        // saveMessage is called directly on this instance, so the AsyncResult wraps a value that
        // is already computed when it is created.
        return new AsyncResult<>(saveMessage(message));
    }
    
    @Override
    public ConversationMessage saveMessage(ConversationMessage message) {
        // Set timestamp if not already set
        if (message.getTimestamp() == null) {
            // Only a null timestamp is replaced, so a caller-supplied time is kept and the
            // timestamp-ordered queries follow it.
            message.setTimestamp(new Date());
        }
        
        // Save the message
        ConversationMessage savedMessage = conversationMessageRepository.save(message);
        
        // Trim the session's messages to the configured limit
        cleanupOldMessagesAsync(message.getSessionId());
        
        return savedMessage;
    }
    
    @Override
    public List<ConversationMessage> getConversationHistory(String sessionId) {
        return conversationMessageRepository.findBySessionIdOrderByTimestampAsc(sessionId);
    }
    
    @Override
    public List<ConversationMessage> getConversationHistoryByMode(String sessionId, Integer mode) {
        return conversationMessageRepository.findBySessionIdAndModeOrderByTimestampAsc(sessionId, mode);
    }
    
    @Override
    public void clearConversationHistory(String sessionId) {
        conversationMessageRepository.deleteBySessionId(sessionId);
    }
    
    @Override
    public void clearConversationHistoryByMode(String sessionId, Integer mode) {
        conversationMessageRepository.deleteBySessionIdAndMode(sessionId, mode);
    }
    
    @Override
    public long getMessageCount(String sessionId) {
        return conversationMessageRepository.countBySessionId(sessionId);
    }
    
    @Override
    public long getMessageCountByMode(String sessionId, Integer mode) {
        return conversationMessageRepository.countBySessionIdAndMode(sessionId, mode);
    }
    
    /**
     * Deletes the oldest messages of a session once it exceeds the configured limit
     */
    @Async
    private void cleanupOldMessagesAsync(String sessionId) {
        // Count current messages
        long messageCount = conversationMessageRepository.countBySessionId(sessionId);
        
        // If we exceed the limit, delete oldest messages
        if (messageCount > maxMessagesPerSession) {
            // Delete the oldest messages, keeping only the most recent ones. This runs after the
            // current transaction commits, in a transaction of its own.
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                // afterCommit fires only on commit, so nothing is deleted if the outer transaction
                // rolls back. Example: with the default limit of 100, a save that brings the count
                // to 101 registers this callback, and after commit the repository is asked to
                // remove the excess for that session.
                @Override
                public void afterCommit() {
                    // Failures are only written to standard error, so the save that triggered the
                    // trim still returns normally. The session then stays above the limit until a
                    // later save trims it successfully.
                    try {
                        TransactionTemplate template = new TransactionTemplate(transactionManager);
                        // REQUIRES_NEW is needed because the outer transaction's resources can
                        // still be bound during afterCommit, and joining that finished transaction
                        // would not commit the delete.
                        template.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
                        template.execute(status -> {
                            conversationMessageRepository.deleteOldMessagesExceedingLimit(sessionId, maxMessagesPerSession);
                            return null;
                        });
                    } catch (Exception e) {
                        // Log error but don't fail the main operation
                        System.err.println("Error cleaning up old messages for session " + sessionId + ": " + e.getMessage());
                    }
                }
            });
        }
    }
    
    @Override
    public List<ConversationMessage> saveMessages(List<ConversationMessage> messages) {
        // Set timestamps for messages that don't have them
        messages.forEach(message -> {
            if (message.getTimestamp() == null) {
                message.setTimestamp(new Date());
            }
        });
        
        // Unlike saveMessage, this schedules no trim, so a batch can leave a session above
        // maxMessagesPerSession until the next single save.
        return conversationMessageRepository.saveAll(messages);
    }
}
