/*
 * Each test signs in a temporary collection manager and drives CollectionEditor through editorMvc.
 * It checks the outcome in the database, the model, the response or files under dataDir, and every
 * collection a test creates is removed in a finally block. collectionLifeCycle swaps WebAdmin's
 * sign-in for a user of a temporary legacy server store and restores it afterwards. The migrator
 * test points the exporter's publisher URLs and credentials at LAS and restores them from a saved
 * array.
 */
package com.selmevia.orion.editor.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.orion.editor.EditorContext;
import com.selmevia.orion.editor.EditorUser;
import com.selmevia.publisher.distribution.exporter.LunaMediaCollectionExporter;
import com.talrabex.las.LasContext;
import com.talrabex.las.LocalServer;
import com.talrabex.webadmin.distribution.PermissionSetupRequester;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.ModelAndView;

/**
 * CollectionEditor: collections listed, created, shown, edited and deleted (with their viewer
 * permissions); a template edited as JSON; header graphics; a collection pushed by the migrator.
 */
class CollectionEditorTest extends EditorContext {

    /**
     * Adds the optional form fields as empty strings, the same ones newCollection sends.
     */
    static MockHttpServletRequestBuilder form(MockHttpServletRequestBuilder request) {
        return request.param("oaiFieldMappings", "").param("buyLinkParamName", "").param("buyLinkParamSrcField", "")
                .param("buyButtonCustomText", "");
    }

    @Test
    void collectionLifeCycle() throws Exception {
        // WebAdmin's current username is saved here so the outer finally can put it back.
        PermissionSetupRequester webAdmin = editor.getBean(PermissionSetupRequester.class);
        String webAdminUser = webAdmin.getAuthUsername();
        // May be null; the finally block then clears the property instead of setting it.
        String storeSetting = System.getProperty("insight.server.store");
        JdbcTemplate jdbc = new JdbcTemplate(context.getBean("dataSource", DataSource.class));
        // WebAdmin's permission setup signs in as a user of the legacy server who signed in to the viewer,
        // which keeps its row with an empty password
        String legacy = "webadmin-" + System.nanoTime();
        File store = Files.createTempDirectory("legacy-server").toFile();
        // One entry in properties form: the username followed by .password equals the password.
        Files.writeString(new File(store, "users.properties").toPath(), legacy + ".password=wa-secret\n");
        System.setProperty("insight.server.store", store.getPath());
        // This viewer sign-in is what gives the legacy user a viewer row, so it must come before
        // WebAdmin uses these credentials; its response is not checked.
        mvc.perform(post("/luna/servlet/login").contextPath("/luna").servletPath("/servlet").param("username", legacy)
                .param("password", "wa-secret"));
        webAdmin.setAuthUsername(legacy);
        webAdmin.setAuthPassword("wa-secret");
        try (EditorUser u = EditorUser.signIn(editorMvc, context, RIGHTS)) {
            String name = "Listed " + System.nanoTime();
            String lcid = newCollection(u, name);
            // Counts this user's grants on the collection: creation must add exactly one, and
            // deletion must remove it.
            String grants = "SELECT COUNT(*) FROM CREDENTIALCOLLECTIONMAP WHERE credentialId = ? AND collectionId = ?";
            try {
                assertEquals(1, jdbc.queryForObject(grants, Integer.class, u.user.getCredentialsId(), lcid));
                ModelAndView shown = editorMvc.perform(u.as(editor(HttpMethod.GET, "/collection/" + lcid)))
                        .andReturn().getModelAndView();
                assertEquals("schema/collection", shown.getViewName());
                assertEquals(name, shown.getModel().get("collName"));
                assertEquals("basic", shown.getModel().get("templateName"));

                // The edit is a POST of the full form to the collection's own path, with only the
                // name changed.
                editorMvc.perform(u.as(form(editor(HttpMethod.POST, "/collection/" + lcid))).param("collectionName", name + " renamed")
                        .param("templateName", "basic"));
                assertEquals(name + " renamed", CollectionService.getCollectionByLunaCollectionId(lcid).getCollectionName());

                // Active connections are sampled before and after the delete; an unchanged count
                // shows the delete gave back every connection it took.
                HikariPoolMXBean pool = editor.getBean("dataSource", HikariDataSource.class).getHikariPoolMXBean();
                int busy = pool.getActiveConnections();
                editorMvc.perform(u.as(editor(HttpMethod.DELETE, "/collection/" + lcid)));
                assertNull(CollectionService.getCollectionByLunaCollectionId(lcid));
                assertEquals(busy, pool.getActiveConnections());
                assertEquals(0, jdbc.queryForObject(grants, Integer.class, u.user.getCredentialsId(), lcid));
                @SuppressWarnings("unchecked")
                List<Collection> listed = (List<Collection>) editorMvc.perform(u.as(editor(HttpMethod.GET, "/collection/collections")))
                        .andReturn().getModelAndView().getModel().get("collectionList");
                // A null list counts as the collection not being listed.
                assertTrue(listed == null || listed.stream().noneMatch(c -> c.getCollectionIdString().equals(lcid)));
            } finally {
                // Runs even after a failed assertion; removeCollection copes with a collection
                // that is already deleted.
                removeCollection(lcid);
            }
        } finally {
            webAdmin.setAuthUsername(webAdminUser);
            // The password is restored from the setting (system property first, then
            // luna.properties), not from a saved value.
            webAdmin.setAuthPassword(setting("editor.webadmin.password"));
            // Removes the viewer row that the legacy user's sign-in created.
            jdbc.update("DELETE FROM USERS WHERE username = ?", legacy);
            if (storeSetting == null) {
                System.clearProperty("insight.server.store");
            } else {
                System.setProperty("insight.server.store", storeSetting);
            }
        }
    }

