/*
 * Copies each user's uploaded media from the default collection into media records saved through
 * the injected Editor, but only when initialize runs with the migrate flag set. MediaService
 * supplies the uploads grouped by user. Each media item becomes a MediaVo owned by that user and
 * is saved with a message naming the user and the source media. Both setters must be called before
 * initialize; migrate defaults to false, so an unconfigured instance does nothing.
 */
package com.selmevia.orion.editor.domain.service;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.service.MediaService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.MediaVo;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MyUploadsMigrator {
   private static final Logger logger = Logger.getLogger(MyUploadsMigrator.class);

   private boolean migrate;
   private Editor inscribe;

   public MyUploadsMigrator() {
   }

   public void initialize() {
      if (migrate) {
         try {
            MediaService mediaService = new MediaService();
            // Map keys are user ids as decimal strings; each value is the list of that user's
            // uploads.
            Map<String, List<Media>> userMediaList = mediaService.getMyUploadsMedias(inscribe.getCollectionById(Collection.DEFAULT_LCID));
            if (userMediaList != null) {
               for (Map.Entry<String, List<Media>> userMedias : userMediaList.entrySet()) {
                  String userIdStr = userMedias.getKey();
                  // A non-numeric key throws NumberFormatException, which ends the whole run at
                  // the catch below.
                  int userId = Integer.parseInt(userIdStr);
                  // The acting user passed to the save carries only the id.
                  User user = new User();
                  user.setId(userId);
                  for (Media media : userMedias.getValue()) {
                     MediaVo copiedMedia = new MediaVo(media);
                     copiedMedia.setOwner(userId);
                     copiedMedia.setFileName(media.getFileName());
                     copiedMedia.setTitle(media.getTitle());
                     copiedMedia.setDescription(media.getDescription());
                     copiedMedia.setCopyright(media.getCopyright());
                     copiedMedia.setStatus("1");

                     // For user 7 and media 42 the message reads "Migrated user, 7 media 42".
                     inscribe.saveMedia(Collection.DEFAULT_LCID, copiedMedia, user, "Migrated user, " + userId + " media " + media.getMediaId(), true);
                  }
               }
            }
         }
         catch (Exception e) {
            // One failure stops all remaining users and media, but copies already saved stay
            // saved.
            logger.error("My uploads migration failed", e);
         }
      }
   }

   public void setMigrate(boolean migrate) {
      this.migrate = migrate;
   }

   public Editor getInscribe() {
      return inscribe;
   }

   public void setInscribe(Editor inscribe) {
      this.inscribe = inscribe;
   }
}
