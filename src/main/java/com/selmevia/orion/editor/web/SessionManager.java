/*
 * Keeps the editor's per-user state as session attributes behind static typed getters and setters.
 * All of them go through one private get and set keyed by the enum constant's name. Reads never
 * create a session and give null, an empty list or false when nothing is stored, while writes
 * create one. Sort and display field lists live in one map per kind, keyed by collection id and,
 * for authorities, entity name; those maps are created on first use and then changed in place.
 */
package com.selmevia.orion.editor.web;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.Authenticable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.oauth.OAuthAccessor;

/**
 * The editor's session state: who is signed in, the collections in context, the current
 * collection, the user's view preferences (page size, resolution, sort and display fields per
 * collection and authority), the browser warning flag and the OAuth state of an API call.
 */
public class SessionManager
{
    /**
     * Each constant's name is the session attribute key.
     */
    public enum SessionAttributeNames
    {
        AUTHENTICATED_ENTITY,
        LUNA_VIEWER_AUTHENTICATED_ENTITY,
        LIBRARY_COLLECTIONS_IN_CONTEXT,
        LIBRARY_COLLECTION_OBJECTS_IN_CONTEXT,
        CURRENT_COLLECTION,
        PAGE_SIZE,
        RESOLUTION_SIZE,
        USER_SORT_FIELDS,
        USER_THUMBNAIL_FIELDS,
        AUTHORITY_SORT_FIELDS,
        AUTHORITY_DISPLAY_FIELDS,
        BROWSER_COMPATIBILITY_WARNED,
        OAUTH_ACCESSOR,
        OAUTH_ERROR
    }

    /**
     * getSession(false) keeps reads from creating a session; the result is null when there is no
     * session or no value. Callers cast it, so a value of another type under the same key throws
     * ClassCastException.
     */
    private static Object get(HttpServletRequest request, SessionAttributeNames name)
    {
        HttpSession session = request.getSession(false);
        return session == null ? null : session.getAttribute(name.toString());
    }

    private static void set(HttpServletRequest request, SessionAttributeNames name, Object value)
    {
        // getSession() creates a session when none exists, so every setter may start one.
        request.getSession().setAttribute(name.toString(), value);
    }

    public static Authenticable getAuthenticatedEntity(HttpServletRequest request)
    {
        return (Authenticable) get(request, SessionAttributeNames.AUTHENTICATED_ENTITY);
    }

    public static void setAuthenticatedEntity(HttpServletRequest request, Authenticable entity)
    {
        set(request, SessionAttributeNames.AUTHENTICATED_ENTITY, entity);
    }

    /**
     * Kept under a key separate from the editor's own signed-in entity, so both can be set in one
     * session.
     */
    public static Authenticable getLunaViewerAuthenticatedEntity(HttpServletRequest request)
    {
        return (Authenticable) get(request, SessionAttributeNames.LUNA_VIEWER_AUTHENTICATED_ENTITY);
    }

    public static void setLunaViewerAuthenticatedEntity(HttpServletRequest request, Authenticable entity)
    {
        set(request, SessionAttributeNames.LUNA_VIEWER_AUTHENTICATED_ENTITY, entity);
    }

    public static String getCurrentCollection(HttpServletRequest request)
    {
        // The current collection is stored as its id string, not as a LunaCollectionId.
        return (String) get(request, SessionAttributeNames.CURRENT_COLLECTION);
    }

    public static void setCurrentCollection(HttpServletRequest request, String lunaCollectionId)
    {
        set(request, SessionAttributeNames.CURRENT_COLLECTION, lunaCollectionId);
    }

    /**
     * Ids (as strings) of the collections the user may work with; never null.
     */
    @SuppressWarnings("unchecked")
    public static List<String> getCollectionIdsInContext(HttpServletRequest request)
    {
        List<String> ids = (List<String>) get(request, SessionAttributeNames.LIBRARY_COLLECTIONS_IN_CONTEXT);
        // The empty list returned when nothing is stored is not saved, so adding to it changes
        // nothing in the session.
        return ids == null ? new ArrayList<String>() : ids;
    }

    public static void setCollectionIdsInContext(HttpServletRequest request, List<String> collectionIds)
    {
        set(request, SessionAttributeNames.LIBRARY_COLLECTIONS_IN_CONTEXT, collectionIds);
    }

    public static List<LunaCollectionId> getLunaCollectionIdsInContext(HttpServletRequest request)
    {
        List<LunaCollectionId> ids = new ArrayList<LunaCollectionId>();
        // Wraps each stored id string in a new LunaCollectionId; empty when none are stored.
        for (String id : getCollectionIdsInContext(request))
        {
            ids.add(new LunaCollectionId(id));
        }
        return ids;
    }

    @SuppressWarnings("unchecked")
    public static List<Collection> getCollectionsInContext(HttpServletRequest request)
    {
        // Null when never set, unlike the id list.
        return (List<Collection>) get(request, SessionAttributeNames.LIBRARY_COLLECTION_OBJECTS_IN_CONTEXT);
    }

    /**
     * Keeps the collections and, for the checks that read ids only, their ids.
     */
    public static void setCollectionsInContext(HttpServletRequest request, List<Collection> collections)
    {
        set(request, SessionAttributeNames.LIBRARY_COLLECTION_OBJECTS_IN_CONTEXT, collections);
        // Rebuilt from getCollectionIdString on each call so both attributes describe the same
        // collections. A null list stores null objects but an empty id list.
        List<String> ids = new ArrayList<String>();
        if (collections != null)
        {
            for (Collection c : collections)
            {
                ids.add(c.getCollectionIdString());
            }
        }
        setCollectionIdsInContext(request, ids);
    }

