/*
 * Follows a record through the record controller with a user holding every right. The record JSON
 * from the editor page is edited and posted back, an image is uploaded, and the record is
 * committed. The record is then republished and found in the viewer's Solr index, copied, and the
 * copy deleted; a record is also made from a distributed PublisherMedia. The exporter's settings
 * are captured before publishing and restored in finally. Two more tests check that ids differing
 * by a dot or a comma are stored apart, and that a commit without commit rights redirects to the
 * media page.
 */
package com.selmevia.orion.editor.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.orion.editor.EditorContext;
import com.selmevia.orion.editor.EditorUser;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.support.RepositoryDAO;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.distribution.exporter.LunaMediaCollectionExporter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;

import javax.imageio.ImageIO;
import javax.xml.bind.JAXB;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.dom4j.DocumentHelper;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * The record controller: a record imported from a CSV file is opened, saved with a new title, given an uploaded image,
 * committed (and found by its title once the collection is republished), copied and deleted; a record distributed in
 * the publisher's form becomes a record; a commit without commit:entity lands on the media page.
 */
class RecordControllerTest extends EditorContext {

    /**
     * The value parameter carries the requested action as JSON; save and commit go to the same
     * save endpoint.
     */
    static final String COMMIT = "{\"actionReq\":\"commit\"}";

    @Test
    void recordSavedCommittedWithAnImageCopiedAndDeleted() throws Exception {
        try (EditorUser u = EditorUser.signIn(editorMvc, context, "*")) {
            String lcid = newCollection(u, "Records " + System.nanoTime());
            try {
                editorMvc.perform(u.as(upload(editor(HttpMethod.POST, "/import/" + lcid), "works.csv", "Title\nRiver\n")));
                Editor inscribe = editor.getBean("inscribe", Editor.class);
                LunaCollectionId id = new LunaCollectionId(lcid);
                String rid = inscribe.getRepository().getIds(id, Template.entityType.Record).iterator().next();
                // The editor page's recordJson is posted back as the record, with only the title
                // swapped.
                String json = (String) editorMvc.perform(u.as(editor(HttpMethod.GET, "/edit/" + rid)).param("lunaCollectionId", lcid))
                        .andReturn().getModelAndView().getModel().get("recordJson");

                String page = "/editor/e/edit/" + rid + "?lunaCollectionId=" + lcid;
                // A successful save redirects to the editor page of the same record and
                // collection.
                assertEquals(page, editorMvc.perform(u.as(editor(HttpMethod.POST, "/" + lcid + "/record/save/" + rid))
                        .param("record", json.replace("River", "Estuary")).param("value", "{\"actionReq\":\"save\"}"))
                        .andReturn().getResponse().getRedirectedUrl());
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // A tiny image is enough, since only its file name is checked later.
                ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
                editorMvc.perform(u.as(upload(editor(HttpMethod.POST, "/" + lcid + "/record/uploadMedia/" + rid), "estuary.png", png.toByteArray())));
                // The commit carries no record parameter and acts on the record as saved.
                editorMvc.perform(u.as(editor(HttpMethod.POST, "/" + lcid + "/record/save/" + rid)).param("value", COMMIT));

                Record committed = inscribe.getRecord(id, rid, u.user);
                assertEquals("1", committed.getStatus());
                // The record's first mapped media is the uploaded image, found by its original
                // file name.
                assertEquals("estuary.png", inscribe.getMediaXml(id, committed.getMappedMedias().get(0), false).getFileName());
                assertTrue(committed.toXML().contains("Estuary"), committed.toXML());
                assertTrue(editorMvc.perform(u.as(editor(HttpMethod.GET, "/" + lcid + "/record/get/" + rid))).andReturn().getResponse()
                        .getContentAsString().contains("Estuary"));

                // republished through LAS, the viewer's index finds it by a word of its title
                LunaMediaCollectionExporter exporter = editor.getBean(LunaMediaCollectionExporter.class);
                // The exporter's seven settings are saved before publishing, so publishTo can put
                // them back in finally even if the Solr check fails.
                String[] settings = {exporter.getLoginURL(), exporter.getTemplateURL(), exporter.getMediaRecordURL(), exporter.getMediaRecordsURL(),
                        exporter.getMediaCollectionRecordsURL(), exporter.getAuthUsername(), exporter.getAuthPassword()};
                CollectionEditorTest.publishThroughLas(exporter);
                try {
                    // Indexing pushes the committed record to the viewer's Solr; the query must
                    // find exactly one document with estuary in its simple search field within
                    // this collection.
                    editorMvc.perform(u.as(editor(HttpMethod.POST, "/collection/index")).param("lcid", lcid));
                    assertEquals(1, new HttpSolrServer(setting("commonsHttpSolrServer.serverUrl.1")).query(new SolrQuery(
                            "simpleSearchField:estuary AND mediaCollectionId:\"" + lcid + "\"")).getResults().getNumFound());
                    // The published records are deleted and committed so the index is left without
                    // them.
                    exporter.deleteRecordsByCollection(lcid);
                    exporter.commit();
                } finally {
                    CollectionEditorTest.publishTo(exporter, settings);
                }

                // The copy redirects to the new record's editor page, and the regex keeps the
                // digits between /edit/ and ?, so /editor/e/edit/42?lunaCollectionId=… gives 42.
                String copy = editorMvc.perform(u.as(editor(HttpMethod.POST, "/" + lcid + "/record/copy/" + rid))).andReturn().getResponse()
                        .getRedirectedUrl().replaceAll(".*/edit/(\\d+)\\?.*", "$1");
                assertTrue(inscribe.getRecord(id, copy, u.user).toXML().contains("Estuary"));
                editorMvc.perform(u.as(editor(HttpMethod.POST, "/" + lcid + "/record/delete/" + copy)));
                // After the delete, getRecord must answer null for the copy.
                assertNull(inscribe.getRecord(id, copy, u.user));

                // The distributed record carries the collection's institution id, numeric
                // collection id and unique id; JAXB turns it into the XML posted as the body.
                PublisherMedia distributed = new PublisherMedia();
                distributed.setInstitutionId(id.getInstitutionId());
                distributed.setCollectionId(Long.parseLong(id.getCollectionId()));
                distributed.setUniqueCollectionId(id.getUniqueCollectionId());
                distributed.addField("title", "Delta");
                StringWriter xml = new StringWriter();
                JAXB.marshal(distributed, xml);
                // The response body is taken as the id of the new record.
                String made = editorMvc.perform(u.as(editor(HttpMethod.POST, "/record/distribution")).contentType(MediaType.APPLICATION_XML)
                        .content(xml.toString())).andReturn().getResponse().getContentAsString();
                assertTrue(inscribe.getRecord(id, made, u.user).toXML().contains("Delta"));
            } finally {
                removeCollection(lcid);
            }
        }
    }

