/*
 * Declares one method, getDisplayName, for types that expose a display name.
 */
package com.selmevia.insight.core.domain;

public interface Displayable {
	public String getDisplayName();
}
