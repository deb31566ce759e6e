package com.selmevia.insight.web.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.web.ViewerContext;
import com.selmevia.insight.web.ViewerFixtures;
import com.talrabex.las.LocalServer;

import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GeoJsonConverter's main against the viewer over HTTP: the file's base name ("Geo 1", a title with a
 * space, beside "Geo 2") is looked up through /as/search of the collection, the size read from IIIF info.json, and the
 * annotations written to outputDir/1/Geo 1_<id>.annotations.
 */
class GeoJsonConverterTest extends ViewerContext {

    @Test
    void convertsAGeoJsonFileOfAViewerMedia(@TempDir Path in, @TempDir Path out) throws Exception {
        LocalServer.luna = mvc;
        ViewerFixtures.Fixture fixture = ViewerFixtures.collection(context, "Geo", 2);
        try {
            Files.copy(Paths.get("src/test/resources/tools/geojson/sample-map.geojson"), in.resolve("Geo 1.geojson"));
            GeoJsonConverter.main(new String[] {in.toString(), out.toString(), LocalServer.URL + "/luna/servlet/iiif/",
                    LocalServer.URL, fixture.collection.getId(), ViewerFixtures.TITLE});
            Path written = out.resolve("1/Geo 1_" + fixture.mediaIds.get(0) + ".annotations");
            assertTrue(Files.isRegularFile(written), "written: " + written);
            try (ObjectInputStream ois = new ObjectInputStream(Files.newInputStream(written))) {
                List<?> annotations = (List<?>) ois.readObject();
                assertEquals(2, annotations.size());
                assertEquals(fixture.mediaIds.get(0), ((Annotation) annotations.get(0)).getMediaId());
            }
        } finally {
            fixture.remove();
        }
    }
}
