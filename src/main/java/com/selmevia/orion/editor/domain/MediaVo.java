/*
 * Wraps a dom4j document that describes one media item, either stored already or built from a
 * Media, and reads and writes its child elements by name. Single values are direct children of the
 * root: they are read through text and written through the inherited setText, so each getter reads
 * the element name its setter writes. Resolutions are repeated mediaInfo elements: setImageFiles
 * rebuilds them, and getMediaInfoList and getUrlSize read them back. Supplementary files are
 * supplMedia elements: addSupplMedia creates or reuses them through findSuppl, and
 * updateSupplMediaLocalStatus edits them later.
 */
package com.selmevia.orion.editor.domain;

import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.Lps;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.media.ExternalStorageDAO;
import com.selmevia.orion.editor.support.BaseXMLDoc;
import com.selmevia.orion.editor.support.CollectionTools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The editor's media document: ids, owner, batch, status, file name, media type, LPS directory,
 * descriptive text, one "mediaInfo" per resolution and one "supplMedia" per supplementary file.
 */
public class MediaVo extends BaseXMLDoc
{
    /** Media type of a book. */
    public static final int BOOK_MEDIA_TYPE = 7;

    /**
     * Media fields kept in the index; toString is the element and index field name.
     */
    public enum INDEX_FIELD
    {
        /**
         * fileName and mediaType are used as element names directly under the root; the mediaInfo
         * children in setImageFiles write the same names as literals, but per resolution.
         */
        FILENAME("fileName"), MEDIA_TYPE("mediaType");

        private final String name;

