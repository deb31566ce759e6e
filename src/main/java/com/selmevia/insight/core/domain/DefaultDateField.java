/*
 * A MediaField subtype that adds no state or behavior; its constructors pass straight to
 * MediaField.
 */
package com.selmevia.insight.core.domain;

public class DefaultDateField extends MediaField {

	public DefaultDateField(int id, int type, String name, String displayName,
			int displayOrder) {
		super(id, type, name, displayName, displayOrder);
	}
	
	public DefaultDateField() {		
	}
}