    @Test
    void templateEditedAsJson() throws Exception {
        try (EditorUser u = EditorUser.signIn(editorMvc, context, RIGHTS)) {
            String lcid = newCollection(u, "Edited " + System.nanoTime());
            try {
                String fields = editorMvc.perform(u.as(editor(HttpMethod.GET, "/collection/fields/basic")))
                        .andReturn().getResponse().getContentAsString();
                // Fields come back as JSON pairs of name and display name, e.g. "title":"Title".
                assertTrue(fields.contains("\"title\":\"Title\""), fields);

                // One Record entity with two STRING fields; place is the new field looked for
                // below.
                String entities = "[{\"@name\":\"work\",\"@eType\":\"Record\",\"display_name\":\"Work\",\"field\":["
                        + "{\"@name\":\"title\",\"@fType\":\"STRING\",\"display_name\":\"Title\"},"
                        + "{\"@name\":\"place\",\"@fType\":\"STRING\",\"display_name\":\"Place\"}]}]";
                editorMvc.perform(u.as(editor(HttpMethod.POST, "/collection/json/" + lcid)).param("value", entities));
                String schema = editorMvc.perform(u.as(editor(HttpMethod.GET, "/collection/json/" + lcid)))
                        .andReturn().getResponse().getContentAsString();
                assertTrue(schema.contains("Place"), schema);

                // a field name twice: the stored template stays and comes back
                MockHttpServletResponse kept = editorMvc.perform(u.as(editor(HttpMethod.POST, "/collection/json/" + lcid))
                        .param("value", entities.replace("\"field\"", "\"fields\"").replace("\"place\"", "\"title\""))).andReturn().getResponse();
                // The replace chain renames the field key to fields and turns place into title, so
                // two fields share a name; the refusal is a 304 whose body still shows the Place
                // saved earlier.
                assertEquals(304, kept.getStatus());
                assertTrue(kept.getContentAsString().contains("Place"), kept.getContentAsString());
            } finally {
                removeCollection(lcid);
            }
        }
    }

