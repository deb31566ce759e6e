package com.selmevia.insight.core.dao.legacy;

import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.InsightSmartClient;
import com.talrabex.insight.server.TrinityCollectionInfo;
import com.talrabex.insight.server.links.AnnotationLinkData;
import com.talrabex.insight.server.links.LinkData;
import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.utils.InsightCoreUtils;

import java.awt.Rectangle;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.dao.DataAccessException;

/**
 * Data access object for connecting to the legacy JMS server for annotations
 */
public class LegacyAnnotationDao extends LegacyBaseDao
{

    /** Size for mapping screen coordinates to actual image coordinates */
    public static final int VIRTUAL_MAXIMUM = 10000;

    /** List of all available media collections */
    protected List<MediaCollection> allMediaCollections;

    /** Has this dao been initilized */
    private boolean initialized = false;

    /**
     * Builds one Annotation per AnnotationLinkData on the media, and skips every other link kind.
     * Returns an empty list, never null, when the media id has no collection part.
     */
    public List<Annotation> getAnnotations(String mid) throws DataAccessException
    {
        List<Annotation> toReturn = new ArrayList<Annotation>();
        String mediaCollectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(mid);
        int imageId = InsightCoreUtils.getMediaIdFromLunaMediaId(mid);
        if (StringUtils.isNotEmpty(mediaCollectionId)) {
            MediaCollection mc = getMediaCollection(mediaCollectionId);
            log.info("Reteived the media collection Info");
            InsightSmartClient isc = getInsightSmartClient(mc);
            TrinityCollectionInfo tci = constructCollectionInfo(mc);
            log.info("Going to fetch the image");
            // The image files are only needed for the pixel size. This connection is closed before
            // getLinkData opens its own.
            Vector<ImageFile> imageFiles;
            try {
                imageFiles = isc.getImageFiles(imageId, tci);
            } finally {
                isc.closeConnections();
            }
            Vector<LinkData> linkData = getLinkData(imageId, mc);
            // Region coordinates are scaled against the last accepted file, so positions match
            // that image's pixel size. Without one, position and size are left at 0.
            ImageFile largestImageFile = getLargestResolutionImageFile(imageFiles);
            for (int i = 0; i < linkData.size(); i++) {
                if (linkData.get(i) instanceof AnnotationLinkData) {
                    Annotation a = new Annotation();
                    // Id, user and mgid are fixed at 0, since the link data supplies none of
                    // these.
                    a.setId(0);
                    a.setMediaId(mid);
                    a.setUserId(0);
                    a.setAnnotation(((AnnotationLinkData) linkData.get(i)).getText());
                    // Width and height are truncated to int before scaling, e.g. 4000.7 x 3000.2
                    // gives 4000 and 3000.
                    if (largestImageFile != null) {
                        Rectangle actualImageRect =
                                translateToActual(linkData.get(i).getRegion(),
                                        (int) largestImageFile.getImageSize().getWidth(), (int) largestImageFile.getImageSize().getHeight() );
                        a.setImgHeight((int) largestImageFile.getImageSize().getHeight());
                        a.setImgWidth((int) largestImageFile.getImageSize().getWidth());
                        a.setxPos(actualImageRect.x);
                        a.setyPos(actualImageRect.y);
                    }
                    a.setMgid(0);
                    // Masking with 0xffffff drops the alpha byte, leaving only the RGB part as
                    // hex.
                    String color = Integer.toHexString(linkData.get(i).getColor().getRGB() & 0xffffff);
                    while (color.length() < 6) {
                        color = '0' + color;
                    }
                    a.setColor(color);

                    toReturn.add(a);
                }
            }
        }
        return toReturn;
    }

    /**
     * Get all of the line, arrow, annotation and shape data associated with an imageID.
     * 
     * @param imageId Luna media ID of the image for which to get the data.
     * @param mc collection the image belongs to
     * @return Vector of <code>LinkData</code> objects.
     */
    @SuppressWarnings("unchecked")
    private Vector getLinkData(int imageId, MediaCollection mc)
    {
        Date start = new Date();
        InsightSmartClient isc = getInsightSmartClient(mc);
        TrinityCollectionInfo tci = constructCollectionInfo(mc);
        log.info("Going to fetch the links");
        Vector toReturn = new Vector(0);
        try {
            toReturn = isc.getLinks(tci, imageId, null);
        } finally {
            isc.closeConnections();
        }
        log.info("Fetched media getLinks in " + (new Date().getTime() - start.getTime())
                + "ms for media: " + imageId);

        log.info("Links returned: " + toReturn.size());
        return toReturn;
    }

    /** Get media collection */
    private MediaCollection getMediaCollection(String mediaCollectionId)
    {
        if (StringUtils.isNotEmpty(mediaCollectionId)) {
            // The first case-insensitive id match wins. Returns null if nothing matches or the id
            // is empty.
            for (MediaCollection mc : allMediaCollections) {
                if (StringUtils.equalsIgnoreCase(mc.getId(), mediaCollectionId)) {
                    return mc;
                }
            }
        }
        return null;
    }

    public void setAllMediaCollections(List<MediaCollection> allMediaCollections)
    {
        this.allMediaCollections = allMediaCollections;
    }

    /**
     * Constructs and returns trinity collection information based on a given media collection.
     * 
     * @param mc Media collection for which to construct the collection information
     * @return <code>TrinityCollectionInfo</code>
     */
    public TrinityCollectionInfo getCollectionInfo(MediaCollection mc)
    {
        // Make a collection of values used for connection to luna
        return constructCollectionInfo(mc);
    }

    /**
     * Walks a vector of ImageFiles from the end and returns the first one of an accepted format,
     * or null if there is none.
     */
    public ImageFile getLargestResolutionImageFile(Vector<ImageFile> imageFiles)
    {
        ImageFile imf = null;

        // A null or empty vector returns null.
        if (CollectionUtils.isNotEmpty(imageFiles)) {
            // Walk from the last entry to the first
            for (int i = imageFiles.size() - 1; i >= 0 && i < imageFiles.size();) {
                // Entries are taken from the end, so later entries win. Null entries and other
                // format codes are passed over.
                imf = imageFiles.get(i--);
                // If we found an uncompressed, ittc compressed or jpeg then return it.
                if (imf != null && (imf.getFormat() == 1 || imf.getFormat() == 13 || imf.getFormat() == 0)) {
                    return imf;
                }
            }
        }
        return null;
    }

    /** translate a virtual coordinate to the actual image size */
    private static int translateToActual(int virtual, int maximum)
    {
        // Scales from the 0..VIRTUAL_MAXIMUM space, e.g. virtual 2500 on a 4000-pixel side gives
        // 2500*4000/10000 = 1000. Float math keeps the product from overflowing int, and the
        // result is rounded to the nearest pixel.
        return Math.round(((float) virtual * (float) maximum) / (float) VIRTUAL_MAXIMUM);
    }

    /** translate a virtual rectangle to the actual image size */
    public static Rectangle translateToActual(Rectangle virtualRect, int maxWidth, int maxHeight)
    {
        // x and width scale against the image width, and y and height against the image height.
        return new Rectangle(translateToActual(virtualRect.x, maxWidth), translateToActual(virtualRect.y, maxHeight),
                translateToActual(virtualRect.width, maxWidth), translateToActual(virtualRect.height, maxHeight));
    }

    // Initialization
    /** execute all of the necessary configuration for this dao */
    public synchronized void initialize() throws SQLException
    {
        // The flag is set only once. Synchronized, so concurrent callers see a single transition.
        if (!initialized) {
            initialized = true;
        }
    }
}
