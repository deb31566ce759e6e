/*
 * Drops a two-row CSV and a 4 by 3 PNG into the collection's subfolder of the editor's watch
 * directory. It fires the Quartz job named watchJob at once instead of waiting for its schedule,
 * then polls until both files are gone. It then checks that the repository holds two records and a
 * media whose file name is the PNG's. The folder is deleted and the collection removed in finally.
 */
package com.selmevia.orion.editor.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.orion.editor.EditorContext;
import com.selmevia.orion.editor.EditorUser;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;

/**
 * A data file and an image dropped in a collection's watch folder are imported by the scheduled watch job (records,
 * a media) and removed.
 */
class WatchJobTest extends EditorContext {

    @Test
    void watchFolderFileIsImported() throws Exception {
        try (EditorUser u = EditorUser.signIn(editorMvc, context, RIGHTS)) {
            String lcid = newCollection(u, "Watched " + System.nanoTime());
            try {
                Editor inscribe = editor.getBean("inscribe", Editor.class);
                File dropped = new File(inscribe.getWatchDir(), lcid + "/works.csv");
                // mkdirs creates the watch root and the collection folder if they are absent, so
                // the write below does not fail.
                dropped.getParentFile().mkdirs();
                Files.write(dropped.toPath(), "Title\nRiver\nLake\n".getBytes(StandardCharsets.UTF_8));
                File image = new File(dropped.getParentFile(), "photo.png");
                // ImageIO writes a valid, decodable 4 by 3 RGB PNG rather than arbitrary bytes.
                ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", image);

                editor.getBean(Scheduler.class).triggerJob(new JobKey("watchJob"));
                // Both files vanishing is taken as the sign that the job has consumed them; the
                // loop waits at most about ten seconds.
                for (int i = 0; i < 100 && (dropped.exists() || image.exists()); i++) {
                    Thread.sleep(100);
                }
                assertFalse(dropped.exists() || image.exists());
                // The header plus the River and Lake rows give two records.
                assertEquals(2, inscribe.getRepository().getIds(new LunaCollectionId(lcid), Template.entityType.Record).size());
                List<String> media = inscribe.getRepository().getIds(new LunaCollectionId(lcid), Template.entityType.Media);
                // media.get(0) needs the image to have produced at least one media id, and that
                // media's file name must match the dropped file.
                assertEquals("photo.png", inscribe.getMediaXml(new LunaCollectionId(lcid), media.get(0), false).getFileName());
            } finally {
                // File.delete removes only an empty directory, so this succeeds only once the job
                // has taken both files out.
                new File(editor.getBean("inscribe", Editor.class).getWatchDir(), lcid).delete();
                removeCollection(lcid);
            }
        }
    }
}
