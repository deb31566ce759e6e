package com.selmevia.insight.web.servlet.view.powerpoint;

import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.web.servlet.view.powerpoint.metadata.MetadataTextBox;
import com.selmevia.insight.web.servlet.view.powerpoint.metadata.MetadataUnit;
import com.selmevia.insight.web.servlet.view.powerpoint.metadata.MetadataUnitList;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.sl.usermodel.PictureData;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFPictureData;
import org.apache.poi.xslf.usermodel.XSLFPictureShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;

/**
 * ImageExport collects image files with metadata, and exports them as a Microsoft PowerPoint pptx file.
 */
public class ImageExport {

    public static String FIELD_DATA = "Field Data";

    public static int POI_3_01_DEFAULT_PAGE_WIDTH = 792;
    public static int POI_3_01_DEFAULT_PAGE_HEIGHT = 612;
    public static int POI_5_24_DEFAULT_PAGE_WIDTH = 1280;
    public static int POI_5_24_DEFAULT_PAGE_HEIGHT = 720;

    protected XMLSlideShow slideShow = null;
    // page size taken from the slide show; assumed to be the same for every slide
    protected int defaultPageWidth = 0;
    protected int defaultPageHeight = 0;

    // The largest text box size (text only, not the image) found
    // over all slides created so far.
    protected int maxTextBoxWidth = 0; // biggest width of a shape created in the creation of a slideshow
    protected int maxTextBoxHeight = 0; // bigget height of a shape creating during creation of a slideshow

    protected String outputFilePath = null;
    protected String outputDirectoryPath = null;
    protected String fileName = null;

    public ImageExport(XMLSlideShow s) {
        this.slideShow = s;
        // The page size is read only once, here. Later changes to the slide show's page size do
        // not affect image sizing or text placement.
        this.defaultPageHeight = slideShow.getPageSize().height;
        this.defaultPageWidth = slideShow.getPageSize().width;
    }

    public ImageExport() {
        this.slideShow = new XMLSlideShow();
        this.slideShow.setPageSize(new Dimension(POI_5_24_DEFAULT_PAGE_WIDTH, POI_5_24_DEFAULT_PAGE_HEIGHT));
        this.defaultPageHeight = slideShow.getPageSize().height;
        this.defaultPageWidth = slideShow.getPageSize().width;
    }

    public XMLSlideShow getSlideShow() {
        return slideShow;
    }

    /**
     * adds a slide with the image, scaled and centered on the page,
     * and a text box built from metadataUnitList below the page.
     *
     * @throws java.io.IOException
     */
    public void addSlide(File file, int maxWidth, int maxHeight, MetadataUnitList metadataUnitList) throws IOException {
        XSLFSlide slide = slideShow.createSlide();

        FileInputStream imgFile = new FileInputStream(file);
        byte[] pictureData;
        try {
            pictureData = new byte[imgFile.available()];
            imgFile.read(pictureData);
        } finally {
            imgFile.close();
        }

        // The bytes are always registered as JPEG, whatever format the file holds.
        XSLFPictureData pd = slideShow.addPicture(pictureData, PictureData.PictureType.JPEG);

        // Sizing and centering use the default page size. The text box is placed at y = page
        // height, below the visible page, so it only shows once the page is made taller, for
        // example to getEstimatedPageSize.
        Dimension iDimension = adjustImageSize(maxWidth, maxHeight, defaultPageWidth, defaultPageHeight);
        int[] position = adjustImagePosition(iDimension.width, iDimension.height, defaultPageWidth, defaultPageHeight);

        XSLFPictureShape picture = slide.createPicture(pd);
        picture.setAnchor(new Rectangle(position[0], position[1], iDimension.width, iDimension.height));

        // metadata
        addMetadataTextBox(slide, metadataUnitList, 0, defaultPageHeight);
    }

    public void addMetadataTextBox(XSLFSlide slide, MetadataUnitList metadataUnitList, int x, int y) {
        // A null list adds no text box and leaves the maxima unchanged.
        if (metadataUnitList != null) {
            MetadataTextBox mtb = addMetadata(slide, metadataUnitList);
            Rectangle2D d = mtb.getBoxRectangle();

            // the current size of the shape based on the character sizes
            int currentBoxWidth = (int) d.getWidth(); // current width of the text box
            int currentBoxHeight = (int) d.getHeight(); // current height of the textbox

            // These are running maxima over every slide added through this instance, and they are
            // never reset. buildText was given defaultPageWidth, so the width maximum equals the
            // page width whenever that width is positive.
            if (currentBoxWidth > maxTextBoxWidth) {
                maxTextBoxWidth = currentBoxWidth;
            }
            if (currentBoxHeight > maxTextBoxHeight) {
                maxTextBoxHeight = currentBoxHeight;
            }

            // Doesn't change the BoxRectangle width or height.
            // The shape will remain the same size with the same text wrap everyhwere - as if
            // it were a continuous scroll
            // if it is after the page width, it isn't visible.
            mtb.position(x, y);
        }
    }

    public int getMaxTextBoxWidth() {
        return maxTextBoxWidth;
    }

    public int getMaxTextBoxHeight() {
        return maxTextBoxHeight;
    }

    /**
     * This only computes a size and does not change the slide show's page size. Width is the
     * larger of the box and page widths. Height stacks the tallest box under the page, for example
     * 720 + 300 = 1020.
     */
    public Dimension getEstimatedPageSize() {
        int finalPageWidth = maxTextBoxWidth > defaultPageWidth ? maxTextBoxWidth : defaultPageWidth;
        int finalPageHeight = defaultPageHeight + maxTextBoxHeight; // image + text box
        return new Dimension(finalPageWidth, finalPageHeight);
    }

