/*
 * Holds settings that tie a class to a database table: class name, table and id column, columns to
 * exclude, an identity sequence name, nested MapDbAccessMetadata entries and a hasNulls flag. It
 * is a plain bean with no checks, and every field starts null except hasNulls.
 */
package com.selmevia.insight.core.jdbc;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ObjectDbAccessMetadata implements DbAccessMetadata{

    protected Log log = LogFactory.getLog(this.getClass());

    private String className;
    private String tableName;
    private String idColumnName;
    private List<String> excludeColumnNames;
    private String identitySequenceName;
    private List<MapDbAccessMetadata> mapMetadataBeans;
    /**
     * Defaults to true, so hasNulls() reports true until setHasNulls(false) is called.
     */
    private boolean hasNulls = true;

    public List<String> getExcludeColumnNames() {
        return excludeColumnNames;
    }

    /**
     * The list is stored by reference, not copied, so later changes the caller makes show through
     * the getter.
     */
    public void setExcludeColumnNames(List<String> excludeColumnNames) {
        this.excludeColumnNames = excludeColumnNames;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getIdColumnName() {
        return idColumnName;
    }

    public void setIdColumnName(String idColumnName) {
        this.idColumnName = idColumnName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public boolean hasNulls() {
        return hasNulls;
    }

    public void setHasNulls(boolean hasNulls) {
        this.hasNulls = hasNulls;
    }

    public List<MapDbAccessMetadata> getMapMetadataBeans() {
        return mapMetadataBeans;
    }

    /**
     * Stored by reference like the exclude list, so the caller and this bean share the same list.
     */
    public void setMapMetadataBeans(List<MapDbAccessMetadata> mapMetadataBeans) {
        this.mapMetadataBeans = mapMetadataBeans;
    }

    public String getIdentitySequenceName() {
        return identitySequenceName;
    }

    public void setIdentitySequenceName(String identitySequenceName) {
        this.identitySequenceName = identitySequenceName;
    }
}
