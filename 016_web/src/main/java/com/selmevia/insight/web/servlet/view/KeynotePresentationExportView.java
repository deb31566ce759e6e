package com.selmevia.insight.web.servlet.view;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.xslf.usermodel.XMLSlideShow;

/**
 * Exports a presentation for Keynote as an Office Open XML presentation (which Keynote opens),
 * built on the configured template file when it is one (.pptx), so its theme and masters
 * apply.
 */
public class KeynotePresentationExportView extends PowerpointPresentationExportView {

    private String keynoteTemplateFile;

    @Override
    protected XMLSlideShow createSlideShow() throws IOException {
        if (keynoteTemplateFile != null && keynoteTemplateFile.toLowerCase().endsWith(".pptx")
                && new File(keynoteTemplateFile).isFile()) {
            try (InputStream in = new FileInputStream(keynoteTemplateFile)) {
                return new XMLSlideShow(in);
            }
        }
        return super.createSlideShow();
    }

    public String getKeynoteTemplateFile() {
        return keynoteTemplateFile;
    }

    public void setKeynoteTemplateFile(String keynoteTemplateFile) {
        this.keynoteTemplateFile = keynoteTemplateFile;
    }
}
