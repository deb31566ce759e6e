/*
 * Abstract base for collection-scoped permission tags. It adds a required lunaCollectionId
 * attribute, forms the permission to check from the tag name and that id, and leaves the
 * grant-or-deny decision to showTagBody, which HasPermissionTag and LacksPermissionTag answer with
 * and without negation. extractIds separately splits a three-part collection id.
 */
package com.selmevia.security.web.tags;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class PermissionTag extends org.apache.shiro.web.tags.PermissionTag { 

	private static final long serialVersionUID = 700L;
	protected final Log logger = LogFactory.getLog(getClass());

	protected String lunaCollectionId = null;    
	/**
	 * Groups are greedy, so "a~b~c~d" splits as "a~b", "c", "d"; an id with fewer than two tildes
	 * does not match.
	 */
	protected Pattern institutionUniqueCollectionPattern = Pattern.compile("(.+)~(.+)~(.+)");
	
	public String getLunaCollectionId() {
		return lunaCollectionId;
	}

	public void setLunaCollectionId(String lunaCollectionId) {
		this.lunaCollectionId = lunaCollectionId;
	}
	
    @Override
    protected void verifyAttributes() throws JspException {

    	// The inherited checks run first; this one then rejects a null or empty collection id
    	// before the tag renders anything.
    	super.verifyAttributes();
 
    	String collection = getLunaCollectionId();
    	
    	if (collection == null || collection.length() == 0) {
    		String msg = "The 'lunaCollectionId' tag attribute must be set.";
    		throw new JspException(msg);
    	}
    }
	    
    public int onDoStartTag() throws JspException {

		String p = getName();
		String lunaCollectionIdP = getLunaCollectionId();
		// the checked permission is "<name>:<lunaCollectionId>"
		boolean show = showTagBody(p + ":" + lunaCollectionIdP);

		if (show) {
			return TagSupport.EVAL_BODY_INCLUDE;			
		} else {
			return TagSupport.SKIP_BODY;
		}
    }

    protected String[] extractIds(String lunaCollectionId) {
		
		// The array stays all null when the id does not match; for example, "abc" gives three
		// nulls, which callers must handle.
		String[] ids = new String[3];

		Matcher matcher = institutionUniqueCollectionPattern.matcher(lunaCollectionId);
		
		try {
			if (matcher.find()) {
				ids[0] = matcher.group(1);
				ids[1] = matcher.group(2);
				ids[2] = matcher.group(3);				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		logger.debug("institutionId = " + ids[0] + ", uniqueCollectionId = " + ids[1] + ", vcId = " + ids[2]);
		
		return ids;
    }

}
