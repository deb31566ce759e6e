/*
 * Holds one facet: a W4Type, a text value and a count. The shorter constructors chain to the full
 * one with count 0 and value null, and FacetComparator and Facets order and collect such objects.
 */
package com.selmevia.insight.core.search.facet;

import com.selmevia.insight.core.domain.MediaField.W4Type;

/**
 * Data structure for Facet(s).
 *
 */
public class Facet {

	protected W4Type type;
	protected String value;
	protected int count;
	
	public Facet(W4Type type, String value, int count) {
		setType(type);
		setValue(value);
		setCount(count);
	}
	
	public Facet(W4Type type, String value) {
		this(type, value, 0);
	}
	
	public Facet(W4Type type) {
		this(type, null);
	}
	
	public int getCount() {
		return count;
	}
	
	public void setCount(int count) {
		this.count = count;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public W4Type getType() {
		return type;
	}
	
	public void setType(W4Type type) {
		this.type = type;
	}
	
	@Override
	public String toString() {
		// Only the value is printed; type and count are left out, so facets differing only in
		// those print alike.
		return ("Facet[" + value + "]\n");
	}
}
