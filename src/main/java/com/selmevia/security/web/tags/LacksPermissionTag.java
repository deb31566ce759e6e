package com.selmevia.security.web.tags;

/**
 * <p>This tag controls what portion of the page is visible
 * based on the current user's lacking of a permission.</p>
 */
public class LacksPermissionTag extends PermissionTag {
	
	// Constants ----------------------------------------------------------------------------------
	
    private static final long serialVersionUID = 700L;
	
	// Protected methods --------------------------------------------------------------------------
	
    @Override
	protected boolean showTagBody(String p) {
		// Shows the body when "<name>:<lunaCollectionId>" is not held, the inverse of
		// HasPermissionTag.
		return !isPermitted(p);
	}
}