    public static Integer getPageSize(HttpServletRequest request)
    {
        // Null when never set, even though the setter takes an int.
        return (Integer) get(request, SessionAttributeNames.PAGE_SIZE);
    }

    public static void setPageSize(HttpServletRequest request, int pageSize)
    {
        set(request, SessionAttributeNames.PAGE_SIZE, Integer.valueOf(pageSize));
    }

    public static Integer getResolutionSize(HttpServletRequest request)
    {
        return (Integer) get(request, SessionAttributeNames.RESOLUTION_SIZE);
    }

    public static void setResolutionSize(HttpServletRequest request, int resolutionSize)
    {
        set(request, SessionAttributeNames.RESOLUTION_SIZE, Integer.valueOf(resolutionSize));
    }

    /**
     * Creates and stores an empty map the first time any getter or setter of that kind runs, so a
     * getter can start a session through set. Later puts change the stored map in place without
     * calling set again.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, List<String>> fieldMap(HttpServletRequest request, SessionAttributeNames name)
    {
        Map<String, List<String>> map = (Map<String, List<String>>) get(request, name);
        if (map == null)
        {
            map = new HashMap<String, List<String>>();
            set(request, name, map);
        }
        return map;
    }

    private static String key(LunaCollectionId collectionId)
    {
        // A null collection id maps to the empty string, so all such entries share one slot.
        return collectionId == null ? "" : collectionId.toString();
    }

    private static String key(LunaCollectionId collectionId, String entityName)
    {
        // Collection key and entity name joined by |. If the id's toString is 7 and the entity is
        // Person, the key is 7|Person; both null give |.
        return key(collectionId) + "|" + (entityName == null ? "" : entityName);
    }

    public static List<String> getUserSortFields(HttpServletRequest request, LunaCollectionId collectionId)
    {
        // Null when no list was stored for that collection.
        return fieldMap(request, SessionAttributeNames.USER_SORT_FIELDS).get(key(collectionId));
    }

    public static void setUserSortFields(HttpServletRequest request, LunaCollectionId collectionId, List<String> fields)
    {
        fieldMap(request, SessionAttributeNames.USER_SORT_FIELDS).put(key(collectionId), fields);
    }

    public static List<String> getUserThumbnailFields(HttpServletRequest request, LunaCollectionId collectionId)
    {
        return fieldMap(request, SessionAttributeNames.USER_THUMBNAIL_FIELDS).get(key(collectionId));
    }

    public static void setUserThumbnailFields(HttpServletRequest request, LunaCollectionId collectionId, List<String> fields)
    {
        fieldMap(request, SessionAttributeNames.USER_THUMBNAIL_FIELDS).put(key(collectionId), fields);
    }

    public static List<String> getAuthoritySortFields(HttpServletRequest request, LunaCollectionId collectionId, String entityName)
    {
        // Authority lists are keyed per collection and entity name, so two entities in one
        // collection keep separate fields.
        return fieldMap(request, SessionAttributeNames.AUTHORITY_SORT_FIELDS).get(key(collectionId, entityName));
    }

    public static void setAuthoritySortFields(HttpServletRequest request, LunaCollectionId collectionId, String entityName, List<String> fields)
    {
        fieldMap(request, SessionAttributeNames.AUTHORITY_SORT_FIELDS).put(key(collectionId, entityName), fields);
    }

    public static List<String> getAuthorityDisplayFields(HttpServletRequest request, LunaCollectionId collectionId, String entityName)
    {
        return fieldMap(request, SessionAttributeNames.AUTHORITY_DISPLAY_FIELDS).get(key(collectionId, entityName));
    }

    public static void setAuthorityDisplayFields(HttpServletRequest request, LunaCollectionId collectionId, String entityName, List<String> fields)
    {
        fieldMap(request, SessionAttributeNames.AUTHORITY_DISPLAY_FIELDS).put(key(collectionId, entityName), fields);
    }

    public static boolean getIsBrowserCompatibilityWarned(HttpServletRequest request)
    {
        // False when there is no session, no value or a stored false.
        return Boolean.TRUE.equals(get(request, SessionAttributeNames.BROWSER_COMPATIBILITY_WARNED));
    }

    public static void setIsBrowserCompatibilityWarned(HttpServletRequest request, boolean warned)
    {
        set(request, SessionAttributeNames.BROWSER_COMPATIBILITY_WARNED, Boolean.valueOf(warned));
    }

    public static OAuthAccessor getOAuthAccessor(HttpServletRequest request)
    {
        // Null until setOAuthAccessor runs in this session.
        return (OAuthAccessor) get(request, SessionAttributeNames.OAUTH_ACCESSOR);
    }

    public static void setOAuthAccessor(HttpServletRequest request, OAuthAccessor accessor)
    {
        set(request, SessionAttributeNames.OAUTH_ACCESSOR, accessor);
    }

    public static String getOAuthError(HttpServletRequest request)
    {
        // Null when no error has been stored.
        return (String) get(request, SessionAttributeNames.OAUTH_ERROR);
    }

    public static void setOAuthError(HttpServletRequest request, String error)
    {
        set(request, SessionAttributeNames.OAUTH_ERROR, error);
    }
}
