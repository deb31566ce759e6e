/*
 * Drives LunaMediaCollectionMigrator against in-process servers. The first test exports a
 * MediaCollection as an editor user holding RIGHTS and checks that the editor created a matching
 * collection, then shows that a user without those rights can log in but is refused the export
 * with 401. The second test checks login against LAS, then sends a template, a single media record
 * and a zip of two records built by PublisherCollectionDistribution to the LAS publisher
 * endpoints, removing what it added through the LAS exporter afterwards. The migrator helper
 * builds every migrator with the same converters and endpoints, varying only the credentials.
 */
package com.selmevia.publisher.distribution.exporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.insight.core.domain.ExtendedCollectionProperties;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.http.LunaHttpClientFactory;
import com.selmevia.orion.editor.EditorContext;
import com.selmevia.orion.editor.EditorUser;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.distribution.PublisherCollectionDistribution;
import com.talrabex.las.LasContext;
import com.talrabex.las.LocalServer;
import com.talrabex.las.export.Exporter;

import java.io.File;
import java.io.StringWriter;
import java.util.List;

import javax.xml.bind.JAXB;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.BeanUtils;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.xml.Jaxb2RootElementHttpMessageConverter;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.client.HttpClientErrorException;

/**
 * A viewer collection is migrated into the editor (POST /editor/e/collection/distribution, Authc header); its
 * template, records and a zip of records go to LAS's publisher endpoints.
 */
class LunaMediaCollectionMigratorTest extends EditorContext {

    /**
     * The migrator is created with BeanUtils outside any Spring context, so the HTTP client
     * factory, every URL and the credentials are set here by hand.
     */
    private LunaMediaCollectionMigrator migrator(String username, String password) {
        LunaMediaCollectionMigrator migrator = BeanUtils.instantiateClass(LunaMediaCollectionMigrator.class);
        LunaHttpClientFactory factory = new LunaHttpClientFactory();
        // String, JAXB root element and form converters cover the plain text, XML and form bodies
        // the migrator sends and reads.
        factory.setMessageConverters(List.of(new StringHttpMessageConverter(), new Jaxb2RootElementHttpMessageConverter(),
                new FormHttpMessageConverter()));
        migrator.setHttpClientFactory(factory);
        migrator.setLoginURL(LocalServer.URL + "/luna/servlet/login.htm");
        migrator.setCollectionURL(LocalServer.URL + "/editor/e/collection/distribution");
        migrator.setTemplateURL(LocalServer.URL + "/las/publisher/media/template");
        migrator.setMediaRecordURL(LocalServer.URL + "/las/publisher/media/record");
        migrator.setAuthUsername(username);
        migrator.setAuthPassword(password);
        return migrator;
    }

    @Test
    void viewerCollectionBecomesALibraryCollectionOfTheTemplate() throws Exception {
        // LocalServer's static fields route its URL to these MockMvc instances, so the migrator's
        // HTTP calls reach the viewer and editor of this context.
        LocalServer.luna = mvc;
        LocalServer.editor = editorMvc;
        // nanoTime keeps names and ids distinct across runs; the modulo keeps the number under a
        // million in magnitude so it fits an int.
        String name = "Migrated " + System.nanoTime();
        int number = (int) (System.nanoTime() % 1000000);
        MediaCollection mc = new MediaCollection();
        mc.setInstitutionId("MIGRATED");
        mc.setCollectionId(String.valueOf(number));
        mc.setUniqueCollectionId(number);
        mc.setCollectionName(name);
        mc.setExtendedCollectionProperties(new ExtendedCollectionProperties());
        MediaField title = new MediaField();
        title.setFieldName("title");
        title.setDisplayName("Title");
        // The title field is marked as the display title; the editor is then expected to report
        // "title" as the collection's title field.
        title.setDisplayTitleField(true);
        mc.setMediaFields(List.of(title));
        // The first user holds RIGHTS and the second does not; try-with-resources closes both
        // sign-ins when the test ends.
        try (EditorUser manager = EditorUser.signIn(editorMvc, context, RIGHTS); EditorUser viewer = EditorUser.signIn(editorMvc, context)) {
            // The password is "pw-" plus the username, the form these signed-in users are given.
            LunaMediaCollectionMigrator migrator = migrator(manager.user.getUsername(), "pw-" + manager.user.getUsername());
            assertTrue(migrator.login());
            // Both collectionId and uniqueCollectionId are number, so for number 4321 the returned
            // id must be "MIGRATED~4321~4321".
            String lcid = migrator.export(mc, "basic");
            try {
                assertEquals("MIGRATED~" + number + "~" + number, lcid);
                assertEquals(name, CollectionService.getCollectionByLunaCollectionId(lcid).getCollectionName());
                assertEquals("title", CollectionService.getCollectionByLunaCollectionId(lcid).getTitleField());
            } finally {
                // Removed in finally so a failed assertion does not leave the migrated collection
                // in the editor.
                removeCollection(lcid);
            }

            LunaMediaCollectionMigrator refused = migrator(viewer.user.getUsername(), "pw-" + viewer.user.getUsername());
            // Login only checks the credentials, so it succeeds for the user without rights; the
            // refusal comes from the export itself.
            assertTrue(refused.login());
            mc.setCollectionName(name + " again");
            mc.setUniqueCollectionId(number + 1);
            // The editor's refusal surfaces as the client exception for HTTP 401.
            assertThrows(HttpClientErrorException.Unauthorized.class, () -> refused.export(mc, "basic"));
        }
    }

