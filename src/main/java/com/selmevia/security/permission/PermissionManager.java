/*
 * Supplies role and permission name strings, all derived from enum constant names so the strings
 * stay in step with the enums. Role getters and the viewer, publisher and studio flag getters
 * return a single enum name. The library editor, template, collection, authority and source
 * getters join an action from Permissions and a component from SecuredComponents with a colon,
 * such as edit:media. getRole maps free-text role input onto the canonical role spelling.
 */
package com.selmevia.security.permission;

import org.apache.commons.lang.StringUtils;

public class PermissionManager {

    /**
     * Joins action and component in every compound permission, e.g. create plus template gives
     * create:template.
     */
    public static final String separator = ":";
    
    /**
     * An enum constant's toString is its declared name, so case and spelling here are the returned
     * strings. maxviewableres_ keeps its trailing underscore and Secure its capital S, and
     * renaming a constant changes the string every getter returns.
     */
    public enum Permissions {create, delete, edit, read, view, commit, enable, maxviewableres_, maxexportres_, collectionannotation, 
    						 export, Secure, LUNA_ADMINISTRATOR, LUNA_LIBRARY, LUNA_UPLOADER, LUNA_COLLECTIONMANAGER, LUNA_TEMPLATEMANAGER};

    /**
     * Canonical role spellings that getRole normalizes input to.
     */
    public enum RoleKeys {Admin, Editor, Cataloger, General, SuperAdmin};
    
    /**
     * The right-hand part of compound permissions.
     */
    public enum SecuredComponents {entity, media, template, collection, authority, jp2k, source};
   
    public enum PermissionKeys {LV_CLA, LV_MVR, LV_MXR, LE_RED, LE_CRT, LE_EDT, LE_DEL,
    							LE_MME, LE_ENB, LE_CMT};

    
    /**
     * Each role getter returns its constant's name, e.g. getRoleSuperAdmin gives SuperAdmin.
     */
    public static String getRoleAdmin() {
    	return RoleKeys.Admin.toString();
    }
    public static String getRoleEditor() {
    	return RoleKeys.Editor.toString();
    }
    public static String getRoleCataloger() {
    	return RoleKeys.Cataloger.toString();
    }
    public static String getRoleGeneral() {
    	return RoleKeys.General.toString();
    }
    public static String getRoleSuperAdmin() {
    	return RoleKeys.SuperAdmin.toString();
    }
       /**
        * Compares case-insensitively and returns the canonical spelling, so editor or EDITOR both
        * give Editor and superadmin gives SuperAdmin. StringUtils.equalsIgnoreCase tolerates null,
        * so a null name matches nothing and falls through.
        */
       public static String getRole(String roleName) {
        
    	if (StringUtils.equalsIgnoreCase(roleName, RoleKeys.Admin.toString()))
    		return getRoleAdmin();
    	else if (StringUtils.equalsIgnoreCase(roleName, RoleKeys.Editor.toString()))
    		return getRoleEditor();
    	else if (StringUtils.equalsIgnoreCase(roleName, RoleKeys.Cataloger.toString()))
    		return getRoleCataloger();
    	else if (StringUtils.equalsIgnoreCase(roleName, RoleKeys.General.toString()))
    		return getRoleGeneral();
    	else if (StringUtils.equalsIgnoreCase(roleName, RoleKeys.SuperAdmin.toString()))
    		return getRoleSuperAdmin();

    	// Returns an empty string, not null, for unknown or null names, so callers must test for
    	// emptiness.
    	return "";

    }

    // viewer
    public static String getViewerCollectionLevelAnnotations() {
    	// Viewer permissions are bare names with no component part.
    	return Permissions.collectionannotation.toString();
    }
    public static String getViewerMaxViewableResolution() {
    	return Permissions.maxviewableres_.toString();
    }
    public static String getViewerMaxExportResolution() {
    	return Permissions.maxexportres_.toString();
    }
    
    // publisher
    public static String getPublisherAccessAllowed() {
    	// Returns Secure, capitalized exactly as declared.
    	return Permissions.Secure.toString();
    }
    
    // studio
    public static String getLunaAdministrator() {	
    	// Studio flags are single upper-case names such as LUNA_ADMINISTRATOR with no separator.
    	return Permissions.LUNA_ADMINISTRATOR.toString();
    }
    public static String getLunaLibrary() {	
    	return Permissions.LUNA_LIBRARY.toString();
    }
    public static String getLunaUploader() { 
    	return Permissions.LUNA_UPLOADER.toString();
    }
    public static String getLunaCollectionManager() { 
    	return Permissions.LUNA_COLLECTIONMANAGER.toString();
    }
    public static String getLunaTemplateManager() { 
    	return Permissions.LUNA_TEMPLATEMANAGER.toString();
    }
    