    @Test
    void templateAsJsonOnlyForThoseWithRightsOnTheCollection() throws Exception {
        try (EditorUser u = EditorUser.signIn(editorMvc, context, RIGHTS);
                EditorUser other = EditorUser.signIn(editorMvc, context, "LUNA_COLLECTIONMANAGER")) {
            String lcid = newCollection(u, "Own " + System.nanoTime());
            try {
                // The other user has the manager role but no grant on this collection; the refusal
                // surfaces as an exception thrown out of perform, not as a status.
                assertThrows(Exception.class, () -> editorMvc.perform(other.as(editor(HttpMethod.GET, "/collection/json/" + lcid))));
            } finally {
                removeCollection(lcid);
            }
        }
    }

    @Test
    void collectionOfAnUnknownTemplateIsNotStored() throws Exception {
        try (EditorUser u = EditorUser.signIn(editorMvc, context, RIGHTS)) {
            String name = "Listed " + System.nanoTime();
            String location = editorMvc.perform(u.as(form(editor(HttpMethod.POST, "/collection/new/creation"))).param("collectionName", name)
                    .param("templateName", "no-such-template")).andReturn().getResponse().getRedirectedUrl();
            // A failed creation redirects back to the form with the error in the query string.
            assertTrue(location.startsWith("/editor/e/collection/form?errorMsg="), location);
            // Looks for stored collections by their unique name; any found are removed before the
            // assertion, so a failure leaves nothing behind.
            List<Collection> stored = CollectionService.getAllCollections().values().stream().filter(c -> name.equals(c.getCollectionName())).toList();
            stored.forEach(c -> removeCollection(c.getCollectionIdString()));
            assertTrue(stored.isEmpty());
        }
    }

    @Test
    void headerGraphicsUploadedListedAndDeleted() throws Exception {
        try (EditorUser u = EditorUser.signIn(editorMvc, context, RIGHTS)) {
            // A time-based name keeps the file apart from others in the shared graphics folder.
            String name = "header-" + System.nanoTime() + ".png";
            // The collection id in the path is a fixed one, not a collection this test created.
            String uploaded = editorMvc.perform(u.as(upload(editor(HttpMethod.POST, "/collection/graphics/LIBRARY~1~1"), name, "PNG")))
                    .andReturn().getResponse().getContentAsString();
            // The answer holds the public URL under /editor/graphics/, and the file lands in the
            // graphics folder set up in EditorContext.
            assertTrue(uploaded.contains("/editor/graphics/" + name), uploaded);
            assertTrue(new File(dataDir, "graphics/" + name).isFile());
            // Fetched without a session, through the /graphics servlet path.
            assertEquals("PNG", editorMvc.perform(get(URI.create("http://editor.example/editor/graphics/" + name)).contextPath("/editor")
                    .servletPath("/graphics")).andReturn().getResponse().getContentAsString());

            String listed = editorMvc.perform(u.as(editor(HttpMethod.GET, "/collection/graphics"))).andReturn().getResponse().getContentAsString();
            assertTrue(listed.contains(name), listed);

            // The graphic to delete is named by its public URL, not by its file path.
            editorMvc.perform(u.as(editor(HttpMethod.DELETE, "/collection/graphics/LIBRARY~1~1")).param("graphicUrl", "/editor/graphics/" + name));
            assertFalse(new File(dataDir, "graphics/" + name).exists());
        }
    }