    @Test
    void recordsWhoseIdsDifferByADotOrACommaKeepTheirOwnFolders() throws Exception {
        try (EditorUser u = EditorUser.signIn(editorMvc, context, "*")) {
            String lcid = newCollection(u, "Records " + System.nanoTime());
            try {
                RepositoryDAO repository = editor.getBean("inscribe", Editor.class).getRepository();
                LunaCollectionId id = new LunaCollectionId(lcid);
                // The two ids are saved one after the other. If they shared one folder, the second
                // save would overwrite the first, and the read below would give "7,1".
                for (String rid : new String[] {"7.1", "7,1"}) {
                    // Each record's text is its own id, so reading it back shows which save it
                    // came from.
                    repository.saveRecord(id, Template.entityType.Record, rid, DocumentHelper.parseText("<record>" + rid + "</record>"), u.user, true);
                }
                assertEquals("7.1", repository.getRecord(id, Template.entityType.Record, "7.1", null, u.user).getRootElement().getText());
            } finally {
                removeCollection(lcid);
            }
        }
    }

    @Test
    void commitWithoutCommitPermissionLandsOnTheMediaPage() throws Exception {
        // The user has edit:entity:* but not commit:entity, and no collection is made; the commit
        // must be answered with a redirect to the media page.
        try (EditorUser u = EditorUser.signIn(editorMvc, context, "edit:entity:*")) {
            assertEquals("/editor/e/media/get", editorMvc.perform(u.as(editor(HttpMethod.POST, "/LIBRARY~1~1/record/save/1"))
                    .param("value", COMMIT)).andReturn().getResponse().getRedirectedUrl());
        }
    }
}
