/*
 * Covers the public content zip: download by a registered recipient, the reading of fetched
 * descriptor files, and publishing through a guid. Each test changes shared state (the
 * configuration's recipient list or publish guid, files in the distribution directories, database
 * rows and a user) and undoes it in finally. The descriptor test subclasses the DAO anonymously to
 * call its context factory with its own constants, writing a bean file into a temporary directory
 * and refreshing a context from it.
 */
package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevia.insight.core.dao.jdbc.JdbcContentDistributionDao;
import com.selmevia.insight.core.domain.ApplicationConfiguration;
import com.selmevia.insight.core.domain.ContentDistributionDescriptor;
import com.selmevia.insight.core.domain.SharedMediaCollection;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.utils.PasswordEncryptUtils;
import com.selmevia.insight.web.ViewerContext;
import com.selmevia.insight.web.ViewerFixtures;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * A known recipient downloads the public content zip with its id and password, others get nothing; and
 * publishing it.
 */
class ContentDistributionTest extends ViewerContext {

    @Autowired
    InsightFacade insight;

    @Value("${content.distribution.directory}")
    String directory;

    @Test
    void knownRecipientDownloadsPublicContent() throws Exception {
        File zip = new File(directory, "lunaContent.zip");
        // made records whether the test created the zip, so only a file created here is deleted
        // afterwards; an existing zip is served as it is.
        boolean made = !zip.exists();
        if (made) {
            zip.getParentFile().mkdirs();
            Files.write(zip.toPath(), new byte[] { 'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
        }
        ApplicationConfiguration ac = insight.getApplicationConfiguration();
        // The recipient id and guid are added to the shared configuration and removed again in
        // finally.
        ac.addPublicContentRecipient("viewc-institution", "viewc-guid");
        try {
            MockHttpServletResponse sent = mvc.perform(page("/share/public").param("dcid", "viewc-institution")
                    .param("dcpw", "viewc-guid")).andReturn().getResponse();
            assertEquals(200, sent.getStatus());
            assertEquals("application/zip", sent.getContentType());
            // The response must be byte for byte the file on disk.
            assertArrayEquals(Files.readAllBytes(zip.toPath()), sent.getContentAsByteArray());
            assertTrue(zip.exists(), "the shared zip stays for the next download");

            // A known id with a wrong password gets 404.
            assertEquals(404, mvc.perform(page("/share/public").param("dcid", "viewc-institution").param("dcpw", "wrong"))
                    .andReturn().getResponse().getStatus());
        } finally {
            ac.getPublicContentRecipients().remove("viewc-institution");
            if (made) {
                zip.delete();
            }
        }
    }

    /**
     * A fetched descriptor file is read back as its content descriptor; a file naming a bean of a class outside the
     * domain package is refused.
     */
    @Test
    void fetchedDescriptorsBuildOnlyDomainBeans(@TempDir File dir) throws Exception {
        // var keeps the anonymous type, so its read method can be called below.
        var dao = new JdbcContentDistributionDao() {
            Object read(String beans) throws Exception {
                File f = new File(dir, DESCRIPTOR_FILE_NAME);
                // Wraps the given bean definitions in a Spring 2.0 beans DTD header under the
                // DAO's descriptor file name.
                Files.writeString(f.toPath(), "<!DOCTYPE beans PUBLIC \"-//SPRING//DTD BEAN 2.0//EN\" "
                        + "\"http://www.springframework.org/dtd/spring-beans-2.0.dtd\"><beans>" + beans + "</beans>");
                // The context is closed by try-with-resources; refresh builds the beans and the
                // descriptor is looked up by its property name.
                try (AbstractApplicationContext ctx = createApplicationContext(f)) {
                    ctx.refresh();
                    return ctx.getBean(DescriptorFileProperties.contentDescriptor.toString());
                }
            }
        };
        // A descriptor refers to a SharedMediaCollection bean whose id is checked after reading.
        Object read = dao.read("<bean id=\"contentDescriptor\" class=\"" + ContentDistributionDescriptor.class.getName() + "\">"
                + "<property name=\"sharedMediaCollection\" ref=\"contentDescriptor0\"/></bean>"
                + "<bean id=\"contentDescriptor0\" class=\"" + SharedMediaCollection.class.getName() + "\">"
                + "<property name=\"id\" value=\"VIEWC~1~1\"/></bean>");
        assertEquals("VIEWC~1~1", ((ContentDistributionDescriptor) read).getSharedMediaCollection().getId());
        // A bean of java.lang.StringBuilder makes reading fail with a BeansException.
        assertThrows(BeansException.class, () -> dao.read("<bean id=\"contentDescriptor\" class=\"java.lang.StringBuilder\"/>"));
    }

    /**
     * "?pdcguid=" publishes the collections of the content distribution login (a user whose credentials read
     * one collection) as the public content zip: their descriptions and their search indexes, merged.
     */
    @Test
    void guidPublishesDistributedContent(@Value("${content.distribution.login}") String login,
            @Value("${content.distribution.password}") String password,
            @Value("${content.distribution.index.directory}") String indexes) throws Exception {
        ViewerFixtures.Fixture f = ViewerFixtures.collection(context, "Shared", 1);
        JdbcTemplate jdbc = new JdbcTemplate(context.getBean("dataSource", DataSource.class));
        jdbc.update("INSERT INTO CREDENTIALS (name) VALUES ('viewc-distribution')");
        // The id is looked up again by name with MAX, since the insert does not return the
        // generated key.
        int credentials = jdbc.queryForObject("SELECT MAX(id) FROM CREDENTIALS WHERE name = 'viewc-distribution'", Integer.class);
        // Maps the credentials to the fixture collection with resolution 8 and annotations
        // enabled.
        jdbc.update("INSERT INTO CREDENTIALCOLLECTIONMAP (credentialId, collectionId, maxResolution, maxExportResolution, annotationEnabled)"
                + " VALUES (?, ?, 8, 8, 1)", credentials, f.collection.getId());
        User user = new User();
        user.setUsername(login);
        user.setEmail(login + "@example.org");
        // The password is stored digested; the credentials id is set after registration and saved
        // with saveUser.
        user.setPassword(PasswordEncryptUtils.digest(password));
        insight.registerUser(user);
        user.setCredentialsId(credentials);
        insight.saveUser(user);
        // Caches are reset after the database changes, before the publish request reads them.
        f.resetCaches();
        File index = new File(indexes, f.collection.getId()); // the collection's search index
        // With create set to true the writer starts a new index in a directory named after the
        // collection id, holding one document with the media id stored and not analyzed.
        IndexWriter writer = new IndexWriter(index.getPath(), new StandardAnalyzer(), true);
        Document doc = new Document();
        doc.add(new Field("id", f.mediaIds.get(0), Field.Store.YES, Field.Index.NOT_ANALYZED));
        writer.addDocument(doc);
        writer.close();
        ApplicationConfiguration ac = insight.getApplicationConfiguration();
        ac.setPublishDistributedContentGuid("viewc-publish");
        File zip = new File(directory, "lunaContent.zip");
        try {
            // A request to the root with the guid triggers publishing; the zip's entry names are
            // then collected.
            mvc.perform(page("/").param("pdcguid", "viewc-publish"));
            List<String> entries = new ArrayList<>();
            try (ZipFile published = new ZipFile(zip)) {
                published.stream().forEach(e -> entries.add(e.getName()));
            }
            // Requires a descriptor entry ending in 1Descriptor.xml and an index segments file;
            // the entry list is the failure message.
            assertTrue(entries.stream().anyMatch(n -> n.endsWith("1Descriptor.xml"))
                    && entries.stream().anyMatch(n -> n.contains("index/segments")), String.valueOf(entries));
        } finally {
            ac.setPublishDistributedContentGuid(null);
            zip.delete();
            FileUtils.deleteDirectory(index);
            // The user is deleted before the credentials its credentialsId points to.
            jdbc.update("DELETE FROM USERS WHERE username = ?", login);
            f.remove();
            jdbc.update("DELETE FROM CREDENTIALS WHERE id = ?", credentials);
        }
    }
}