    @Test
    void collectionPushedByTheMigratorIsAcceptedAndRepublished() throws Exception {
        LunaMediaCollectionExporter exporter = editor.getBean(LunaMediaCollectionExporter.class);
        // Saved in the order publishTo reads them, so the finally block can restore them with one
        // call.
        String[] settings = {exporter.getLoginURL(), exporter.getTemplateURL(), exporter.getMediaRecordURL(), exporter.getMediaRecordsURL(),
                exporter.getMediaCollectionRecordsURL(), exporter.getAuthUsername(), exporter.getAuthPassword()};
        try (EditorUser u = EditorUser.signIn(editorMvc, context, RIGHTS)) {
            // The distribution endpoint reports its state in the LibraryManagerStatus header.
            assertEquals("created", editorMvc.perform(u.as(editor(HttpMethod.GET, "/collection/distribution")))
                    .andReturn().getResponse().getHeader("LibraryManagerStatus"));

            publishThroughLas(exporter);
            // Example: a nanoTime ending in 123456 gives unique 1123456 and lcid
            // Migrated~1123456~1123456.
            int unique = 1_000_000 + (int) (System.nanoTime() % 1_000_000);
            String lcid = "Migrated~" + unique + "~" + unique;
            JdbcTemplate viewer = new JdbcTemplate(context.getBean("dataSource", DataSource.class));
            try {
                // The pushed JSON carries the same institution, collection id and unique id that
                // make up lcid, so the lookups below find the collection.
                MockHttpServletResponse pushed = editorMvc.perform(u.as(editor(HttpMethod.POST, "/collection/distribution"))
                        .param("template", "basic").contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
                        .content("{\"collectionName\":\"Migrated " + unique + "\",\"institutionId\":\"Migrated\",\"collectionId\":\"" + unique
                                + "\",\"uniqueCollectionId\":" + unique + ",\"mediaFields\":[],\"extendedCollectionProperties\":{}}"))
                        .andReturn().getResponse();
                // On failure, the response body is shown as the assertion message.
                assertEquals("created", pushed.getHeader("LunaStatus"), pushed.getContentAsString());
                assertEquals("basic", CollectionService.getCollectionByLunaCollectionId(lcid).getTemplateName());
                // the new collection's template reached the viewer through LAS's publisher service
                assertEquals(1, viewer.queryForObject("SELECT COUNT(*) FROM MEDIACOLLECTIONS WHERE id = ?", Integer.class, lcid));

                assertEquals(200, editorMvc.perform(u.as(editor(HttpMethod.POST, "/collection/index")).param("lcid", lcid))
                        .andReturn().getResponse().getStatus());
                // purged from the viewer's index and counted there before publishing again
                assertTrue(LocalServer.hits("/las/publisher/media/collection/records/" + lcid) >= 2);
            } finally {
                // The template is deleted from the viewer only when the publisher login works; the
                // settings and rows are restored either way.
                if (exporter.login()) {
                    exporter.deleteTemplate(lcid);
                    exporter.commit();
                }
                publishTo(exporter, settings);
                removeCollection(lcid);
            }
        }
    }

    /** Points the editor's publisher client at LAS (its test context, served by LocalServer) as a LAS user. */
    static void publishThroughLas(LunaMediaCollectionExporter exporter) throws Exception {
        // LasContext.start is not public, so it is called through reflection, with a null receiver
        // because it is static.
        Method start = LasContext.class.getDeclaredMethod("start");
        start.setAccessible(true);
        // LocalServer.las becomes a MockMvc over the context that start returns.
        LocalServer.las = MockMvcBuilders.webAppContextSetup((WebApplicationContext) start.invoke(null)).build();
        String publisher = LocalServer.URL + "/las/publisher/media";
        // The order must match publishTo's indexes: login, template, record, records, collection
        // records, username, password.
        publishTo(exporter, new String[] {LocalServer.URL + "/las/login.htm", publisher + "/template", publisher + "/record",
                publisher + "/records", publisher + "/collection/records", "alice", "secret"});
    }

    /**
     * Applies a seven-element array by position; a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    static void publishTo(LunaMediaCollectionExporter exporter, String[] settings) {
        exporter.setLoginURL(settings[0]);
        exporter.setTemplateURL(settings[1]);
        exporter.setMediaRecordURL(settings[2]);
        exporter.setMediaRecordsURL(settings[3]);
        exporter.setMediaCollectionRecordsURL(settings[4]);
        exporter.setAuthUsername(settings[5]);
        exporter.setAuthPassword(settings[6]);
    }
}
