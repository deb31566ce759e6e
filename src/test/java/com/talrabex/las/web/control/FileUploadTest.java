/*
 * Uploads a file to the index over a hand-built multipart POST and checks what lands on disk. A
 * good upload replaces the file in the live index folder, keeps the previous copy under index.old,
 * and calls the maintenance command twice; this is counted through LocalServer's hits. A user who
 * may not upload gets 401. A file name that climbs out of the folder gets 500 and writes nothing
 * outside it. A second test checks that a direct finalize call leaves the index alone and that
 * each upload swaps on its own.
 */
package com.talrabex.las.web.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.talrabex.las.LasContext;
import com.talrabex.las.LocalServer;
import com.talrabex.las.service.LASIndexFileUploadService;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** A new index is uploaded and swapped in around two maintenance commands. */
class FileUploadTest extends LasContext {

    /**
     * The part name and file name are both set to name. Lines end in CRLF and the body ends with
     * the closing "--XyZ--" boundary, as multipart parsing requires.
     */
    private MockHttpServletRequestBuilder upload(String sessionId, String name, String content) {
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + name
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + content + "\r\n--XyZ--\r\n";
        return form("file-upload.htm").param("sessionId", sessionId).contentType("multipart/form-data; boundary=XyZ")
                .content(body);
    }

    @Test
    void uploadedIndexReplacesTheLiveOneWhichIsKeptAsOld() throws Exception {
        File index = new File(DIR, "index");
        index.mkdirs();
        Files.writeString(new File(index, "segments").toPath(), "old");
        // Hits are counted for the whole JVM, so the test compares against this starting count
        // rather than against zero.
        int commands = LocalServer.hits("/maintenance");

        mvc.perform(upload(signIn("alice", "secret"), "segments", "new"))
                .andExpect(forwardedUrl("/WEB-INF/jsp/file-upload-complete.jsp"));
        assertEquals("new", Files.readString(new File(index, "segments").toPath()));
        assertEquals("old", Files.readString(new File(DIR, "index.old/segments").toPath()));
        assertEquals(commands + 2, LocalServer.hits("/maintenance"));

        // The second user signs in successfully but is refused the upload with 401.
        mvc.perform(upload(signIn("bob", "bobpw"), "segments", "bob's")).andExpect(status().isUnauthorized());
        // The file name "../escape" is refused with 500, and no file appears beside the index
        // folder.
        mvc.perform(upload(signIn("alice", "secret"), "../escape", "x")).andExpect(status().isInternalServerError());
        assertFalse(new File(DIR, "escape").exists());
    }

    /** The service is one bean: finalize, called again by the garbage collector, keeps the index; each upload is swapped in. */
    @Test
    void swapRunsOnceForEachUpload() throws Exception {
        // DIR is shared by every test, so each test writes its own "old" index file instead of
        // relying on order.
        File index = new File(DIR, "index");
        index.mkdirs();
        Files.writeString(new File(index, "segments").toPath(), "old");
        mvc.perform(upload(signIn("alice", "secret"), "segments", "new"))
                .andExpect(forwardedUrl("/WEB-INF/jsp/file-upload-complete.jsp"));
        // finalize is called directly to stand in for the garbage collector's call, and the live
        // index must still hold the upload afterwards.
        bean(LASIndexFileUploadService.class).finalize();
        assertEquals("new", Files.readString(new File(index, "segments").toPath()));

        mvc.perform(upload(signIn("alice", "secret"), "segments", "newer"))
                .andExpect(forwardedUrl("/WEB-INF/jsp/file-upload-complete.jsp"));
        assertEquals("newer", Files.readString(new File(index, "segments").toPath()));
        // After the second upload, index.old holds the first upload, not the file from before it.
        assertEquals("new", Files.readString(new File(DIR, "index.old/segments").toPath()));
    }
}
