package com.selmevia.insight.web.servlet.view;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.core.io.Resource;

/**
 * Exports a presentation for Keynote as an Office Open XML presentation (which Keynote opens),
 * built on the configured template when it is one (.pptx: a file, or classpath:...), so its theme
 * and masters apply.
 */
public class KeynotePresentationExportView extends PowerpointPresentationExportView {

    private String keynoteTemplateFile;

    @Override
    protected XMLSlideShow createSlideShow() throws IOException {
        Resource template = keynoteTemplateFile == null ? null : new FileSystemResourceLoader().getResource(keynoteTemplateFile);
        if (template != null && keynoteTemplateFile.toLowerCase().endsWith(".pptx") && template.exists()) {
            try (InputStream in = template.getInputStream()) {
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
