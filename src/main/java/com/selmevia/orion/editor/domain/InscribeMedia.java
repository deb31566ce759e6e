package com.selmevia.orion.editor.domain;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.orion.editor.support.CollectionTools;

import org.apache.commons.lang.StringUtils;

/**
 * A media item as mapped to a record: its full id ("institution~collection~unique~record~media"),
 * its media id and its file name.
 */
public class InscribeMedia
{
    private String id;
    private long mediaId;
    private String recordId;
    private String fileName;

    public InscribeMedia()
    {
    }

    public InscribeMedia(String id, long mediaId, String recordId, String fileName)
    {
        this.id = id;
        this.mediaId = mediaId;
        this.recordId = recordId;
        this.fileName = fileName;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public long getMediaId()
    {
        return mediaId;
    }

    public void setMediaId(long mediaId)
    {
        this.mediaId = mediaId;
    }

    public String getRecordId()
    {
        return recordId;
    }

    public void setRecordId(String recordId)
    {
        this.recordId = recordId;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    /**
     * The record part of a full media id; null when the id has no such part, and, with
     * emptyAsNull, when the part is empty.
     */
    public static String getRecordId(String id, boolean emptyAsNull)
    {
        if (id == null)
        {
            return null;
        }
        String r = CollectionTools.getRecordId(id);
        return (emptyAsNull && StringUtils.isEmpty(r)) ? null : r;
    }

    public static String getMediaId(String id, boolean emptyAsNull)
    {
        if (id == null)
        {
            return null;
        }
        String m = CollectionTools.getMediaId(id);
        return (emptyAsNull && StringUtils.isEmpty(m)) ? null : m;
    }

    /**
     * The collection part of a full media id, or null.
     */
    public static LunaCollectionId getCollectionId(String id)
    {
        if (id == null)
        {
            return null;
        }
        java.util.regex.Matcher m = CollectionTools.identifierPattern.matcher(id);
        if (!m.find())
        {
            return null;
        }
        return new LunaCollectionId(m.group(1) + LunaCollectionId.TRIPLET_SEPARATOR + m.group(2)
                + LunaCollectionId.TRIPLET_SEPARATOR + m.group(3));
    }
}
