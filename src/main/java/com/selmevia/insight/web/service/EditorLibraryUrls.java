package com.selmevia.insight.web.service;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Where the editor web app (the library behind My Media) answers: its base url, and the url of
 * its library services under it.
 */
@Service
public class EditorLibraryUrls {

    @Value("${editorLibrary.baseUrl:http://localhost:8080/editor}")
    private String coreLibraryBaseUrl;

    @Value("${editorLibrary.libraryPath:/e/library}")
    private String libraryPath;

    public String getCoreLibraryBaseUrl() {
        return StringUtils.removeEnd(coreLibraryBaseUrl, "/");
    }

    public String getEditorLibraryUrl() {
        return getCoreLibraryBaseUrl() + libraryPath;
    }
}
