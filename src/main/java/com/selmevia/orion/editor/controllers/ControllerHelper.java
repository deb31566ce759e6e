package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.web.ParameterManager;
import com.selmevia.orion.editor.web.SessionManager;
import com.selmevia.security.permission.PermissionManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;

/**
 * Reads what an editor request names: the collection (the path segment of the form
 * "institution~collection~unique"), the item id, the part, the version; finds the signed-in user;
 * fills models; answers the export permission checks.
 */
public class ControllerHelper
{
    protected static final Logger logger = Logger.getLogger(ControllerHelper.class);

    private static final Pattern COLLECTION_SEGMENT = Pattern.compile("[^~/]+~[^~/]+~[^~/]+");

    /** Highest resolution size checked by getMaxAllowedExpRes. */
    private static final int MAX_RESOLUTION_SIZE = 9;

    /**
     * Names of request parameters and model entries; toString is the name in lower camel case,
     * e.g. LUNA_COLLECTION_ID gives "lunaCollectionId".
     */
    public enum params
    {
        ACTION, CALLBACK, COLLECTION, COLLECTIONS, EXT, FIELDS, FIELDS_FOR_SORT, FIELDS_FOR_THUMBNAIL, FINDFIELD,
        LUNA_COLLECTION_ID, MEDIA, PREFIX, QUERY, RECORD, SIZE, SORT, START, TYPE, USER_SORT_FIELDS,
        USER_THUMBNAIL_FIELDS, VERSIONS;

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            boolean upper = false;
            for (char c : name().toLowerCase().toCharArray())
            {
                if (c == '_')
                {
                    upper = true;
                }
                else
                {
                    sb.append(upper ? Character.toUpperCase(c) : c);
                    upper = false;
                }
            }
            return sb.toString();
        }
    }

    protected Editor inscribe;

    public ControllerHelper(Editor inscribe)
    {
        this.inscribe = inscribe;
    }

    /**
     * The path below the servlet, split on "/", without empty segments.
     */
    protected List<String> getPathSegments(HttpServletRequest request)
    {
        String path = request.getPathInfo();
        if (path == null)
        {
            path = request.getRequestURI();
        }
        List<String> segments = new ArrayList<String>();
        if (path != null)
        {
            for (String s : path.split("/"))
            {
                if (s.length() > 0)
                {
                    try
                    {
                        segments.add(URLDecoder.decode(s, "UTF-8"));
                    }
                    catch (UnsupportedEncodingException | IllegalArgumentException e)
                    {
                        segments.add(s);
                    }
                }
            }
        }
        return segments;
    }

    /**
     * The path segments after the collection segment (all of them when the path names none).
     */
    protected List<String> getSegmentsAfterCollection(HttpServletRequest request)
    {
        List<String> segments = getPathSegments(request);
        for (int i = 0; i < segments.size(); i++)
        {
            if (COLLECTION_SEGMENT.matcher(segments.get(i)).matches())
            {
                return segments.subList(i + 1, segments.size());
            }
        }
        return segments;
    }

    /**
     * The collection id named by the path, else by the lunaCollectionId parameter; null if none.
     */
    public String getCollectionIdString(HttpServletRequest request)
    {
        for (String s : getPathSegments(request))
        {
            if (COLLECTION_SEGMENT.matcher(s).matches())
            {
                return s;
            }
        }
        String lcid = request.getParameter(params.LUNA_COLLECTION_ID.toString());
        return StringUtils.isBlank(lcid) ? null : lcid.trim();
    }

    public LunaCollectionId getCollectionId(HttpServletRequest request)
    {
        String lcid = getCollectionIdString(request);
        if (lcid == null)
        {
            return null;
        }
        try
        {
            return new LunaCollectionId(lcid);
        }
        catch (RuntimeException e)
        {
            logger.debug("Not a collection id: " + lcid);
            return null;
        }
    }

    /**
     * The item id: the last path segment (or the "id" parameter).
     */
    public String getId(HttpServletRequest request)
    {
        String id = request.getParameter(ParameterManager.ParamNames.id.toString());
        if (StringUtils.isNotBlank(id))
        {
            return id;
        }
        List<String> segments = getSegmentsAfterCollection(request);
        return segments.size() < 2 ? null : segments.get(segments.size() - 1);
    }

    /**
     * The segment following the action segment (e.g. "person" in ".../find/person/all").
     */
    public String getPart(HttpServletRequest request)
    {
        List<String> segments = getSegmentsAfterCollection(request);
        return segments.size() < 2 ? null : segments.get(1);
    }

    /**
     * The "version" parameter; -1 (the latest) when absent.
     */
    public int getVersion(HttpServletRequest request)
    {
        return NumberUtils.toInt(request.getParameter("version"), -1);
    }

    /**
     * Context path and servlet path, the base of the editor's links (e.g. "/editor/e").
     */
    public String getAbsolutePath(HttpServletRequest request)
    {
        return request.getContextPath() + request.getServletPath();
    }

    /**
     * The signed-in user: the session's, else the one the security service knows by the subject's
     * principal, kept in the session from then on. Null when nobody is signed in.
     */
    public User getUser(HttpServletRequest request)
    {
        Authenticable entity = SessionManager.getAuthenticatedEntity(request);
        if (entity instanceof User)
        {
            return (User) entity;
        }
        Subject subject = SecurityUtils.getSubject();
        if (subject == null || subject.getPrincipal() == null || !(subject.isAuthenticated() || subject.isRemembered()))
        {
            return null;
        }
        String username = subject.getPrincipal().toString();
        User user = null;
        if (inscribe != null && inscribe.getUserService() != null)
        {
            user = inscribe.getUserService().getUser(username);
        }
        if (user == null)
        {
            user = new User();
            user.setUsername(username);
        }
        SessionManager.setAuthenticatedEntity(request, user);
        return user;
    }

    /**
     * Copies the request parameters into the model (one value as itself, several as an array).
     */
    public void populateModelFromQS(HttpServletRequest request, ModelAndView mv)
    {
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements())
        {
            String name = names.nextElement();
            String[] values = request.getParameterValues(name);
            mv.addObject(name, (values != null && values.length == 1) ? values[0] : values);
        }
    }

    /**
     * Adds the user, the collection in the request and the user's session settings to the model.
     */
    public void populateModelForUserSettings(HttpServletRequest request, ModelAndView mv)
    {
        LunaCollectionId lcid = getCollectionId(request);
        mv.addObject("user", getUser(request));
        mv.addObject(params.LUNA_COLLECTION_ID.toString(), lcid == null ? null : lcid.toString());
        mv.addObject("pageSize", SessionManager.getPageSize(request));
        mv.addObject("resolutionSize", SessionManager.getResolutionSize(request));
        mv.addObject(params.COLLECTIONS.toString(), SessionManager.getCollectionsInContext(request));
        mv.addObject(params.USER_SORT_FIELDS.toString(), SessionManager.getUserSortFields(request, lcid));
        mv.addObject(params.USER_THUMBNAIL_FIELDS.toString(), SessionManager.getUserThumbnailFields(request, lcid));
    }

    /**
     * Binds the request parameters onto the task's properties.
     */
    public void populateTask(HttpServletRequest request, Object task)
    {
        ServletRequestDataBinder binder = new ServletRequestDataBinder(task);
        binder.bind(request);
    }

    private static boolean isPermitted(String permission)
    {
        Subject subject = SecurityUtils.getSubject();
        return subject != null && (subject.hasRole(PermissionManager.getRoleSuperAdmin()) || subject.isPermitted(permission));
    }

    public static boolean isJp2kExportAllowed(String lunaCollectionId)
    {
        return isPermitted(PermissionManager.getLibraryEditorJp2kExport() + PermissionManager.separator + lunaCollectionId);
    }

    public static boolean isSourceExportAllowed(String lunaCollectionId)
    {
        return isPermitted(PermissionManager.getLibraryEditorSourceExport() + PermissionManager.separator + lunaCollectionId);
    }

    /**
     * The highest resolution size the user may export from the collection: the highest n with
     * the permission "maxexportres_n:collection"; -1 when there is none.
     */
    public static int getMaxAllowedExpRes(String lunaCollectionId)
    {
        for (int n = MAX_RESOLUTION_SIZE; n >= 0; n--)
        {
            if (isPermitted(PermissionManager.getViewerMaxExportResolution() + n + PermissionManager.separator + lunaCollectionId))
            {
                return n;
            }
        }
        return -1;
    }
}
