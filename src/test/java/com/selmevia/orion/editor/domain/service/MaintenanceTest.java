/*
 * Checks that the editor context defines the four maintenance beans and creates the external media
 * DAO before the uploads migrator. It then runs the book Sps fixer by hand on a collection created
 * through the distribution endpoint. The fixer is switched on only around its initialize call and
 * switched back off in finally, so the shared bean's flag is restored for later tests. The
 * collection is removed in finally after the Sps lookup.
 */
package com.selmevia.orion.editor.domain.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevia.inscribe.domain.Sps;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.orion.editor.EditorContext;
import com.selmevia.orion.editor.EditorUser;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * The start-up maintenance beans come with the editor's context; switched on, the book Sps
 * fixer gives a collection that serves JPEG images the book URL beside them.
 */
class MaintenanceTest extends EditorContext {

    @Test
    void bookSpsFixerAddsTheBookUrl() throws Exception {
        // getBean on each name fails the test if any of the four beans is undefined or cannot be
        // created.
        for (String bean : new String[] {"myUploadsMigrator", "bookSpsFixer", "rumseyLibraryDataCleanser", "batchElementsRebuilder"}) {
            editor.getBean(bean);
        }
        // the my uploads migrator starts once the DAO it reads them through knows its table
        List<String> started = Arrays.asList(editor.getBeanFactory().getSingletonNames());
        // Singleton names come back in registration order, so comparing indexes checks that the
        // DAO was created first; the DAO's index must also be at least 0, and a missing migrator
        // gives -1, which fails the comparison.
        assertTrue(started.indexOf("externalMediaDao") >= 0 && started.indexOf("externalMediaDao") < started.indexOf("myUploadsMigrator"));
        try (EditorUser u = EditorUser.signIn(editorMvc, context, RIGHTS)) {
            // For a nanoTime of 123456789 the remainder is 456789 and unique is 2456789, used as
            // both ids in Maintained~2456789~2456789; a negative nanoTime gives a negative
            // remainder, so values range from 1000001 to 2999999.
            int unique = 2_000_000 + (int) (System.nanoTime() % 1_000_000);
            String lcid = "Maintained~" + unique + "~" + unique;
            // The basic template is posted as JSON with a single JPEG Sps entry at resolution 0
            // and media type 1, whose URL ends in mediafile=x.
            editorMvc.perform(u.as(editor(HttpMethod.POST, "/collection/distribution")).param("template", "basic")
                    .contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
                    .content("{\"collectionName\":\"Maintained " + unique + "\",\"institutionId\":\"Maintained\",\"collectionId\":\"" + unique
                            + "\",\"uniqueCollectionId\":" + unique + ",\"mediaFields\":[],\"extendedCollectionProperties\":{\"spsList\":"
                            + "[{\"resolutionSize\":0,\"mediaType\":1,\"format\":\"JPEG\",\"url\":\"http://img.example/get?mediafile=x\"}]}}"));
            try {
                BookSpsFixer fixer = editor.getBean(BookSpsFixer.class);
                fixer.setFixBookSps(true);
                try {
                    fixer.initialize();
                } finally {
                    fixer.setFixBookSps(false);
                }
                // Looks up the entry the fixer is expected to have added; the assertion expects
                // the same URL with the mediafile value replaced by BOOK.
                Sps book = CollectionService.getCollectionByLunaCollectionId(lcid).getSps(2, "BOOK", 7, 3);
                assertEquals("http://img.example/get?mediafile=BOOK", book.getUrl());
            } finally {
                removeCollection(lcid);
            }
        }
    }
}
