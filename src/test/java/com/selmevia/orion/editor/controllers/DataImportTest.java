/*
 * Each test creates a collection through the editor as a temporary manager and feeds it data. The
 * data comes by upload, by direct calls to the editor's services, or through the media processor's
 * HTTP interface. The test then checks the result in the editor's repository, the Solr index,
 * files under dataDir or cloud storage, and the collection is removed in a finally block. A Solr
 * client created on first use reads the index directly, so tests can clear it and count documents
 * per collection.
 */
package com.selmevia.orion.editor.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.Lps;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.orion.editor.EditorContext;
import com.selmevia.orion.editor.EditorUser;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.lucene.SolrRepositorySearcher;
import com.selmevia.orion.editor.media.ExternalStorageDAO;
import com.selmevia.orion.editor.media.MediaImporter;
import com.selmevia.orion.editor.media.storage.ExternalStorageUtil;
import com.selmevia.orion.editor.support.SearchDAO;

import com.selmevia.orion.editor.domain.MediaVo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.dom4j.Document;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * An uploaded CSV file becomes records of the collection, an uploaded image its media; the
 * editor's index is rebuilt from the records; a collection's books get their search text rebuilt; a collection's
 * source files go to its cloud storage.
 */
class DataImportTest extends EditorContext {

    @Test
    void uploadedDataFileIsImported() throws Exception {
        try (EditorUser u = EditorUser.signIn(editorMvc, context, RIGHTS)) {
            String lcid = newCollection(u, "Import " + System.nanoTime());
            try {
                // One header row and two data rows, so two records are expected.
                String redirect = editorMvc.perform(u.as(upload(editor(HttpMethod.POST, "/import/" + lcid),
                        "works.csv", "Title,Date\nRiver,1900\nMountain,1901\n"))).andReturn().getResponse().getRedirectedUrl();
                // The upload redirects to the watch page of this collection's Import job.
                assertEquals("/editor/e/watch/Import/" + lcid, redirect);
                // the watch address ends on the collection's media page
                assertEquals("/editor/e/" + lcid + "/media/get", editorMvc.perform(u.as(editor(HttpMethod.GET, "/watch/Import/" + lcid)))
                        .andReturn().getResponse().getRedirectedUrl());
                // Counts the Record ids in the repository: the two CSV rows give two records.
                assertEquals(2, editor.getBean("inscribe", Editor.class).getRepository()
                        .getIds(new LunaCollectionId(lcid), Template.entityType.Record).size());
                // One indexed document per record.
                assertEquals(2, indexed(lcid));
            } finally {
                removeCollection(lcid);
            }
        }
    }

