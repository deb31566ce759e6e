/*
 * Minimal contract of every search hit: an identity, a display name and a description.
 */
package com.selmevia.insight.core.domain.search;

public interface Result {

	public Object getIdentity();
	
	public String getDisplayName();
	
	public String getDescription();
	
}
