/*
 * A MediaField subtype with no members of its own. One constructor forwards all five values to
 * MediaField, and the other relies on MediaField's no-argument constructor.
 */
package com.selmevia.insight.core.domain;

public class FullTexIndexField extends MediaField {

	public FullTexIndexField(int id, int type, String name, String displayName, int displayOrder){
		super(id, type, name, displayName, displayOrder);
	}
	
	public FullTexIndexField(){
		
	}

}
