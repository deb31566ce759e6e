package com.selmevia.security.web.tags;

/**
 * <p>This tag controls what portion of the page is visible
 * based on the current user's having a permission.</p>
 */
public class HasPermissionTag extends PermissionTag {
	
	// Constants ----------------------------------------------------------------------------------
    private static final long serialVersionUID = 700L;
	
	// Protected methods --------------------------------------------------------------------------
	
    @Override
	protected boolean showTagBody(String p) {
		// The body is shown when the subject holds "<name>:<lunaCollectionId>", the string built
		// in onDoStartTag.
		return isPermitted(p);
	}
}