    /**
     * The path fields are set before the file is opened, so they hold the new values even if
     * writing fails. dirPath and fName are joined with the platform separator.
     */
    public void writeSlideShow(String dirPath, String fName) throws IOException {
        this.outputFilePath = dirPath + File.separator + fName;
        this.outputDirectoryPath = dirPath;
        this.fileName = fName;
        OutputStream out = new FileOutputStream(outputFilePath);
        try {
            this.slideShow.write(out);
        } finally {
            out.close();
        }
    }

    public String getOutputDirectoryPath() {
        return this.outputDirectoryPath;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getOutputFilePath() {
        return this.outputFilePath;
    }

    /**
     * Appends exactly one unit to muList. The subtitle is added whenever the field list is
     * non-null, even if no value passes the filter. Non-null values must be Strings, or the cast
     * throws; empty values are skipped.
     */
    public void addMetadata(String title, Media m, MetadataUnitList muList) {
        MetadataUnit mu = new MetadataUnit();
        mu.setTitle(title);

        // get field values for this media item
        List<MediaFieldValue> fieldValueList = m.getFieldValues();

        if (fieldValueList != null) {
            mu.addSubtitle(FIELD_DATA);

            for (MediaFieldValue fv : fieldValueList) {

                if (fv.getValue() != null && StringUtils.isNotEmpty((String) fv.getValue())) {
                    mu.addFieldNameValue(fv.getField().getDisplayName(), (String) fv.getValue());
                }
            }
        }

        muList.addMetadataUnit(mu);
    }

    /**
     * Builds a single text box from all units, in list order. Field names and values are read by
     * the same index, so each unit must keep both lists the same length. The text is built once,
     * after all units, using the default page width.
     */
    protected MetadataTextBox addMetadata(XSLFSlide slide, MetadataUnitList metadataUnitList) {
        MetadataTextBox mtb = new MetadataTextBox(slideShow, slide);

        for (MetadataUnit mu : metadataUnitList.getMetadataUnitList()) {
            if (mu.getTitle() != null) {
                mtb.addTitle(mu.getTitle());
            }

            for (String st : mu.getSubtitles()) {
                mtb.addSubtitle(st);
            }

            for (int i = 0; i < mu.getFeildNames().size(); i++) {
                String[] v = mu.getFieldNameValue(i);
                mtb.addFieldNameValue(v[0], v[1]);
            }
        }
        mtb.buildText(this.defaultPageWidth);
        return mtb;
    }

    /**
     * Fits a maxWidth x maxHeight box inside the page. It keeps the aspect ratio and never
     * enlarges the box. The longer side is clamped first, then the shorter side if it still
     * overflows. With a 1280x720 page, 2000x1000 gives 1280x640, and 1600x1500 gives 1280x1200 and
     * then 768x720. When the sides are equal the else branch runs, so height counts as the larger
     * side.
     */
    protected Dimension adjustImageSize(int maxWidth, int maxHeight, int pageWidth, int pageHeight) {

        int largerSideAdjustedLength = 0, largerSideMaxLength = 0;
        int smallerSideAdjustedLength = 0, smallerSideMaxLength = 0;
        int largerSidePageLength = 0, smallerSidePageLength = 0;

        // the bigger side is first
        if (maxWidth > maxHeight) {
            largerSideMaxLength = maxWidth;
            smallerSideMaxLength = maxHeight;
            largerSidePageLength = pageWidth;
            smallerSidePageLength = pageHeight;

        } else { // default
            largerSideMaxLength = maxHeight;
            smallerSideMaxLength = maxWidth;
            largerSidePageLength = pageHeight;
            smallerSidePageLength = pageWidth;
        }

        // we want to compute  the adjusted height
        float initialR = 1.0f;

        if (largerSideMaxLength > largerSidePageLength) {

            largerSideAdjustedLength = largerSidePageLength;
            initialR = (float) largerSidePageLength / largerSideMaxLength;

        } else {
            largerSideAdjustedLength = largerSideMaxLength;
        }

        // The cast truncates, so a side can end up one unit below the exact ratio.
        smallerSideAdjustedLength = (int) (smallerSideMaxLength * initialR);

        if (smallerSideAdjustedLength > smallerSidePageLength) {

            float nextR = (float) smallerSidePageLength / smallerSideAdjustedLength;
            smallerSideAdjustedLength = smallerSidePageLength; // replaces previous work
            largerSideAdjustedLength = (int) (largerSideAdjustedLength * nextR);
        }

        int adjustedWidth = 0, adjustedHeight = 0;
        // map the larger and smaller sides back to width and height
        if (maxWidth > maxHeight) { // choose bigger side based on max height and width
            adjustedWidth = largerSideAdjustedLength;
            adjustedHeight = smallerSideAdjustedLength;
        } else {
            adjustedWidth = smallerSideAdjustedLength;
            adjustedHeight = largerSideAdjustedLength;
        }

        return new Dimension(adjustedWidth, adjustedHeight);
    }

    // uses the page size to determine where and the adjusted width and height
    protected int[] adjustImagePosition(int adjustedWidth, int adjustedHeight, int pageWidth, int pageHeight) {
        // Centers the image on the page; for example, a 768x720 image on a 1280x720 page lands at
        // (256, 0). An odd difference drops the half unit. The offsets would be negative if the
        // image were larger than the page, which adjustImageSize prevents.
        int[] position = {0, 0};

        // we want to figure out the difference between the sides
        int xDiff = pageWidth - adjustedWidth;
        position[0] = xDiff / 2;

        int yDiff = pageHeight - adjustedHeight;
        position[1] = yDiff / 2;

        return position;
    }

}
