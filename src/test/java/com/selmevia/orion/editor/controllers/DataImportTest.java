package com.selmevia.orion.editor.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.orion.editor.EditorContext;
import com.selmevia.orion.editor.EditorUser;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.lucene.SolrRepositorySearcher;
import com.selmevia.orion.editor.support.SearchDAO;

import com.selmevia.orion.editor.domain.MediaVo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * Jobs E11 and E5: an uploaded CSV file becomes records of the collection, an uploaded image its media; the
 * editor's index is rebuilt from the records; a collection's source files go to its cloud storage.
 */
class DataImportTest extends EditorContext {

    @Test
    void uploadedDataFileIsImported() throws Exception {
        try (EditorUser u = EditorUser.signIn(editorMvc, context, RIGHTS)) {
            String lcid = newCollection(u, "E11 " + System.nanoTime());
            try {
                String redirect = editorMvc.perform(u.as(upload(editor(HttpMethod.POST, "/import/" + lcid),
                        "works.csv", "Title,Date\nRiver,1900\nMountain,1901\n"))).andReturn().getResponse().getRedirectedUrl();
                assertEquals("/editor/e/watch/Import/testJobId", redirect);
                assertEquals(2, editor.getBean("inscribe", Editor.class).getRepository()
                        .getIds(new LunaCollectionId(lcid), Template.entityType.Record).size());
                assertEquals(2, indexed(lcid));
            } finally {
                removeCollection(lcid);
            }
        }
    }

    @Test
    void uploadedImageBecomesMedia() throws Exception {
        try (EditorUser u = EditorUser.signIn(editorMvc, context, RIGHTS)) {
            String lcid = newCollection(u, "E11 media " + System.nanoTime());
            try {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
                editorMvc.perform(u.as(upload(editor(HttpMethod.POST, "/import/" + lcid), "photo.png", png.toByteArray())));

                Editor inscribe = editor.getBean("inscribe", Editor.class);
                List<String> ids = inscribe.getRepository().getIds(new LunaCollectionId(lcid), Template.entityType.Media);
                assertEquals(1, ids.size());
                MediaVo media = inscribe.getMediaXml(new LunaCollectionId(lcid), ids.get(0), false);
                assertEquals("photo.png", media.getFileName());
                assertEquals(4, media.getMediaInfoList().get(0).getWidth());
                assertTrue(new File(dataDir, "media/" + media.getLpsValue() + "/photo.png").isFile());
            } finally {
                removeCollection(lcid);
            }
        }
    }

    @Test
    void editorIndexIsRebuilt() throws Exception {
        try (EditorUser u = EditorUser.signIn(editorMvc, context, RIGHTS)) {
            String lcid = newCollection(u, "E5 " + System.nanoTime());
            try {
                editorMvc.perform(u.as(upload(editor(HttpMethod.POST, "/import/" + lcid), "works.csv", "Title\nRiver\n")));
                solr().deleteByQuery(collectionQuery(lcid));
                solr().commit();
                assertEquals(0, indexed(lcid));

                editorMvc.perform(u.as(editor(HttpMethod.POST, "/collection/library/index")).param("lcid", lcid));
                assertEquals(1, indexed(lcid));
            } finally {
                removeCollection(lcid);
            }
        }
    }

    @Test
    void sourceFilesUploadedToCloudStorage() throws Exception {
        try (EditorUser u = EditorUser.signIn(editorMvc, context, RIGHTS)) {
            String lcid = editorMvc.perform(u.as(editor(HttpMethod.POST, "/collection/new/creation")).param("collectionName", "E5 cloud " + System.nanoTime())
                    .param("templateName", "basic").param("oaiFieldMappings", "").param("buyLinkParamName", "")
                    .param("buyLinkParamSrcField", "").param("buyButtonCustomText", "").param("isCloudEnabled", "true")
                    .param("isSupplSrcInCloud", "true").param("cloudType", "google")).andReturn().getResponse().getRedirectedUrl()
                    .substring("/editor/e/collection/".length());
            try {
                File source = new File(dataDir, "source-" + System.nanoTime() + ".tif");
                Files.write(source.toPath(), "TIFF".getBytes(StandardCharsets.UTF_8));
                Editor inscribe = editor.getBean("inscribe", Editor.class);
                inscribe.getMediaManager().createBatch(inscribe.getCollectionById(new LunaCollectionId(lcid)), "E5 batch",
                        String.valueOf(u.user.getId()), List.of(source));

                editorMvc.perform(u.as(editor(HttpMethod.GET, "/collection/library/uploadToCloud")).param("lcid", lcid));
                Path cloud = new File(dataDir, "cloud").toPath();
                boolean stored = false;
                for (int i = 0; i < 100 && !stored; i++) {
                    Thread.sleep(100);
                    try (Stream<Path> files = Files.walk(cloud)) {
                        stored = files.anyMatch(f -> f.getFileName().toString().equals(source.getName()));
                    }
                }
                assertTrue(stored);
            } finally {
                removeCollection(lcid);
            }
        }
    }

    private static HttpSolrServer solr;

    static HttpSolrServer solr() {
        if (solr == null) {
            solr = new HttpSolrServer(editor.getEnvironment().getProperty("editor.solrUrl", "http://127.0.0.1:8983/las/solr4/library"));
        }
        return solr;
    }

    static String collectionQuery(String lcid) {
        return SearchDAO.INTERNAL._COLLECTION + ":\"" + SolrRepositorySearcher.cleanCollectionId(lcid) + "\"";
    }

    static long indexed(String lcid) throws Exception {
        return solr().query(new SolrQuery(collectionQuery(lcid))).getResults().getNumFound();
    }
}
