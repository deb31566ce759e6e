/*
 * JSP tag that includes its body only for a subject permitted
 * PermissionManager.getLunaTemplateManager(). doStartTag decides on its own without the name
 * attribute; showTagBody always returns false and exists only to complete the abstract base class.
 */
package com.selmevia.security.web.tags;

import com.selmevia.security.permission.PermissionManager;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HasTemplateManagerAccessTag extends org.apache.shiro.web.tags.PermissionTag {

	private static final long serialVersionUID = 700L;
	protected final Log logger = LogFactory.getLog(getClass());

	@Override
	public int doStartTag() throws JspException {

		if (isPermitted(PermissionManager.getLunaTemplateManager())) {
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
