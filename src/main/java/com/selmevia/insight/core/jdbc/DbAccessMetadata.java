/*
 * Exposes a table name and its id column name as read-write properties for database access code.
 */
package com.selmevia.insight.core.jdbc;

public interface DbAccessMetadata {


    public abstract String getTableName();

    public abstract void setTableName(String tableName);

    public abstract String getIdColumnName();

    public abstract void setIdColumnName(String idColumnName);

}
