/*
 * Shiro permission filter that makes the configured permission strings specific to the collection
 * and action of the request. For each HTTP request a FilterHelper reads the collection id string
 * through ControllerHelper, splits it into three "~"-separated parts and appends them to every
 * configured permission. Non-GET requests to the media save URL or a record save URL whose "value"
 * JSON has actionReq "commit" swap the configured permission for "commit:media" or
 * "commit:entity". A denied user is redirected to a fixed editor page.
 */
package com.selmevia.orion.editor.web.filter;

import com.selmevia.orion.editor.controllers.ControllerHelper;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.apache.shiro.subject.Subject;

public class PermissionsAuthorizationFilter extends
		org.apache.shiro.web.filter.authz.PermissionsAuthorizationFilter {
	
	private static final Logger logger = Logger.getLogger(PermissionsAuthorizationFilter.class);
	
	protected ControllerHelper controllerHelper = null;
	/**
	 * Greedy groups: "a~b~c" gives a, b and c, while "a~b~c~d" gives "a~b", "c" and "d" because
	 * the first group takes as much as it can.
	 */
	protected Pattern institutionCollectionPattern = Pattern.compile("(.+)~(.+)~(.+)");
	/**
	 * Matched with find(), so this path may appear anywhere in the full request URL.
	 */
	protected Pattern mediaCommitActionUrlPattern = Pattern.compile("\\/media\\/saveMediaDetails"); 
	protected Pattern recordCommitActionUrlPattern = Pattern.compile("\\/e\\/.*\\/record\\/save\\/.*");

	@Override
	public boolean isAccessAllowed(ServletRequest request,ServletResponse response, Object mappedValue) throws IOException {
		// Non-HTTP requests fall back to the standard Shiro permission check.
		if (!(request instanceof HttpServletRequest)){
			return super.isAccessAllowed(request, response, mappedValue);
		}
		
		FilterHelper fh = new FilterHelper((HttpServletRequest)request, response);
		// mappedValue holds the permission strings configured for this filter on the matched path.
		String[] perms = (String[]) mappedValue; 
		return fh.checkPermissions(perms); 
	}

	/**
	 * Redirect to home page if a user is denied by permission filter.
	 */
	@Override
	public boolean onAccessDenied(ServletRequest request,
			ServletResponse response) {
		try {
			((HttpServletResponse)response).sendRedirect("/editor/e/media/get");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Returning false tells Shiro not to continue the filter chain; if sendRedirect fails,
		// only the stack trace is printed.
		return false;
	}
	
	
	/**
	 * the inner class encapsulates controller helper's methods into filter
	 *
	 */
	public class FilterHelper extends ControllerHelper {
		Subject subject = null;
		String institutionId = null;
		String collectionId = null;
		String uniqueCollectionId = null;
		HttpServletRequest servletRequest = null;
		
		public FilterHelper(HttpServletRequest request, ServletResponse response) {
			// Of ControllerHelper this helper calls only getCollectionIdString, to read the
			// collection id from the request.
			super(null);
			servletRequest = request;
			// Resolved through the enclosing filter, so checkPermissions sees the current user or
			// null.
			subject = PermissionsAuthorizationFilter.this.getSubject(request, response);
			String lunaCollectionId = super.getCollectionIdString(request);
			// Without a collection id the three id fields stay null and no permission gets a
			// suffix.
			if (lunaCollectionId != null) {
				extractIds(lunaCollectionId);
			}
		}
		
		public String getCollectionIdString(HttpServletRequest request) {
			return super.getCollectionIdString(request);
		}
		
		protected void extractIds(String lunaCollectionId) {
			Matcher matcher = institutionCollectionPattern.matcher(lunaCollectionId);
			try {
				// A string without at least two "~" does not match, leaving all three ids null.
				if(matcher.find()) {
					institutionId = matcher.group(1);
					collectionId = matcher.group(2);
					uniqueCollectionId = matcher.group(3);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			logger.debug("institutionId = " + institutionId + ", collectionId = " + collectionId + ", c = " + uniqueCollectionId);
		}
		

		protected boolean isCommitAction(Matcher matcher) {
			String httpMethod = servletRequest.getMethod();
			// skip the validation for GET requests
			if ("GET".equalsIgnoreCase(httpMethod)) {
				return false;
			}
			
			boolean isCommitAction = false;
			try {
				// After a URL match the "value" parameter must be JSON with actionReq "commit"; a
				// missing actionReq or malformed JSON lands in the catch and counts as no commit.
				if (matcher.find()) {
					// Handling Media Details Page Form
					String data = servletRequest.getParameter("value");
					if (data != null) {
						JSONObject mediaJson = JSONObject.fromObject(data);
						String action = mediaJson.get("actionReq").toString();
						
						if ("commit".equals(action)) {
							isCommitAction = true;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return isCommitAction;
		}
		
		protected String generateRequiredPermission(String staticPartOfPermission) {
			// With configured "edit:media" and collection "i~c~u", a POST to
			// .../media/saveMediaDetails with value {"actionReq":"commit"} yields
			// "commit:media:i~c~u", while the same request as GET yields "edit:media:i~c~u".
			String permission = staticPartOfPermission;
			String requestUrl = servletRequest.getRequestURL().toString();
			Matcher matcher = mediaCommitActionUrlPattern.matcher(requestUrl);
			boolean isCommitAction = isCommitAction(matcher);
			
			if (isCommitAction) {
				permission = "commit:media";
			} else {
				// The record pattern is tried only when the media commit check says no.
				matcher = recordCommitActionUrlPattern.matcher(requestUrl);
				isCommitAction = isCommitAction(matcher);
				if (isCommitAction) {
					permission = "commit:entity";
				}
			}
			
			// The suffix is added only when all three parts were found.
			if (institutionId!=null && collectionId!=null && uniqueCollectionId!=null) {
				permission = permission + ":" + institutionId + "~" + collectionId + "~" + uniqueCollectionId;
			}
			
			return permission;
		}
		
		protected boolean checkPermissions(String[] perms) {
			boolean isPermitted = true;
			
			// Without a subject access is always denied.
			if (subject==null) {
				return false;
			}
			
			// No configured permissions means access is allowed.
			if (perms!=null && perms.length>0) {
				if (perms.length == 1) {
					String permission = generateRequiredPermission(perms[0]);
					if (!subject.isPermitted(permission)) {
						isPermitted = false;
					}
					logger.debug(subject.getPrincipal() + ", isPermitted = " + isPermitted + " for permission = " + permission);
				} else {
					// Each configured permission is made specific on its own, and all of them must
					// be granted.
					String[] permissions = new String[perms.length];
					for (int i=0; i<permissions.length; i++) {
						permissions[i] = generateRequiredPermission(perms[i]);
						logger.debug("checkPermissions: permissions[" + i + "] = " + permissions[i]); 
					}
					if (!subject.isPermittedAll(permissions)) {
						isPermitted = false;
					}
					logger.debug(subject.getPrincipal() + ", isPermitted = " + isPermitted + " for permissions = " + permissions);
				}
			}

			return isPermitted;
		}
	}
}
