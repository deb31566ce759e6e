package com.selmevia.insight.core.jdbc;

import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaFieldValue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.CollectionUtils;

/**
 * Bean handler to convert a result set to media object with metadata.
 *
 */
public class MediaBeanHandler extends BeanHandler {
    static final Log log = LogFactory.getLog(MediaBeanHandler.class);
    /**
     * BeanHandler maps the first row's columns onto LunaMedia properties by name.
     */
    static final Class MEDIA_CLASS = LunaMedia.class;

    protected List<MediaField> mediaFields;
    protected String titleColumn;   // column name to populate display title of LunaMedia


    /**
     * Both arguments may be null. Without fields only bean properties are mapped. A null or empty
     * title column leaves the display title unset.
     */
    public MediaBeanHandler(List<MediaField> mediaFields, String titleColumn) {
        super(MEDIA_CLASS);
        setMediaFields(mediaFields);
        setTitleColumn(titleColumn);
    }

    public MediaBeanHandler(String titleColumn) {
        this(null, titleColumn);
    }

    public MediaBeanHandler() {
        this(null);
    }

    /**
     * Overrides the default handler to include metadata (fields According to the fields list) based a sql resultRow.
     *
     * @param rs
     * @return New <code>LunaMedia</code>.
     * @throws SQLException if a database access error occurs
     */
    public Object handle(ResultSet rs) throws SQLException {

        // super.handle moves to the first row and returns null for an empty result set. The calls
        // below read that same row.
        LunaMedia media = (LunaMedia) super.handle(rs);
        if (media != null && !CollectionUtils.isEmpty(mediaFields)) {
            // A field whose column cannot be read is logged and skipped, and the remaining fields
            // are still added.
            for (MediaField mediaField : mediaFields) {
                try {
                    Object value = getValue(rs, mediaField);
                    MediaFieldValue mfv = new MediaFieldValue(mediaField, value);
                    media.add(mfv);
                }
                catch (SQLException e) {
                    log.error("Unable to include " + mediaFields + "to media " + media);
                }
            }

        }
        if (media != null) {
            // The title is read whenever a title column is set, with or without media fields. A
            // missing column is logged at info level only.
            try {
                if (StringUtils.isNotEmpty(getTitleColumn()))
                    media.setDisplayTitle(rs.getString(getTitleColumn()));
            }
            catch (SQLException e) {
                log.info("Unable to find title column: " + getTitleColumn() + ". " + media);
            }
        }
        return media;
    }

    /**
     * Gives null for a null result set or field. That null is still wrapped in a MediaFieldValue
     * and added.
     */
    private Object getValue(ResultSet rs, MediaField field) throws SQLException {
        Object value = null;
        if (rs != null && field != null)
            value = rs.getObject(field.getFieldName());
        return value;
    }

    /**
     * Get the title column. If this is not null then the title will be included if it exists.
     */
    public String getTitleColumn() {
        return titleColumn;
    }

    /**
     * Set the title column. If this is not null then the title will be included if it exists.
     */
    public void setTitleColumn(String titleColumn) {
        this.titleColumn = titleColumn;
    }

    /**
     * Get the list of fields used to capture metadata.
     */
    public List<MediaField> getMediaFields() {
        return mediaFields;
    }

    /**
     * Set the list of fields used to capture metadata.
     */
    public void setMediaFields(List<MediaField> mediaFields) {
        this.mediaFields = mediaFields;
    }

}