        private INDEX_FIELD(String name)
        {
            this.name = name;
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    /**
     * Wraps the document as it is; an id is written into itemID only when one is passed and the
     * document's itemID is missing or empty, so a stored id is never replaced.
     */
    public MediaVo(String id, Document doc)
    {
        this.xmlDoc = doc;
        if (id != null && StringUtils.isEmpty(getId()))
        {
            setText(getRootElement(), "itemID", id);
        }
    }

    /**
     * Builds a fresh document in which itemID holds the numeric media id and status starts at "0".
     * collectionInfo is added only when the Media has a collection id. lps is written as empty
     * text when the Media has no Lps, which getLps later reads back as null.
     */
    public MediaVo(Media media)
    {
        xmlDoc = DocumentHelper.createDocument();
        Element root = xmlDoc.addElement("media");
        root.addElement("meta");
        root.addElement("itemID").setText(String.valueOf(media.getMediaId()));
        LunaCollectionId lcid = media.getLunaCollectionId();
        if (lcid != null)
        {
            Element collectionInfo = root.addElement("collectionInfo");
            collectionInfo.addElement("uniqueCollectionId").setText(String.valueOf(lcid.getUniqueCollectionId()));
            collectionInfo.addElement("collectionID").setText(String.valueOf(lcid.getCollectionId()));
            collectionInfo.addElement("institutionID").setText(String.valueOf(lcid.getInstitutionId()));
        }
        root.addElement("status").setText("0");
        setFileName(media.getFileName());
        setText(root, INDEX_FIELD.MEDIA_TYPE.toString(), String.valueOf(media.getType()));
        Lps lps = media.getLps();
        setText(root, "lps", lps == null ? "" : lps.getLpsValue());
        setTitle(media.getTitle());
        setDescription(media.getDescription());
        setCopyright(media.getCopyright());
        setImageFiles(media.getImageFiles());
    }

    /**
     * Text of a direct child of the root; null when there is no root, and dom4j's elementText also
     * gives null when the child is missing.
     */
    private String text(String name)
    {
        Element root = getRootElement();
        return root == null ? null : root.elementText(name);
    }

    public String getId()
    {
        return text("itemID");
    }

    /**
     * Parses itemID as a long, so a missing or non-numeric id such as "abc" throws
     * NumberFormatException.
     */
    public long getMediaId()
    {
        return Long.parseLong(getId());
    }

    public String getStatus()
    {
        return text("status");
    }

    public void setStatus(String status)
    {
        setText(getRootElement(), "status", status);
    }

    public String getOwner()
    {
        return text("owner");
    }

    /**
     * The owner is stored as the decimal user id, so getOwner returns for example "42" as a
     * string.
     */
    public void setOwner(int userId)
    {
        setText(getRootElement(), "owner", String.valueOf(userId));
    }

    public String getBatchId()
    {
        return text("batchId");
    }

    public void setBatchId(long batchId)
    {
        setText(getRootElement(), "batchId", String.valueOf(batchId));
    }

    public String getFileName()
    {
        return text(INDEX_FIELD.FILENAME.toString());
    }

    public void setFileName(String fileName)
    {
        setText(getRootElement(), INDEX_FIELD.FILENAME.toString(), fileName);
    }

    public String getMediaType()
    {
        return text(INDEX_FIELD.MEDIA_TYPE.toString());
    }

    /**
     * Compares the trimmed mediaType with "7", so " 7 " counts as a book, while a missing element,
     * trimmed to null, does not.
     */
    public boolean isBook()
    {
        return String.valueOf(BOOK_MEDIA_TYPE).equals(StringUtils.trim(getMediaType()));
    }

    public String getLpsValue()
    {
        return text("lps");
    }

    /**
     * Missing or empty lps text yields null, which matches the empty string the Media constructor
     * writes for a Media without an Lps.
     */
    public Lps getLps()
    {
        String v = getLpsValue();
        return StringUtils.isEmpty(v) ? null : new Lps(v);
    }

    public void setTitle(String title)
    {
        setText(getRootElement(), "title", title);
    }

    public void setDescription(String description)
    {
        setText(getRootElement(), "description", description);
    }

    public void setCopyright(String copyright)
    {
        setText(getRootElement(), "copyright", copyright);
    }

    /**
     * Whether saving this media commits it (the "commit" element holds true).
     */
    public boolean getCommit()
    {
        // parseBoolean ignores case and returns false for null, so a missing commit element or
        // text such as "yes" reads as false; trimming lets " TRUE " count as true.
        return Boolean.parseBoolean(StringUtils.trim(text("commit")));
    }

    public void setCommit(boolean commit)
    {
        setText(getRootElement(), "commit", String.valueOf(commit));
    }

    /**
     * Replaces the resolution entries.
     */
    public void setImageFiles(List<ImageResFile> imageFiles)
    {
        // Existing mediaInfo elements are detached first, so a null list clears every resolution
        // and a non-null list replaces them instead of appending.
        Element root = getRootElement();
        for (Element e : root.elements("mediaInfo"))
        {
            e.detach();
        }
        if (imageFiles == null)
        {
            return;
        }
        // Writes one mediaInfo per entry, in list order; null strings are written as empty text,
        // so getMediaInfoList reads them back as "" rather than null.
        for (ImageResFile f : imageFiles)
        {
            Element info = root.addElement("mediaInfo");
            info.addElement("resolutionSize").setText(String.valueOf(f.getResolutionSize()));
            info.addElement("spsNum").setText(String.valueOf(f.getSpsNum()));
            info.addElement("fileName").setText(f.getResFileName() == null ? "" : f.getResFileName());
            info.addElement("format").setText(f.getFormat() == null ? "" : f.getFormat());
            info.addElement("mediaType").setText(String.valueOf(f.getMediaType()));
            info.addElement("width").setText(String.valueOf(f.getWidth()));
            info.addElement("height").setText(String.valueOf(f.getHeight()));
            info.addElement("url").setText(f.getSpsUrl() == null ? "" : f.getSpsUrl());
        }
    }

    /**
     * Rebuilds ImageResFile objects in document order; numeric children pass through toInt, so
     * missing or malformed numbers come back as 0.
     */
    public List<ImageResFile> getMediaInfoList()
    {
        List<ImageResFile> list = new ArrayList<ImageResFile>();
        for (Element info : getRootElement().elements("mediaInfo"))
        {
            ImageResFile f = new ImageResFile();
            f.setResolutionSize(toInt(info.elementText("resolutionSize")));
            f.setSpsNum(toInt(info.elementText("spsNum")));
            f.setResFileName(info.elementText("fileName"));
            f.setFormat(info.elementText("format"));
            f.setMediaType(toInt(info.elementText("mediaType")));
            f.setWidth(toInt(info.elementText("width")));
            f.setHeight(toInt(info.elementText("height")));
            f.setSpsUrl(info.elementText("url"));
            list.add(f);
        }
        return list;
    }

    /**
     * Trims, then parses; null, empty or non-numeric text, or a value beyond int range such as
     * "3000000000", gives 0 instead of throwing.
     */
    private static int toInt(String s)
    {
        try
        {
            return Integer.parseInt(StringUtils.trim(s));
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * The address of the given resolution size: its base URL followed by the LPS directory and
     * file name, or null when the media has no such size.
     */
    public String getUrlSize(int resolutionSize)
    {
        for (Element info : getRootElement().elements("mediaInfo"))
        {
            // The first mediaInfo with a matching size wins; a malformed resolutionSize reads as
            // 0, so a request for size 0 can match it.
            if (toInt(info.elementText("resolutionSize")) == resolutionSize)
            {
                String base = StringUtils.defaultString(info.elementText("url"));
                String lps = StringUtils.defaultString(getLpsValue());
                String file = StringUtils.defaultString(info.elementText("fileName"));
                // A slash is inserted only when the text so far is non-empty and does not end in
                // one. Example: url "img", lps "a/b", file "x.jpg" gives "img/a/b/x.jpg". With an
                // empty url and an empty lps the result is just "x.jpg".
                StringBuilder sb = new StringBuilder(base);
                if (lps.length() > 0)
                {
                    if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '/') sb.append('/');
                    sb.append(lps);
                }
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '/') sb.append('/');
                sb.append(file);
                return sb.toString();
            }
        }
        return null;
    }

    /**
     * Records a supplementary file of this media; with a cloud source, where and how it was
     * stored there.
     */
    public void addSupplMedia(File file, MediaBatchElement element, ExternalStorageDAO.CLOUD_SOURCE cloudSource, User user,
            Map<Integer, Object> cloudResponse, Map<String, String> metaData)
    {
        Element root = getRootElement();
        // Reuses an entry with the same file name, and, when an element is given, the same element
        // type, so adding a file again updates its entry instead of duplicating it. Without an
        // element, any entry with that file name matches.
        Element suppl = findSuppl(file.getName(), element == null ? null : element.getElementType());
        if (suppl == null)
        {
            suppl = root.addElement("supplMedia");
        }
        setText(suppl, "fileName", file.getName());
        if (element != null)
        {
            setText(suppl, "elementId", String.valueOf(element.getBatchElementId()));
            setText(suppl, "elementType", element.getElementType());
        }
        // size is the local file's length in bytes at call time. addedBy is empty text for a null
        // user. addedDate is refreshed on every call, even for a reused entry.
        setText(suppl, "size", String.valueOf(file.length()));
        setText(suppl, "addedBy", user == null ? "" : user.getUsername());
        setText(suppl, "addedDate", CollectionTools.formatDate());
        if (cloudSource != null)
        {
            // Any earlier cloud block is removed, so the entry describes only the latest upload; a
            // null cloudResponse is recorded as status "failed" with no stored details.
            Element cloud = suppl.element("cloud");
            if (cloud != null)
            {
                cloud.detach();
            }
            cloud = suppl.addElement("cloud").addAttribute("source", cloudSource.toString());
            cloud.addElement("status").setText(cloudResponse == null ? "failed" : "stored");
            if (cloudResponse != null)
            {
                // Only values present in the response map are written, each in its String.valueOf
                // form.
                addValue(cloud, "path", cloudResponse.get(ExternalStorageDAO.CLOUD_FILE_PATH));
                addValue(cloud, "crc32c", cloudResponse.get(ExternalStorageDAO.CLOUD_FILE_CRC32C));
                addValue(cloud, "md5", cloudResponse.get(ExternalStorageDAO.CLOUD_FILE_MD5HASH));
                addValue(cloud, "created", cloudResponse.get(ExternalStorageDAO.CLOUD_FILE_CREATION_TIME));
                addValue(cloud, "contentType", cloudResponse.get(ExternalStorageDAO.CLOUD_FILE_CONTENT_TYPE));
                addValue(cloud, "size", cloudResponse.get(ExternalStorageDAO.CLOUD_FILE_SIZE));
            }
            // The metadata block is written whenever metaData is given, even after a failed store;
            // each pair becomes an entry element with a key attribute, and a null value becomes
            // empty text.
            if (metaData != null)
            {
                Element md = cloud.addElement("metadata");
                for (Map.Entry<String, String> e : metaData.entrySet())
                {
                    md.addElement("entry").addAttribute("key", e.getKey()).setText(e.getValue() == null ? "" : e.getValue());
                }
            }
        }
        else
        {
            // Without a cloud source the entry is marked local; a cloud block left on a reused
            // entry is not touched in this branch.
            setText(suppl, "local", "true");
        }
    }

    private static void addValue(Element parent, String name, Object value)
    {
        if (value != null)
        {
            parent.addElement(name).setText(String.valueOf(value));
        }
    }

    private Element findSuppl(String fileName, String elementType)
    {
        // Returns the first supplMedia in document order whose fileName equals the given name; a
        // null elementType skips the type check, so an entry of any type can match.
        for (Element s : getRootElement().elements("supplMedia"))
        {
            if (StringUtils.equals(fileName, s.elementText("fileName"))
                    && (elementType == null || StringUtils.equals(elementType, s.elementText("elementType"))))
            {
                return s;
            }
        }
        return null;
    }

    /**
     * Marks a supplementary file, recorded before, as also kept locally.
     */
    public void updateSupplMediaLocalStatus(String fileName, String elementType, User user)
    {
        // Does nothing when no entry matches; otherwise sets local and records who made the change
        // and when, and leaves any cloud block in place.
        Element suppl = findSuppl(fileName, elementType);
        if (suppl != null)
        {
            setText(suppl, "local", "true");
            setText(suppl, "modifiedBy", user == null ? "" : user.getUsername());
            setText(suppl, "modifiedDate", CollectionTools.formatDate());
        }
    }
}
