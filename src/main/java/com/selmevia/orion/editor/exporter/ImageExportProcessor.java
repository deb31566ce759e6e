/*
 * Exports the images of the records a query returns as a single zip file, for one resolution size.
 * The run method gets the record-to-media map from the query, then adds one zip entry per media
 * and counts the failures. The final status is complete or partially complete, or error when the
 * run itself fails. buildImagePath turns a media's image entry into an address, an entry name and
 * a format. addImage reads that address into memory and writes it under a name that is unique
 * within the zip.
 */
package com.selmevia.orion.editor.exporter;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Export;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.service.Editor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Exports the images of the records a query finds, at one resolution size (100: JPEG 2000, 101:
 * the source), as one zip file.
 */
public class ImageExportProcessor extends ExportProcessor
{
    private static final Logger logger = Logger.getLogger(ImageExportProcessor.class);

    /**
     * Matched exactly against each image entry's resolution size in buildImagePath.
     */
    private final int resolutionSize;

    public ImageExportProcessor(Export exp, Collection collection, User user, Editor inscribe, List<String> fieldList, List<String> sortFields,
            int resolutionSize)
    {
        super(exp, collection, user, inscribe, fieldList, sortFields);
        this.resolutionSize = resolutionSize;
    }

    /**
     * The address and file name of a media's image of the given size: {address, file name,
     * format}. The address is the base address the collection maps to the image's product (or
     * the one stored with the image), the media's LPS folder and the file name.
     *
     * @throws Exception when the media has no image of that size
     */
    public static Object[] buildImagePath(Collection collection, MediaVo media, int resolutionSize) throws Exception
    {
        if (media == null)
        {
            throw new Exception("No media");
        }
        // The first entry with the requested size and a non-blank file name wins; any later
        // matching entries are ignored.
        for (ImageResFile f : media.getMediaInfoList())
        {
            if (f.getResolutionSize() != resolutionSize || StringUtils.isBlank(f.getResFileName()))
            {
                continue;
            }
            // The address the collection gives for the entry's product is preferred. The address
            // stored on the entry is used only when that one is blank or there is no collection.
            String base = collection == null ? null : collection.getSpsUrl(f.getSpsNum(), f.getFormat(), f.getMediaType(), resolutionSize);
            if (StringUtils.isBlank(base))
            {
                base = f.getSpsUrl();
            }
            StringBuilder sb = new StringBuilder(StringUtils.defaultString(base));
            String lps = media.getLpsValue();
            // The LPS folder is added only when the file name does not already begin with it. For
            // example, base "img", LPS "A/B" and file "x.jpg" give "img/A/B/x.jpg"; the file
            // "A/B/x.jpg" gives the same address, without the folder twice.
            if (StringUtils.isNotBlank(lps) && !f.getResFileName().startsWith(lps))
            {
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '/') sb.append('/');
                sb.append(lps);
            }
            // A slash is inserted only between non-empty parts that lack one, so an empty base
            // leaves the file name without a leading slash.
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '/') sb.append('/');
            sb.append(f.getResFileName());
            // The zip entry name is the last path segment: "A/B/x.jpg" gives "x.jpg". A name with
            // no slash has lastIndexOf -1, so the whole name is kept.
            String fileName = f.getResFileName().substring(f.getResFileName().lastIndexOf('/') + 1);
            return new Object[] {sb.toString(), fileName, f.getFormat()};
        }
        throw new Exception("Media " + media.getId() + " has no image of size " + resolutionSize);
    }

    @Override
    public void run()
    {
        export.setStatus(Export.PROCESSING);
        stateChanged();
        try
        {
            // Each map value is either a single media or a list of media for one record.
            LinkedHashMap<String, Object> ridToMid = inscribe.getRecordAndMediaIds(user, export.getQuery(), collection, export.getSearchType(),
                    export.getPageSize(), export.getOffset(), sortFields);
            File zip = inscribe.getRepository().getExportFile(new LunaCollectionId(export.getCollectionId()), export.getId(), export.getFilename());
            int failed = 0;
            // Tracks the entry names already used in this zip, so that addImage can rename a
            // clash.
            Set<String> names = new HashSet<String>();
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
            {
                for (Object medias : ridToMid.values())
                {
                    List<InscribeMedia> list = new ArrayList<InscribeMedia>();
                    if (medias instanceof InscribeMedia)
                    {
                        list.add((InscribeMedia) medias);
                    }
                    else if (medias instanceof List)
                    {
                        for (Object o : (List<?>) medias)
                        {
                            list.add((InscribeMedia) o);
                        }
                    }
                    for (InscribeMedia im : list)
                    {
                        if (!addImage(out, im, names))
                        {
                            failed++;
                        }
                    }
                }
            }
            // Any failed image downgrades the status to partially complete. This holds even when
            // every image failed, because only an exception reaching the outer catch sets the
            // error status.
            export.setStatus(failed == 0 ? Export.COMPLETE : Export.PARTIALLY_COMPLETE);
            stateChanged();
        }
        catch (Exception e)
        {
            logger.error("Image export " + export.getId() + " failed", e);
            error();
        }
    }

    private boolean addImage(ZipOutputStream out, InscribeMedia im, Set<String> names)
    {
        try
        {
            // The media is loaded as the export's user, with that user's super-admin standing.
            MediaVo media = inscribe.getMediaXml(collection.getId(), String.valueOf(im.getMediaId()), false, user, inscribe.isInSuperAdminList(user));
            Object[] info = buildImagePath(collection, media, resolutionSize);
            String name = (String) info[1];
            // A name already in the zip is prefixed with the media id: a second "x.jpg" for media
            // 42 becomes "42_x.jpg".
            if (!names.add(name))
            {
                name = im.getMediaId() + "_" + name;
                names.add(name);
            }
            String address = (String) info[0];
            try (InputStream in = address.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*") ? new URL(address).openStream()
                    : new java.io.FileInputStream(address))
            {
                // The whole image is read into memory before the entry is opened, so a failed read
                // leaves no partial entry in the zip.
                byte[] data = IOUtils.toByteArray(in);
                out.putNextEntry(new ZipEntry(name));
                out.write(data);
                out.closeEntry();
            }
            // Counts only images actually written; failed ones are counted by the caller.
            export.count++;
            return true;
        }
        catch (Exception e)
        {
            // Every failure, from loading the media to writing the entry, is logged and reported
            // as false, so one bad image does not stop the export.
            logger.warn("Image of media " + im.getMediaId() + " not exported: " + e.getMessage());
            return false;
        }
    }
}
