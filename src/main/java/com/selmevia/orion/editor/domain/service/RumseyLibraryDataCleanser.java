/*
 * Merges duplicate authority (Independent) records in one collection. For each authority, it
 * searches for authorities whose _DIGEST field equals the value CollectionTools.encrypt computes
 * from its document. Among the matches it keeps the one referenced by the most records. Records
 * pointing at the other matches are rewritten to point at the kept one, and those others are
 * deleted. An authority with no digest hits is resaved instead. Work starts from initialize only
 * when the clean flag is set, and the index is committed after each write before the next search.
 */
package com.selmevia.orion.editor.domain.service;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.lucene.SolrRepositorySearcher;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

public class RumseyLibraryDataCleanser extends Editor {
   private static final Logger logger = Logger.getLogger(RumseyLibraryDataCleanser.class);

   private boolean clean = false;

   public RumseyLibraryDataCleanser() {}


   /**
    * An invalid collection id skips all work and only logs the finish message.
    */
   public void removeDuplicateAuthorities(LunaCollectionId lunaCollectionId) throws Exception {
      if (lunaCollectionId.isValidCollection()) {
         List<String> authorityIdList = getRepository().getIds(lunaCollectionId, Template.entityType.Independent);
         Schema schema = getSchema(lunaCollectionId);
         // All reads and writes in the pass act as a user carrying only the collection creator's
         // username.
         String owner = CollectionTools.getCreator(schema.getDocument());
         User user = new User();
         user.setUsername(owner);

         if (authorityIdList != null) {
            logger.error(">>>>>>>>>>>>>>>>>>> Starting clean up for " + authorityIdList.size() + " authorities");
            Iterator<String> authorityIdListItr = authorityIdList.iterator();
            List<String> authorityIdFields = new ArrayList<String>(1);
            authorityIdFields.add(SearchDAO.INTERNAL._ID.toString());

            List<String> recordIdFields = new ArrayList<String>(1);
            recordIdFields.add(SearchDAO.INTERNAL._RECORDID.toString());
            while (authorityIdListItr.hasNext()) {
               String authorityId = authorityIdListItr.next();
               Record authorityRecord = null;
               try {
                  authorityRecord = getRecord(lunaCollectionId, Template.entityType.Independent, null, authorityId, user, -1);
                  // Ids whose record comes back null are skipped.
                  if (authorityRecord == null) {
                     continue;
                  }

                  String dig = CollectionTools.encrypt(authorityRecord.getDocument());

                  SearchResponseDAO authorityResult = findRecords(lunaCollectionId, Template.entityType.Independent, null, SearchDAO.INTERNAL._DIGEST.toString() + ":\"" + dig + "\" ", authorityIdFields, null, null,  0, -1, user);

                  if (authorityResult != null && authorityResult.size() > 0) {
                     String firstCorrectMatchingAuthorityId = null;
                     int lastMaxRecordCount = 0;

                     int n = authorityResult.size();
                     for (int j = 0; j < n; j++) {
                        Map<String, Collection<Object>> thisAuthority = authorityResult.getResults(j);
                        ArrayList eid = (ArrayList)thisAuthority.get(SearchDAO.INTERNAL._ID.toString());
                        String entityId = CollectionTools.getAuthorityId(eid.get(0).toString());
                                                
                        // Only totalNumFound, the overall hit count, is used here, as the number
                        // of records referencing this authority.
                        SearchResponseDAO recordCountsWithThisAuthority = findRecords(schema.getLunaCollectionId(), null, null, SearchDAO.INTERNAL._RELATED_ENTITY.toString() + ":" + SolrRepositorySearcher.escapeCollectionSeparator(CollectionTools.constructAuthorityId(lunaCollectionId, entityId)), recordIdFields, null, null, 0, 1, user);

                        // Because the comparison is <=, ties go to the later match: counts 3, 5, 5
                        // keep the third. The first match is always taken, since counts start from
                        // 0.
                        if (lastMaxRecordCount <= recordCountsWithThisAuthority.totalNumFound()) {
                           firstCorrectMatchingAuthorityId = entityId;
                           lastMaxRecordCount = recordCountsWithThisAuthority.totalNumFound();
                        }
                        if (firstCorrectMatchingAuthorityId == null) {
                           firstCorrectMatchingAuthorityId = entityId;
                        }
                     }

                     int n1 = authorityResult.size();
                     for (int j = 0; j < n1; j++) {
                        Map<String, Collection<Object>> thisAuthority = authorityResult.getResults(j);
                        ArrayList eid = (ArrayList)thisAuthority.get(SearchDAO.INTERNAL._ID.toString());
                        String entityId = CollectionTools.getAuthorityId(eid.get(0).toString());

                        // Every match other than the kept one is treated as a duplicate. That can
                        // include the authority currently being processed.
                        if (!firstCorrectMatchingAuthorityId.equals(entityId)) {
                           SearchResponseDAO recordsWithThisAuthority = findRecords(schema.getLunaCollectionId(), null, null, SearchDAO.INTERNAL._RELATED_ENTITY.toString() + ":" + SolrRepositorySearcher.escapeCollectionSeparator(CollectionTools.constructAuthorityId(lunaCollectionId, entityId)), recordIdFields, null, null, 0, -1, user);
                           if (recordsWithThisAuthority != null && recordsWithThisAuthority.size() > 0) {
                              logger.info("cleaning up the duplicate " + authorityId + ". Fixing the ref in records");

                              // The set collapses repeated record ids, so each referencing record
                              // is rewritten and saved once.
                              Set<String> recordIds = new HashSet<String>();
                              for (int i = 0; i < recordsWithThisAuthority.size(); i++) {
                                 Map<String, Collection<Object>> eachResult = recordsWithThisAuthority.getResults(i);
                                 String eId = (String)((List)eachResult.get(SearchDAO.INTERNAL._RECORDID.toString())).get(0);
                                 recordIds.add(eId);
                              }

                              for (String recId : recordIds) {
                                 Record record = getRecord(schema.getLunaCollectionId(), recId, user);
                                 // Nested entity elements carrying the duplicate's id get their id
                                 // attribute replaced with the kept authority's id.
                                 List<Element> entities = (List<Element>)(List) record.getDocument().selectNodes("//entityList/entity/entity[@id='" + entityId + "']");
                                 if (entities != null) {
                                    for (Element thisEntity : entities) {
                                       logger.info("cleaning up the duplicate " + authorityId + ". Replacing the ref in record as " + firstCorrectMatchingAuthorityId);
                                       thisEntity.addAttribute("id", firstCorrectMatchingAuthorityId);
                                    }
                                 }
                                 // The record's mapped media are loaded and passed along with the
                                 // save; ids whose media lookup returns null are left out.
                                 List<String> mediaIds = record.getMappedMedias();
                                 List<MediaVo> linkedMedias = null;
                                 if (CollectionUtils.isNotEmpty(mediaIds)) {
                                    linkedMedias = new ArrayList<MediaVo>(mediaIds.size());
                                    for (String mediaId : mediaIds) {
                                       MediaVo mediaXml = getMediaXml(lunaCollectionId, mediaId, true);
                                       if (mediaXml != null) {
                                          linkedMedias.add(mediaXml);
                                       }
                                    }
                                 }

                                 saveRecordInternal(schema, Template.entityType.Record, record.getId(), record, new ArrayList<String>(), linkedMedias, user, "Authority cleanser", false, true);
                                 commitIndex();
                              }
                           }
                           logger.info("removing the authority id " + entityId);

                           // The duplicate is deleted even when no record referenced it.
                           deleteRecord(schema.getLunaCollectionId(), Template.entityType.Independent, entityId, user);
                           commitIndex();
                        }

                     }
                  }
                  else {
                     logger.info("resaving the authority id " + authorityId);
                     // With no digest hits, the authority is written back unchanged through
                     // saveRecordInternal.
                     saveRecordInternal(schema, Template.entityType.Independent, authorityId, authorityRecord, null, null, user, "Authority cleanup", false, true);
                     commitIndex();
                  }
               }
               catch (FileNotFoundException fne) {
                  // missing authority record; skip it
               }

            }
         }
      }
      logger.error(">>>>>>>>>>>>>>>>>>> Finished clean up for  authorities");
   }

   @Override
   public void initialize() {
      if (clean) {
         try {
            // Runs against one fixed collection id. Any exception is logged here, so initialize
            // never throws.
            removeDuplicateAuthorities(new LunaCollectionId("RUMSEY~8~1"));
         }
         catch (Exception e) {
            logger.error("Failed indexing collection ", e);
         }
      }
   }

   public boolean isClean() {
      return clean;
   }

   /**
    * Must be set to true before initialize for any cleanup to run.
    */
   public void setClean(boolean clean) {
      this.clean = clean;
   }
}
