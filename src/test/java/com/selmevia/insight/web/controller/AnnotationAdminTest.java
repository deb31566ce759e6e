/*
 * Runs the annotation administration endpoints as a super administrator and as an ordinary
 * signed-in visitor. The importer's directories are bound from the annotationImporter properties,
 * so the test writes a serialized annotation list and a media list there. It then calls import,
 * reindex, rebuild, source update and parent-document rebuild in that order and checks the JSON
 * count that each returns. The credentials, files and two collection fixtures created at the start
 * are all removed in finally, along with a .done file in the import directory.
 */
package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.web.SignedInUser;
import com.selmevia.insight.web.ViewerContext;
import com.selmevia.insight.web.ViewerFixtures;

import java.io.File;
import java.util.ArrayList;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class AnnotationAdminTest extends ViewerContext {

    @Value("${annotationImporter.annotationDirPath.1}")
    String importDir;

    @Value("${annotationImporter.mediaListDirPath}")
    String mediaListDir;

    private String json(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
    }

    /** A super administrator imports annotation files and reindexes and rebuilds the annotation index. */
    @Test
    void importAndRebuild() throws Exception {
        // The template is used to create the admin credentials and to delete them afterwards.
        JdbcTemplate jdbc = new JdbcTemplate(context.getBean("dataSource", DataSource.class));
        // The nanoTime role name also names the import and media-list files, so runs do not
        // collide.
        String role = "admin-" + System.nanoTime();
        // The returned credentials id signs the admin in and keys the CREDENTIALROLES and
        // CREDENTIALS deletes in finally.
        int credentialsId = SignedInUser.superAdminCredentials(jdbc, role);
        ViewerFixtures.Fixture f = ViewerFixtures.collection(context, "Estuary", 1);
        ViewerFixtures.Fixture g = ViewerFixtures.collection(context, "Dune", 1);
        File dir = new File(importDir), file = new File(dir, role + ".annotations");
        File mediaList = new File(mediaListDir, role + ".txt");
        try (SignedInUser admin = SignedInUser.signIn(mvc, context, SignedInUser.withCredentials(credentialsId));
                SignedInUser visitor = SignedInUser.signIn(mvc, context)) {
            String mid = f.mediaIds.get(0), lc = f.collection.getId();
            Annotation tern = new Annotation();
            tern.setMediaId(mid);
            tern.setMgid(0);
            tern.setAnnotation("a tern");
            Annotation gull = new Annotation(); // first in the file, of a collection the import is not limited to
            gull.setMediaId(g.mediaIds.get(0));
            gull.setMgid(0);
            gull.setAnnotation("a gull");
            // The list holds two annotations, but the import below names only the first fixture's
            // collection, so the expected count of indexed annotations is 1.
            ArrayList<Annotation> list = new ArrayList<>();
            list.add(gull);
            list.add(tern);
            dir.mkdirs();
            // The annotations are stored as a Java-serialized ArrayList in the role-named
            // .annotations file; mkdirs ensures the import directory exists.
            FileUtils.writeByteArrayToFile(file, SerializationUtils.serialize(list));

            // A user without admin credentials gets a JSON "Not authorized" body with status 200,
            // not an error view.
            String refused = json(visitor.as(page("/annotation/import")).param("mode", "add").param("lc", lc));
            assertTrue(refused.contains("Not authorized"), refused);
            // Source "test" tags the imported annotation; the source update below replaces it by
            // naming "test" as the source to delete.
            String imported = json(admin.as(page("/annotation/import")).param("mode", "add").param("lc", lc).param("source", "test"));
            assertTrue(imported.contains("\"Number of annotations indexed\":1"), imported);
            assertTrue(json(admin.as(page("/annotation/reindex")).param("mid", mid)).contains("\"Number of annotations indexed\":1"));
            // The rebuild reports its count as a string, unlike import and reindex.
            assertTrue(json(admin.as(page("/annotation/rebuild")).param("lc", lc)).contains("\"Number of annotations processed\":\"1\""));
            // without lc, every annotation of the site is indexed again
            assertFalse(json(admin.as(page("/annotation/rebuild"))).contains("\"Number of annotations processed\":\"0\""));
            // without a user, reindex is refused and the media's index documents stay (source/update below finds them)
            assertEquals("accessErrorView", mvc.perform(page("/annotation/reindex").param("mid", mid)).andReturn()
                    .getModelAndView().getViewName());
            Thread.sleep(1500); // the annotation core shows the rebuilt documents after its soft commit
            // Deleting source "test" and indexing as "checked" touches the one imported
            // annotation.
            String updated = json(admin.as(page("/annotation/source/update")).param("lc", lc).param("source", "checked")
                    .param("sourceToDelete", "test"));
            assertTrue(updated.contains("\"Number of annotations indexed\":1"), updated);
            // The media list names the item, one id per line, before the parent-document rebuild
            // runs.
            FileUtils.writeStringToFile(mediaList, mid + "\n", "UTF-8");
            assertEquals("{\"Finished\":\"Finished\"}", json(admin.as(page("/annotation/parent/doc/rebuild"))));
        } finally {
            // deleteQuietly ignores files that were never written, so cleanup also works after an
            // early failure.
            FileUtils.deleteQuietly(file);
            FileUtils.deleteQuietly(mediaList);
            FileUtils.deleteQuietly(new File(dir, ".done"));
            jdbc.update("DELETE FROM CREDENTIALROLES WHERE CREDENTIALSID = ?", credentialsId);
            jdbc.update("DELETE FROM CREDENTIALS WHERE id = ?", credentialsId);
            f.remove();
            g.remove();
        }
    }
}