    @Test
    void templateRecordAndZipOfRecordsReachLas(@TempDir File dir) throws Exception {
        // Starts the LAS context and routes LocalServer's LAS requests to it.
        LocalServer.las = MockMvcBuilders.webAppContextSetup(LasContext.start()).build();
        LunaMediaCollectionMigrator migrator = migrator("alice", "wrong");
        // Login goes to LAS's own login page here; the wrong password is rejected before the right
        // one is set.
        migrator.setLoginURL(LocalServer.URL + "/las/login.htm");
        assertFalse(migrator.login());
        migrator.setAuthPassword("secret");
        int number = (int) (System.nanoTime() % 1000000);
        MediaCollection mc = new MediaCollection();
        // The id follows the institution~collection~unique form, and the extended properties carry
        // the same id.
        mc.setId("MIGRATED~" + number + "~" + number);
        mc.setInstitutionId("MIGRATED");
        mc.setCollectionId(String.valueOf(number));
        mc.setUniqueCollectionId(number);
        mc.setCollectionName("Migrated " + number);
        mc.setStandardName("maps");
        mc.setExtendedCollectionProperties(new ExtendedCollectionProperties());
        mc.getExtendedCollectionProperties().setCollectionId(mc.getId());
        StringWriter xml = new StringWriter();
        // The collection is sent to exportTemplate as JAXB XML; the response is expected to echo
        // the collection name.
        JAXB.marshal(mc, xml);
        LunaMediaCollectionExporter exporter = (LunaMediaCollectionExporter) LasContext.start().getBean(Exporter.class)
                .getMediaCollectionExporter();
        // This exporter is used only in the finally block to remove what the migrator published.
        exporter.setMediaCollectionRecordsURL(LocalServer.URL + "/las/publisher/media/collection/records");
        try {
            assertTrue(migrator.exportTemplate(xml.toString()).contains("Migrated " + number));
            // Login is repeated with the password now set, before the single record is sent.
            assertTrue(migrator.login());
            xml = new StringWriter();
            JAXB.marshal(media(number, 1, "Rome"), xml);
            assertTrue(migrator.exportMediaRecord(xml.toString()).contains("Rome"));

            Jaxb2Marshaller jaxb = new Jaxb2Marshaller();
            jaxb.setClassesToBeBound(PublisherMedia.class, MediaCollection.class);
            // afterPropertiesSet builds the JAXB context for the two bound classes; without it the
            // marshaller cannot write.
            jaxb.afterPropertiesSet();
            // The zip is written in order: initOutput, the collection, its template XML, two
            // records and close.
            PublisherCollectionDistribution zip = new PublisherCollectionDistribution();
            zip.setOutputDir(dir.getPath());
            zip.setMarshaller(jaxb);
            zip.setInstitutionId("MIGRATED");
            zip.setCollectionId(number);
            zip.setUniqueCollectionId(number);
            zip.initOutput();
            zip.writeMediaCollection(mc);
            zip.writeXml("<template/>", mc);
            zip.writeMediaRecord(media(number, 2, "Paris"));
            zip.writeMediaRecord(media(number, 3, "Oslo"));
            zip.close();
            // The zip name follows "LUNA~" plus the collection id, e.g.
            // LUNA~MIGRATED~4321~4321.zip for number 4321; the reply ends with ">2</Integer>", the
            // two records Paris and Oslo.
            assertTrue(migrator.exportMediaRecordsZipFile(mc.getId(),
                    new File(dir, "LUNA~MIGRATED~" + number + "~" + number + ".zip").getPath()).endsWith(">2</Integer>"));
        } finally {
            // Runs whether or not the asserts pass: log in, delete the collection's records and
            // template, then commit.
            exporter.login();
            exporter.deleteRecordsByCollection(mc.getId());
            exporter.deleteTemplate(mc.getId());
            exporter.commit();
        }
    }

    /**
     * Builds a record of the migrated collection whose object id and media id are both mediaId,
     * with one title field.
     */
    private static PublisherMedia media(int collection, long mediaId, String title) {
        PublisherMedia pm = new PublisherMedia();
        pm.setInstitutionId("MIGRATED");
        pm.setCollectionId(collection);
        pm.setUniqueCollectionId(collection);
        pm.setObjectId(mediaId);
        pm.setMediaId(mediaId);
        pm.addField("title", title);
        return pm;
    }
}
