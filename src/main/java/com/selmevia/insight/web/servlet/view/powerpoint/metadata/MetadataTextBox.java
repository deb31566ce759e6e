package com.selmevia.insight.web.servlet.view.powerpoint.metadata;

import com.selmevia.insight.web.servlet.view.powerpoint.ImageExport;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.List;

import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;

/**
 * MetadataTextBox builds a slide text box holding metadata.
 *
 * Each text paragraph consists of one or more text runs, each of which contains a contiguous chunk
 * of text with the same character properties (font, font size, style, etc.).
 */
public class MetadataTextBox {

    protected XMLSlideShow ppt = null;
    protected XSLFSlide slide = null;
    protected XSLFTextBox shape = null;
    protected XSLFTextParagraph paragraph = null;
    protected XSLFTextRun textRun = null;

    /**
     * The default font family name of the text runs.
     */
    protected String fontName = "Arial";

    protected double fontSize = 12;

    protected Rectangle2D boxRectangle = null;

    protected StringBuilder text = new StringBuilder();

    /**
     * The box starts with one paragraph and one run. Every later run is appended to that paragraph
     * after the first run, and the first run only receives the contents of text in buildText.
     */
    public MetadataTextBox(XMLSlideShow ss, XSLFSlide s) {
        ppt = ss;
        slide = s;
        shape = slide.createTextBox();

        paragraph = shape.addNewTextParagraph();
        textRun = paragraph.addNewTextRun();

        text = new StringBuilder();
    }

    /**
     * Adds a run of text to the text paragraph.
     */
    public XSLFTextRun addText(String str) {
        XSLFTextRun rt = paragraph.addNewTextRun();

        rt.setText(str);
        setCommonTextProperties(rt);

        return rt;
    }

    /**
     * The text is measured with the box anchored at a fixed 1280x720, whatever the page size is. A
     * positive preferredWidth replaces only the recorded width. The shape takes that width in
     * position, but its height stays as measured at the fixed anchor.
     */
    public void buildText(double preferredWidth) {
        // Set the text to the textRun from the string buffer
        setCommonTextProperties(this.textRun);

        this.textRun.setText(this.text.toString());
        this.shape.setAnchor(new Rectangle(0, 0, ImageExport.POI_5_24_DEFAULT_PAGE_WIDTH, ImageExport.POI_5_24_DEFAULT_PAGE_HEIGHT));

        // we want the paragraphs to fit the text and retrieve the size
        this.boxRectangle = this.shape.resizeToFitText();

        // use the preferred width for the box when one is given
        if (preferredWidth > 0.0) {
            this.boxRectangle.setRect(boxRectangle.getX(), boxRectangle.getY(), preferredWidth, boxRectangle.getHeight());
        }
    }

    /**
     * buildText must be called first, because boxRectangle is null until then.
     */
    public void position(int x, int y) {
        // position the text box based on the boxRectangle dimensions
        this.shape.setAnchor(new Rectangle(x, y, (int) boxRectangle.getWidth(), (int) boxRectangle.getHeight()));
    }

    public void addFieldName(String name) {
        XSLFTextRun rt = addText(name);

        rt.setFontSize(fontSize);
        rt.setBold(true);
        rt.setFontFamily(fontName);
    }

    public void addFieldValue(String value) {
        XSLFTextRun rt = addText(value);

        rt.setFontSize(fontSize);
        rt.setBold(false);
        rt.setFontFamily(fontName);
    }

    public void addSpace() {
        XSLFTextRun rt = addText(" ");

        rt.setFontSize(fontSize);
        rt.setBold(false);
        rt.setFontFamily(fontName);
    }

    public void addNewLine() {
        addText("\n");
    }

    /**
     * A null field name drops the whole entry, value included. A null value is written as an empty
     * string.
     */
    public void addFieldNameValue(String fieldName, String value) {
        if (fieldName != null) {
            addFieldName(fieldName);
            addSpace();
            if (value == null) {
                value = "";
            }
            addFieldValue(value);
            addNewLine();
        }
    }

    /**
     * values must have at least as many entries as fieldNames. Extra values are ignored, and too
     * few throws IndexOutOfBoundsException.
     */
    public void addFieldNameValueList(List<String> fieldNames, List<String> values) {
        int size = fieldNames.size();

        for (int i = 0; i < size; i++) {
            String fieldName = fieldNames.get(i);
            String value = values.get(i);

            addFieldNameValue(fieldName, value);
        }
    }

    public void drawLine() {

        XSLFTextRun rt = addText("-------------");

        rt.setFontSize(fontSize);
        rt.setBold(true);
        rt.setUnderlined(false);
        rt.setFontFamily(fontName);

        addNewLine();
    }

    /**
     * Adds the title framed by lines above and below it
     * @param title
     */
    public void addTitle(String title) {
        addNewLine(); // empty line above the title for padding
        drawLine();

        XSLFTextRun rt = addText(title);

        rt.setFontSize(fontSize);
        rt.setBold(true);
        rt.setUnderlined(false);
        rt.setFontFamily(fontName);

        addNewLine();
        drawLine();
    }

    public void addSubtitle(String subtitle) {
        addNewLine();

        XSLFTextRun rt = addText(subtitle);

        rt.setFontSize(fontSize);
        rt.setBold(true);
        rt.setUnderlined(false);
        rt.setFontFamily(fontName);

        addNewLine();
    }

    public Rectangle2D getBoxRectangle() {
        return this.boxRectangle;
    }

    public String getFontName() {
        return this.fontName;
    }

    public void setFontName(String f) {
        this.fontName = f;
    }

    public double getFontSize() {
        return this.fontSize;
    }

    /**
     * The new size applies to runs added afterwards, and to the first run when buildText runs.
     */
    public void setFontSize(double size) {
        this.fontSize = size;
    }

    // to insure consistency when adding new text runs set common properties here
    private void setCommonTextProperties(XSLFTextRun rt) {
        rt.setFontSize(fontSize);
        rt.setFontFamily(fontName);
    }

}
