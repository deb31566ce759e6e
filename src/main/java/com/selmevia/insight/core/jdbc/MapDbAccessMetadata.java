/*
 * Mutable holder for a table name, an id column name and a string-to-string map, each set and read
 * through plain accessors; every field stays null until its setter is called.
 */
package com.selmevia.insight.core.jdbc;

import java.util.Map;

public class MapDbAccessMetadata implements DbAccessMetadata {
	
	private String tableName;
	private String idColumnName;
	private Map<String,String> dataArrayNames;
	
	public String getIdColumnName() {
		return idColumnName;
	}
	public void setIdColumnName(String idColumnName) {
		this.idColumnName = idColumnName;
	}
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public Map<String, String> getDataArrayNames() {
		return dataArrayNames;
	}
	/**
	 * Stores the caller's map itself, not a copy, so later changes to it show through the getter.
	 */
	public void setDataArrayNames(Map<String, String> dataArrayNames) {
		this.dataArrayNames = dataArrayNames;
	}
	
	
}
