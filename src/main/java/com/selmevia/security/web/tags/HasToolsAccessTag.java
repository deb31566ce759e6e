/*
 * JSP tag that renders its body when the current subject holds at least one of the administrator,
 * collection manager, template manager, library, publisher or uploader permissions from
 * PermissionManager.
 */
package com.selmevia.security.web.tags;

import com.selmevia.security.permission.PermissionManager;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HasToolsAccessTag extends org.apache.shiro.web.tags.PermissionTag {

	private static final long serialVersionUID = 700L;
	protected final Log logger = LogFactory.getLog(getClass());

	@Override
	 public int doStartTag() throws JspException {
		
		boolean adminTools = isPermitted(PermissionManager.getLunaAdministrator());
		// Collection manager and template manager rights count as one area; the || stops after the
		// first one that grants.
		boolean collectionManager = (isPermitted(PermissionManager.getLunaCollectionManager()) || isPermitted(PermissionManager.getLunaTemplateManager()));
		boolean library = isPermitted(PermissionManager.getLunaLibrary());
		boolean publisher = isPermitted(PermissionManager.getPublisherAccessAllowed());
		boolean uploader = isPermitted(PermissionManager.getLunaUploader());

		// Every check above has already run before the results are combined, so each permission is
		// looked up even when an earlier one passes.
		boolean show = adminTools || collectionManager || library || publisher || uploader;
		
		if (show) {
			return TagSupport.EVAL_BODY_INCLUDE;			
		} else {
			return TagSupport.SKIP_BODY;
		}
	}

	@Override
	protected boolean showTagBody(String permission) {

		return false;
	}
}