    // library editor 
    public static String getLibraryEditorMediaView() {
    	// Media reading uses the view action, giving view:media, while entities and authorities
    	// use read.
    	return Permissions.view.toString() + separator + SecuredComponents.media.toString();
    }
    public static String getLibraryEditorMediaCreate() {
    	return Permissions.create.toString() + separator + SecuredComponents.media.toString();
    }
    public static String getLibraryEditorMediaEdit() {
    	return Permissions.edit.toString() + separator + SecuredComponents.media.toString();
    }
    public static String getLibraryEditorMediaDelete() {
    	return Permissions.delete.toString() + separator + SecuredComponents.media.toString();
    }
    public static String getLibraryEditorEntityRead() {
    	return Permissions.read.toString() + separator + SecuredComponents.entity.toString();
    }
    public static String getLibraryEditorEntityCreate() {
    	return Permissions.create.toString() + separator + SecuredComponents.entity.toString();
    }
    public static String getLibraryEditorEntityEdit() {
    	return Permissions.edit.toString() + separator + SecuredComponents.entity.toString();
    }
    public static String getLibraryEditorEntityDelete() {
    	return Permissions.delete.toString() + separator + SecuredComponents.entity.toString();
    }
    /**
     * enable and commit exist only for media and entity, e.g. enable:media and commit:entity.
     */
    public static String getLibraryEditorMediaEnable() {
    	return Permissions.enable.toString() + separator + SecuredComponents.media.toString();
    }
    public static String getLibraryEditorEntityEnable() {
    	return Permissions.enable.toString() + separator + SecuredComponents.entity.toString();
    }
    /**
     * export pairs with entity here and with jp2k and source below, e.g. export:entity.
     */
    public static String getLibraryEditorEntityExport() {
    	return Permissions.export.toString() + separator + SecuredComponents.entity.toString();
    }
    public static String getLibraryEditorMediaCommit() {
    	return Permissions.commit.toString() + separator + SecuredComponents.media.toString();
    }
    public static String getLibraryEditorEntityCommit() {
    	return Permissions.commit.toString() + separator + SecuredComponents.entity.toString();
    }
    
    public static String getStudioTemplateCreate() {
    	// Studio template and collection permissions use the same action:component form, e.g.
    	// delete:collection.
    	return Permissions.create.toString() + separator + SecuredComponents.template.toString();
    }
    public static String getStudioTemplateEdit() {
    	return Permissions.edit.toString() + separator + SecuredComponents.template.toString();
    }
    public static String getStudioTemplateDelete() {
    	return Permissions.delete.toString() + separator + SecuredComponents.template.toString();
    }
    public static String getStudioCollectionCreate() {
    	return Permissions.create.toString() + separator + SecuredComponents.collection.toString();
    }
    public static String getStudioCollectionEdit() {
    	return Permissions.edit.toString() + separator + SecuredComponents.collection.toString();
    }
    public static String getStudioCollectionDelete() {
    	return Permissions.delete.toString() + separator + SecuredComponents.collection.toString();
    }

    /**
     * Authority permissions cover read, create, edit and delete, e.g. read:authority.
     */
    public static String getLibraryEditorAuthorityRead() {
        return Permissions.read.toString() + separator + SecuredComponents.authority.toString();
    }

    public static String getLibraryEditorAuthorityCreate() {
        return Permissions.create.toString() + separator + SecuredComponents.authority.toString();
    }

    public static String getLibraryEditorAuthorityEdit() {
        return Permissions.edit.toString() + separator + SecuredComponents.authority.toString();
    }
    public static String getLibraryEditorAuthorityDelete() {
        return Permissions.delete.toString() + separator + SecuredComponents.authority.toString();
    }

    public static String getLibraryEditorJp2kExport() {
        // Gives export:jp2k, and the source variant below gives export:source.
        return Permissions.export.toString() + separator + SecuredComponents.jp2k.toString();
    }
    public static String getLibraryEditorSourceExport() {
        return Permissions.export.toString() + separator + SecuredComponents.source.toString();
    }

    /**
     * The getLibrarySource getters drop Editor from their names but build the same form, e.g.
     * edit:source from getLibrarySourceEdit.
     */
    public static String getLibrarySourceRead() {
        return Permissions.read.toString() + separator + SecuredComponents.source.toString();
    }
    public static String getLibrarySourceCreate() {
        return Permissions.create.toString() + separator + SecuredComponents.source.toString();
    }
    public static String getLibrarySourceEdit() {
        return Permissions.edit.toString() + separator + SecuredComponents.source.toString();
    }
    public static String getLibrarySourceDelete() {
        return Permissions.delete.toString() + separator + SecuredComponents.source.toString();
    }

}
