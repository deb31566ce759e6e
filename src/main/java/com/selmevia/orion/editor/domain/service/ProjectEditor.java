/*
 * Manages projects, which are named sets of record/media keys stored as Project records in a
 * collection, on top of the Editor base. It covers lookup, listing, adding and removing media, and
 * deletion. getProject is the shared gate: it loads a project by id, or finds the caller's own
 * project by title, and returns null unless the user has access. deleteProject and updateProject
 * both go through it before writing. Membership keys take the form "recordId-mediaId", and
 * getProjects searches the related-entity field for that same form.
 */
package com.selmevia.orion.editor.domain.service;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.Project;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.lucene.SolrRepositorySearcher;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ProjectEditor extends Editor {
   private static final Logger logger = Logger.getLogger(ProjectEditor.class);

   public ProjectEditor() {
      super();
   }

   @Override
   public void initialize() throws Exception {

   }

   /**
    * Delete the project for the user provided.
    */
   public void deleteProject(int projectId, Schema schema, User user) throws Exception {
      // getProject returns null both for a missing project and for one the user cannot access, so
      // both cases end in "Invalid Project"; only users with access reach the owner check.
      Project project = getProject(schema.getLunaCollectionId(), projectId, null, user);
      if (project != null) {
         if (project.isOwner(user)) {
            // Only the owner may delete; a shared user with access still gets the exception.
            deleteRecord(schema.getLunaCollectionId(), Template.entityType.Project, String.valueOf(projectId), user);
         }
         else {
            throw new Exception("User does not have access privelages to delete this label");
         }
      }
      else {
         throw new Exception("Invalid Project");
      }
   }

   /**
    * Returns the titles of projects in the schema's collection that contain the given record/media
    * key, or null rather than an empty list when nothing matches.
    */
   public List<String> getProjects(Schema schema, String recordId, String mediaId, boolean getSystemLabelsToo, User user) throws Exception {
      List<String> projectNames = null;
      // Key built the same way as in updateProject: record "12" with media "34" gives "12-34";
      // record only gives "12-"; media only gives "-34".
      String relatedRecordId = "";
      if (StringUtils.isNotEmpty(recordId)) {
         relatedRecordId = relatedRecordId + recordId + "-";
      }
      if (StringUtils.isNotEmpty(mediaId)) {
         relatedRecordId = (StringUtils.isNotEmpty(recordId) ? relatedRecordId : "-") + mediaId;
      }
      // The key is quoted so it is matched as a single phrase, hyphen included.
      String query = SearchDAO.INTERNAL._RELATED_ENTITY.toString() + ":\"" + relatedRecordId + "\"";

      List<String> fields = new ArrayList<String>(1);
      fields.add(Project.INDEX_FIELD.TITLE.toString());

      // The collection filter confines hits to the schema's collection.
      String filterQuery = SearchDAO.INTERNAL._COLLECTION.toString() + ":" + SolrRepositorySearcher.cleanCollectionId(schema.getLunaCollectionId().toString());

      SearchResponseDAO projectResults = findRecords(schema.getLunaCollectionId(), Template.entityType.Project, null, query, filterQuery, fields, null, null, 0, -1, user);

      if (projectResults != null && projectResults.size() > 0) {
         projectNames = new ArrayList<String>();
         int n = projectResults.size();
         for (int i = 0; i < n; i++) {
            Map projectResult = projectResults.getResults(i);
            if (projectResult != null) {
               // The title is read under its internal field name for the project template, and its
               // first value is used.
               String project = (String)((ArrayList)projectResult.get(searcher.getInternalFieldName(Project.INDEX_FIELD.TITLE.toString(), schema.getTemplate(), Template.entityType.Project))).get(0);
               // This reduces to: always keep non-system labels, and keep system labels only when
               // getSystemLabelsToo is true.
               if ((getSystemLabelsToo && Project.isSystemLabel(project)) || !Project.isSystemLabel(project)) {
                  projectNames.add(project);
               }
            }
         }
      }

      return projectNames;
   }

   /**
    * Groups the active media ids by collection. For each collection it loads or creates the
    * project, checks permission, adds or removes the media keys and saves it. A null or empty
    * activeMediaIds returns without saving anything.
    */
   public void updateProject(Schema schema, User user, List<String> activeMediaIds, int projectId, String projectName, boolean isAdd) throws Exception {
      Map<LunaCollectionId, List<String>> collectionMediaMap = new HashMap<LunaCollectionId, List<String>>();

      StringBuffer collectionFilter = new StringBuffer(SearchDAO.INTERNAL._COLLECTION.toString() + " :(");
      if (activeMediaIds == null) {
         collectionFilter.append(SolrRepositorySearcher.cleanCollectionId(schema.getLunaCollectionId().toString()));
         collectionFilter.append(")");
      }
      else if (CollectionUtils.isNotEmpty(activeMediaIds)) {

         for (String id : activeMediaIds) {
            // With three ids, two in collection A and one in B, the map becomes A to [id1, id2]
            // and B to [id3], giving one project save per collection.
            LunaCollectionId lunaCollectionId = InscribeMedia.getCollectionId(id);
            if (collectionMediaMap.containsKey(lunaCollectionId)) {
               collectionMediaMap.get(lunaCollectionId).add(id);
            }
            else {
               List<String> mediaIdList = new ArrayList<String>();
               mediaIdList.add(id);
               collectionMediaMap.put(lunaCollectionId, mediaIdList);
               collectionFilter.append(SolrRepositorySearcher.cleanCollectionId(schema.getLunaCollectionId().toString()));
               collectionFilter.append(" ");
            }
            collectionFilter.append(")");
         }
      }

      if (collectionMediaMap != null && !collectionMediaMap.isEmpty()) {
         // The loop runs over a copy of the keys because the map entry is removed inside it;
         // removing while iterating the live key set would throw ConcurrentModificationException.
         Set<LunaCollectionId> collIdSet = new HashSet<LunaCollectionId>(collectionMediaMap.keySet());
         for (LunaCollectionId lunaCollectionId : collIdSet) {
            boolean isExistingProject = true;
            Project project = null;
            // When projectId is above zero, getProject looks the project up by id and ignores
            // projectName. When it is zero or below, no lookup happens and a new project named
            // projectName is created below.
            if (projectId > 0) {
               project = getProject(lunaCollectionId, projectId, projectName, user);
            }
            boolean hasPermission = false;

            if (project == null) {
               if (projectId > 0) {
                  // A given id that is missing or not accessible aborts the call; projects for
                  // collections handled earlier in the loop are already saved.
                  throw new Exception("Invalid Project");
               }
               isExistingProject = false;
               project = new Project(projectName, null);

               // Each collection without an existing project gets its own generated id, which must
               // parse as an int.
               String newProjectId = generateId(lunaCollectionId, Template.entityType.Project);
               project.setId(Integer.parseInt(newProjectId));
               project.setOwner(user);
            }
            else if ((project.getOwner().getId()) != user.getId()) {
               if (project.getSharedUsers() != null) {
                  for (String eachSharedUser: project.getSharedUsers().keySet()) {
                     if (eachSharedUser.equals(String.valueOf(user.getId()))) {
                        hasPermission = true;
                        break;
                     }
                  }
               }
               if (!hasPermission) {
                  throw new Exception("User has no permission to access this Project");
               }
            }

            List<String> thisCollectionMediaIds = collectionMediaMap.get(lunaCollectionId);

            // proceed only if there are media associated with the collection
            if (thisCollectionMediaIds != null) {
               for (String id : thisCollectionMediaIds) {
                  String mediaId = InscribeMedia.getMediaId(id, true);
                  String recordId = InscribeMedia.getRecordId(id, true);
                  // Stored keys use the same form that getProjects searches: record "12" and media
                  // "34" give "12-34", and a null media gives "12-".
                  id = (recordId == null ? "" : recordId) + "-" + (mediaId == null ? "" : mediaId);
                  if (isAdd) { // add image to project
                     project.addMediaId(id);
                  }
                  else { // remove image from the project
                     // Removal touches only an existing project, yet a project newly created
                     // during a removal call is still saved below with no media.
                     if (isExistingProject) {
                        project.removeMediaId(id);
                     }
                  }
               }
               collectionMediaMap.remove(lunaCollectionId);
               // The whole project is serialised to XML and saved under its id.
               getRepository().saveRecord(lunaCollectionId, Template.entityType.Project, String.valueOf(project.getId()), project.toXml(), user, true, false);
            }
         }
      }

   }

   /**
    * Saves a caller-built project as it is; no owner or access check happens here.
    */
   public void updateProject(Project project, LunaCollectionId lunaCollectionId, User user) throws Exception {
      getRepository().saveRecord(lunaCollectionId, Template.entityType.Project, String.valueOf(project.getId()), project.toXml(), user, true, false);
   }

   /**
    * Lists projects that the user created or that are shared with them, built only from the id,
    * title and related-entity fields in the index. Returns null if either argument is null, if
    * nothing is found, or if the search fails; failures are logged.
    */
   public List<Project> getProjectList(LunaCollectionId lunaCollectionId, User user) {
      if (lunaCollectionId != null && user != null) {
         String query = null;
         if (user != null) {
            // For user 15 the query is (_MEDIA_CREATED_BY:15 OR SHARED_USER:15), using each
            // field's string form.
            query = "  (" + SearchDAO.INTERNAL._MEDIA_CREATED_BY + ":" + user.getId() + " OR " + Project.INDEX_FIELD.SHARED_USER + ":" + user.getId() + ")";
         }
         List<String> projectSearchFields = new ArrayList<String>();
         projectSearchFields.add(SearchDAO.INTERNAL._ID.toString());
         projectSearchFields.add(Project.INDEX_FIELD.TITLE.toString());
         projectSearchFields.add(SearchDAO.INTERNAL._RELATED_ENTITY.toString());

         List<Project> projectList = null;
         try {
            SearchResponseDAO searchresult = findRecords(lunaCollectionId, Template.entityType.Project, null, query, projectSearchFields, null, null, user);

            if (searchresult != null && searchresult.size() > 0) {
               projectList = new ArrayList<Project>();
               int n = searchresult.size();
               for (int i = 0; i < n; i++) {
                  Map<String, Collection<Object>> fieldMap = searchresult.getResults(i);
                  if ((fieldMap != null) && !fieldMap.isEmpty()) {
                     Project project = new Project();

                     project.setId(Integer.parseInt(((List)fieldMap.get(SearchDAO.INTERNAL._ID.toString())).get(0).toString()));

                     project.setTitle(((List)fieldMap.get(Project.INDEX_FIELD.TITLE.toString())).get(0).toString());

                     // The related-entity values become the project's media keys as-is.
                     project.setMediaIds((List)fieldMap.get(SearchDAO.INTERNAL._RELATED_ENTITY.toString()));

                     projectList.add(project);
                  }
               }
            }
         }
         catch (Exception e) {
            logger.error("Error while getting project list", e);
         }
         return projectList;
      }

      return null;
   }

   public List<String> getProjectMediaList(LunaCollectionId lunaCollectionId, User user, boolean isAccessible) throws Exception {
      return null;
   }

   /**
    * An id above zero takes precedence over the name. A name lookup matches only projects created
    * by this user and uses the first hit. With no id and an empty name, the result is null.
    */
   public Project getProject(LunaCollectionId lunaCollectionId, int projectId, String projectName, User user) throws Exception {
      Project project = null;
      if (projectId > 0) {
         project = new Project(projectId, repository.getRecord(lunaCollectionId, Template.entityType.Project, null, String.valueOf(projectId), user));
      }
      else if (StringUtils.isNotEmpty(projectName)) {

         List<String> projectSearchFields = new ArrayList<String>();
         projectSearchFields.add(SearchDAO.INTERNAL._ID.toString());

         // Backslashes are escaped before quotes so the backslashes added for quotes are not
         // doubled; a title of My "A" becomes TITLE:"My \"A\"".
         String query = Project.INDEX_FIELD.TITLE.toString() + ":\"" + projectName.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
         query += (" AND " + SearchDAO.INTERNAL._MEDIA_CREATED_BY.toString() + ":" + user.getId());

         SearchResponseDAO projectResult = findRecords(lunaCollectionId, Template.entityType.Project, null, query, projectSearchFields, null, null, user);
         if (projectResult != null && projectResult.size() > 0) {
            Map<String, java.util.Collection<Object>> fieldMap = projectResult.getResults(0);
            if ((fieldMap != null) && !fieldMap.isEmpty()) {
               projectId = Integer.parseInt(((List)fieldMap.get(SearchDAO.INTERNAL._ID.toString())).get(0).toString());

               project = new Project(projectId, repository.getRecord(lunaCollectionId, Template.entityType.Project, null, String.valueOf(projectId), user));
            }
         }
      }

      // The access check is the final gate, so a project that loaded but is not accessible still
      // comes back as null.
      if (project != null && project.hasAccess(user)) {
         return project;
      }

      return null;

   }
}
