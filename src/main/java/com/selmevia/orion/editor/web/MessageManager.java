/*
 * Maps named constants to message codes and resolves them through a Spring MessageSource, so
 * callers never write the code strings themselves.
 */
package com.selmevia.orion.editor.web;

import java.util.Locale;

import org.springframework.context.MessageSource;

public class MessageManager {
    
    /**
     * Each constant holds the code looked up in the message bundles. getValue returns it; the
     * constant's own name plays no part in the lookup.
     */
    public enum MessageKeys { 
        APPLICATION_CONTEXT("app.url.context"),
        MEDIA_INFO_CUSTOM_FIELDS_TITLE("media.info.custom.fields.title"),
        SEARCH_MEDIA_METADATA_FIELDS("search.field.metadata.display.name"),
        MEDIA_FIELD_FILENAME_TITLE("media.field.filename.title"),
        LABEL_INFO_SHOW_ALL("info.label.msg.showall"),
        NEXT("paged.results.next"),
        DEFAULT_DESCRIPTION("paged.results.default.description"),
        LIBRARY_INSTITUTION_ID("app.library.institution.id"),
        DEFAULT_BATCHNAME("batch.default.name"),
        ERROR_COLLECTION_NAME_EXISTS ("collectionEditor.error.collection.name.exists"),
        ERROR_INVALID_TEMPLATE ("collectionEditor.error.invalid.template"),
        ERROR_UNEXPECTED_ERROR ("collectionEditor.error.unexpected.error"),
        ERROR_TEMPLATE_EXISTS ("schemaEditor.template.error.template.exists"),
        ERROR_TEMPLATE_NAME_BLANK ("schemaEditor.template.error.template.name.blank"),
        ERROR_TEMPLATE_NAME_NUMERIC ("schemaEditor.template.error.template.name.numeric"),
        RECORD_EDITOR_NEW_AUTHORITY("info.editor.authority.new"),
        RECORD_EDITOR_FIELD_MESSAGE_NUMBER("editor.record.field.message.number"),
        RECORD_EDITOR_FIELD_MESSAGE_REQUIRED("editor.record.field.message.required"),
        RECORD_EDITOR_FIELD_LIST_ALL_MAX("editor.record.field.listAll.max"),
        RECORD_EDITOR_FIELD_LIST_ALL_MSG("editor.record.field.listAll.msg"),
        THUMBNAIL_MEDIA_COPY_FAILED ("thumbnail.media.copy.failed"),
        THUMBNAIL_MEDIA_COPY_SUCCEEDED ("thumbnail.media.copy.succeeded"),
        THUMBNAIL_MEDIA_MOVE_FAILED ("thumbnail.media.move.failed"),
        THUMBNAIL_MEDIA_MOVE_SUCCEEDED ("thumbnail.media.move.succeeded"),
        THUMBNAIL_MEDIA_MOVE_CLOUD_NOT_ENABLED ("thumbnail.media.move.cloud.not.enabled"),
        SUPPL_INFO_TITLE ("suppl.info.title");
        
        private String messageKey;
        
        private MessageKeys(String in) {
            this.messageKey = in;
        }
        public String getValue() {
            return this.messageKey;
        }
        
    }
    
    /**
     * A null locale falls back to the JVM default, and args fill the message's placeholders and
     * may be null. With this signature, MessageSource.getMessage throws NoSuchMessageException
     * when the code is missing, and a null messageSource fails with a NullPointerException.
     */
    public static String getMessage(MessageKeys messageKey, Object[] args, MessageSource messageSource, Locale locale) {
        if(locale == null) {
            locale= Locale.getDefault();
        }
        return messageSource.getMessage(messageKey.getValue(), args, locale);
    }
    
    /**
     * Shorthand with no arguments and the default locale, for messages without placeholders.
     */
    public static String getMessage(MessageKeys messageKey, MessageSource messageSource) {
        return getMessage(messageKey, null, messageSource, null);
    }
    
    
}