    @Test
    void uploadedImageBecomesMedia() throws Exception {
        try (EditorUser u = EditorUser.signIn(editorMvc, context, RIGHTS)) {
            String lcid = newCollection(u, "Import media " + System.nanoTime());
            try {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // A blank image 200 pixels wide and 150 high; its width is checked on the stored
                // media info.
                ImageIO.write(new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB), "png", png);
                editorMvc.perform(u.as(upload(editor(HttpMethod.POST, "/import/" + lcid), "photo.png", png.toByteArray())));

                Editor inscribe = editor.getBean("inscribe", Editor.class);
                List<String> ids = inscribe.getRepository().getIds(new LunaCollectionId(lcid), Template.entityType.Media);
                assertEquals(1, ids.size());
                // ids.get(0) is the only media id, as the size check above shows.
                MediaVo media = inscribe.getMediaXml(new LunaCollectionId(lcid), ids.get(0), false);
                assertEquals("photo.png", media.getFileName());
                assertEquals(200, media.getMediaInfoList().get(0).getWidth());
                assertTrue(new File(dataDir, "media/" + media.getLpsValue() + "/photo.png").isFile());
                // the media processor keeps the source and serves the derived sizes it made (size 0: at most 96 pixels)
                assertEquals(200, ImageIO.read(new URL(media.getUrlSize(101))).getWidth());
                assertEquals(96, ImageIO.read(new URL(media.getUrlSize(0))).getWidth());

                // a supplementary file gets its batch element under the media's and is kept beside the media's source
                File notes = new File(dataDir, "notes-" + System.nanoTime() + ".txt");
                // The notes file sits in dataDir outside the media folder; after the import it
                // must also exist beside the media's source.
                Files.write(notes.toPath(), "notes".getBytes(StandardCharsets.UTF_8));
                // The media's batch id arrives as a string and is parsed to a long for the
                // importer.
                new MediaImporter(inscribe).importSupplMedia(Long.parseLong(media.getBatchId()), media, List.of(notes),
                        inscribe.getCollectionById(new LunaCollectionId(lcid)), u.user, null);
                Document kept = inscribe.getMediaXml(new LunaCollectionId(lcid), ids.get(0), false).getDocument();
                // The XPath picks the supplMedia entry by its file name.
                assertEquals("SUPPL", kept.valueOf("//supplMedia[fileName='" + notes.getName() + "']/elementType"));
                assertEquals("true", kept.valueOf("//supplMedia[fileName='" + notes.getName() + "']/local"));
                // Expected layout: media/<lps>/SUPPL/photo/<notes file name>.
                assertTrue(new File(dataDir, "media/" + media.getLpsValue() + "/SUPPL/photo/" + notes.getName()).isFile());
            } finally {
                removeCollection(lcid);
            }
        }
    }

    @Test
    void editorIndexIsRebuilt() throws Exception {
        try (EditorUser u = EditorUser.signIn(editorMvc, context, RIGHTS)) {
            String lcid = newCollection(u, "Media " + System.nanoTime());
            try {
                // One data row, so one record after the rebuild.
                editorMvc.perform(u.as(upload(editor(HttpMethod.POST, "/import/" + lcid), "works.csv", "Title\nRiver\n")));
                // The collection's documents are deleted straight from Solr and committed, so the
                // rebuild below starts from an empty index for this collection.
                solr().deleteByQuery(collectionQuery(lcid));
                solr().commit();
                assertEquals(0, indexed(lcid));

                editorMvc.perform(u.as(editor(HttpMethod.POST, "/collection/library/index")).param("lcid", lcid));
                assertEquals(1, indexed(lcid));
                // a collection without cloud storage is told so
                assertEquals("\"Cloud is not enabled for this collection.....\"", editorMvc.perform(u.as(editor(HttpMethod.GET,
                        "/collection/library/uploadToCloud")).param("lcid", lcid)).andReturn().getResponse().getContentAsString());
            } finally {
                removeCollection(lcid);
            }
        }
    }

    /** The media processor rebuilds the search text of a collection's books (media type 7) from their PDF. */
    @Test
    void bookTextIsRebuilt() throws Exception {
        try (EditorUser u = EditorUser.signIn(editorMvc, context, RIGHTS)) {
            String lcid = newCollection(u, "Media book " + System.nanoTime());
            try {
                // The processor's base URL comes from the system property, else from
                // luna.properties.
                String processor = setting("editor.mediaProcessorUrl");
                String lps = "book-" + System.nanoTime();
                ByteArrayOutputStream pdf = new ByteArrayOutputStream();
                // A one-page PDF with one line of Helvetica text placed 72 points in and 700 up;
                // the rebuilt text must contain that line.
                try (PDDocument doc = new PDDocument()) {
                    PDPage page = new PDPage();
                    doc.addPage(page);
                    try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
                        text.beginText();
                        text.setFont(PDType1Font.HELVETICA, 12);
                        text.moveTextPositionByAmount(72, 700);
                        text.drawString("The river flows north");
                        text.endText();
                    }
                    doc.save(pdf);
                }
                // setDoOutput makes the connection send the PDF as a request body, stored under
                // BOOK/<lps>/book1/book.pdf.
                HttpURLConnection put = (HttpURLConnection) new URL(processor + "/process?mediafile=BOOK/" + lps + "/book1/book.pdf").openConnection();
                put.setDoOutput(true);
                put.getOutputStream().write(pdf.toByteArray());
                // getResponseCode sends the request and waits for the answer.
                assertEquals(200, put.getResponseCode());
                Editor inscribe = editor.getBean("inscribe", Editor.class);
                // The media record uses the same lps and relative path as the upload, so the
                // rebuild can find the PDF.
                Media book = new Media(new LunaCollectionId(lcid), inscribe.getMediaGenerator().generateMediaId(lcid), MediaVo.BOOK_MEDIA_TYPE,
                        new Lps(lps), "book.pdf");
                book.setImageFiles(List.of(new ImageResFile(1, "book1/book.pdf", 3, "BOOK", 0, 0, processor + "/get?mediafile=BOOK",
                        MediaVo.BOOK_MEDIA_TYPE)));
                // Saved directly through the editor service rather than by upload.
                inscribe.saveMedia(new LunaCollectionId(lcid), new MediaVo(book), u.user, null, true);

                editorMvc.perform(u.as(editor(HttpMethod.POST, "/collection/book/text")).param("lcid", lcid));
                // The rebuilt text is read back as fulltext.txt beside book.pdf.
                try (InputStream in = new URL(processor + "/get?mediafile=BOOK/" + lps + "/book1/fulltext.txt").openStream()) {
                    assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("The river flows north"));
                }
            } finally {
                removeCollection(lcid);
            }
        }
    }

    @Test
    void sourceFilesUploadedToCloudStorage() throws Exception {
        try (EditorUser u = EditorUser.signIn(editorMvc, context, RIGHTS)) {
            // Sends the same form as newCollection plus the three cloud settings, and takes the id
            // from the redirect URL.
            String lcid = editorMvc.perform(u.as(editor(HttpMethod.POST, "/collection/new/creation")).param("collectionName", "Media cloud " + System.nanoTime())
                    .param("templateName", "basic").param("oaiFieldMappings", "").param("buyLinkParamName", "")
                    .param("buyLinkParamSrcField", "").param("buyButtonCustomText", "").param("isCloudEnabled", "true")
                    .param("isSupplSrcInCloud", "true").param("cloudType", "google")).andReturn().getResponse().getRedirectedUrl()
                    .substring("/editor/e/collection/".length());
            try {
                File source = new File(dataDir, "source-" + System.nanoTime() + ".tif");
                Files.write(source.toPath(), "TIFF".getBytes(StandardCharsets.UTF_8));
                Editor inscribe = editor.getBean("inscribe", Editor.class);
                // A batch holding only the source file, created under this user's id.
                MediaBatch batch = inscribe.getMediaManager().createBatch(inscribe.getCollectionById(new LunaCollectionId(lcid)),
                        "Media batch", String.valueOf(u.user.getId()), List.of(source));

                // The loop below polls, because the file may reach storage after this response.
                editorMvc.perform(u.as(editor(HttpMethod.GET, "/collection/library/uploadToCloud")).param("lcid", lcid));
                ExternalStorageDAO storage = inscribe.getMediaManager().getGoogleStorageService();
                // The storage path is built from the collection, the element type, the batch id
                // and the file's base name.
                String path = ExternalStorageUtil.getStoragePath(new LunaCollectionId(lcid), new String[] {
                        String.valueOf(batch.getBatchElements().get(0).getElementType()), String.valueOf(batch.getBatchId()),
                        FilenameUtils.getBaseName(source.getName())}, source.getName(), storage);
                String stored = null;
                // Polls up to 100 times, 100 ms apart (about ten seconds), until a checksum
                // appears.
                for (int i = 0; i < 100 && stored == null; i++) {
                    Thread.sleep(100);
                    stored = storage.getCheckSum(new LunaCollectionId(lcid), path);
                }
                // The base64 CRC32C of the local file must equal the stored one, so the content
                // must match byte for byte.
                assertEquals(ExternalStorageUtil.generate64EncodedCrc32C(source), stored);
            } finally {
                removeCollection(lcid);
            }
        }
    }

    /**
     * Created on first use and shared by all tests in this class.
     */
    private static HttpSolrServer solr;

    static HttpSolrServer solr() {
        if (solr == null) {
            // Uses editor.solrUrl from the editor's environment, or the given default when it is
            // unset.
            solr = new HttpSolrServer(editor.getEnvironment().getProperty("editor.solrUrl", "http://127.0.0.1:8983/las/solr4/library"));
        }
        return solr;
    }

    static String collectionQuery(String lcid) {
        // A quoted query on the internal collection field, with the id passed through
        // SolrRepositorySearcher.cleanCollectionId.
        return SearchDAO.INTERNAL._COLLECTION + ":\"" + SolrRepositorySearcher.cleanCollectionId(lcid) + "\"";
    }

    static long indexed(String lcid) throws Exception {
        // getNumFound counts every match, not only the returned page.
        return solr().query(new SolrQuery(collectionQuery(lcid))).getResults().getNumFound();
    }
}
