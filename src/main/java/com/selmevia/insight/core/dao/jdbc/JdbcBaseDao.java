/*
 * Maps JavaBeans to database tables by building SQL text from per-class metadata and running it
 * through commons-dbutils QueryRunner over an injected DataSource. setDataSource reads the
 * database product name to pick a DatabaseType. That type drives literal quoting, row limits,
 * column-name escaping and how a generated key is read back after an insert. The DataSource, the
 * database type and the metadata map must all be set before any query method runs. Saving turns a
 * bean into a BeanMap, then into INSERT or UPDATE text, then into delete-then-insert rows in its
 * mapping tables; loading fills beans with BeanHandler or BeanListHandler and then copies
 * mapping-table columns into list properties. Metadata beans are looked up by class name, and one
 * that reports unset fields is filled with defaults and stored back into the shared map.
 */
package com.selmevia.insight.core.dao.jdbc;

import com.talrabex.insight.server.SimpleDate;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.jdbc.DbAccessMetadata;
import com.selmevia.insight.core.jdbc.MapDbAccessMetadata;
import com.selmevia.insight.core.jdbc.ObjectDbAccessMetadata;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.beanutils.BeanMap;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * JdbcBaseDao helps with jdbc access using commons-dbutils.
 * SQL Server, Oracle and MySQL support.
 *
 * The metadata beans tell this class
 * about the schemas for each table and its mappings
 */
public class JdbcBaseDao {
    /**
     * The logger is named after the runtime class, so subclasses log under their own names.
     */
    protected Log log = LogFactory.getLog(getClass());
    protected DataSource dataSource;
    /**
     * Null until setDatabaseType or setDataSource assigns it; every switch on it below needs it
     * set, because switching on a null enum throws NullPointerException.
     */
    protected DatabaseType databaseType;
    /**
     * Keyed by a class's fully qualified name plus "_Metadata", e.g. "com.example.Photo_Metadata";
     * getMetadataBean both reads and writes this map.
     */
    protected Map<String, ObjectDbAccessMetadata> metadataBeans;

    /**
     * MapListHandler turns each result row into a Map of column name to value, so queries using
     * this default return a List of such maps.
     */
    protected final static ResultSetHandler defaultRsHandler = new MapListHandler();
    /**
     * Number of rows sent per JDBC batch in batchInsert.
     */
    protected final static int DEFAULT_BATCH_SIZE = 1000;
    /**
     * Prepended to a MediaCollection id to form the name of that collection's data table.
     */
    protected String objectDataTablePrefix = "ObjectData_";

    /**
     * Appended to a fully qualified class name to form the key into metadataBeans.
     */
    private final static String METADATA_BEAN_SUFFIX = "_Metadata";

    private final static int IDENTITY_NOT_RETURNED = -1;
    /**
     * Column alias under which each insert path reads back the new key.
     */
    private final static String IDENTITY_RESULT_NAME = "IDENTITY";
    /**
     * Literal written by escapeNull for a null value.
     */
    private final static String SQL_NULL_VALUE = "NULL";

    /**
     * Supported database types, matched against the database product name,
     * with their column name escaping
     */
    private enum DatabaseType {
        /**
         * Patterns are matched with String.matches against the upper-cased product name, so they
         * must cover the whole string; hence the leading and trailing ".*". Only SQL Server wraps
         * column names, in square brackets; the other two leave them as they are.
         */
        SQLSERVER(".*SQL\\s*SERVER.*", "[", "]"),
        MYSQL(".*MY\\s*SQL.*", "", ""),
        ORACLE(".*ORACLE.*", "", "");

        private String matcher;
        private String columnNameEscapePrefix;
        private String columnNameEscapeSuffix;

        DatabaseType(String matcher, String escapePrefix, String escapeSuffix) {
            this.matcher = matcher;
            this.columnNameEscapePrefix = escapePrefix;
            this.columnNameEscapeSuffix = escapeSuffix;
        }

        public String getMatcher() {
            return matcher;
        }

        public String getColumnNameEscapePrefix() {
            return columnNameEscapePrefix;
        }

        public String getColumnNameEscapeSuffix() {
            return columnNameEscapeSuffix;
        }
    }

    /**
     * Creates query to get all mediaFiles for a MediaCollection
     *
     * @param mc The MediaCollection
     * @return The query
     */
    protected String constrcutMediaObjectDataQuery(MediaCollection mc) {
        // Returns an empty string when mc is null.
        StringBuilder sb = new StringBuilder();

        if (mc != null) {
            // NOTE: this depends on mediaCollection CID field being a prefix for
            // ALL of the media files inside of that collection
            sb.append("SELECT * FROM [" + objectDataTablePrefix + mc.getId().toString().replace("]", "]]") + "]");
            // Example: with the default prefix and id "abc" the query is SELECT * FROM
            // [ObjectData_abc] WHERE id LIKE 'abc%'. In the table name a ']' is doubled so it
            // stays inside the brackets, and in the literal a quote is doubled by escapeForSql.
            sb.append(" WHERE ");
            sb.append(" id LIKE '" + escapeForSql(mc.getId()) + "%' ");
        }

        return sb.toString();
    }


    /**
     * Base query method: runs the query with the given parameters
     * and builds the result with the given handler.
     *
     * @param query The SQL query
     * @return Object The object created by the result set handler
     */
    protected Object constructObject(CharSequence query, Object[] params, ResultSetHandler rsh) throws SQLException {
        // A QueryRunner built on the DataSource takes a connection for this one call and closes it
        // afterwards, so no connection or transaction spans two calls of this class; params fill
        // the '?' placeholders in order.
        QueryRunner run = new QueryRunner(dataSource);
        log.debug("query = " + query);
        return run.query(query.toString(), params, rsh);
    }

    /**
     * The overloads below supply an empty parameter array, the default List-of-Maps handler, or
     * both.
     */
    protected Object constructObject(CharSequence query, ResultSetHandler rsh) throws SQLException {
        return constructObject(query, new Object[0], rsh);
    }

    protected Object constructObject(CharSequence query, Object[] params) throws SQLException {
        return constructObject(query, params, defaultRsHandler);
    }

    protected Object constructObject(CharSequence query) throws SQLException {
        return constructObject(query, new Object[0], defaultRsHandler);
    }

    /**
     * Base for an update or simple insert. @see doInsertAndReturnId(BeanMap, ObjectDbAccessMetadata) for inserts
     * that return the new id
     * @param query Query to execute
     */
    protected void doUpdateOrSimpleInsert(CharSequence query) throws SQLException {
        // Runs on a connection of its own, like constructObject; the affected-row count from
        // update is dropped.
        QueryRunner run = new QueryRunner(dataSource);
        log.debug(query);
        run.update(query.toString());
    }

    /**
     * Builds INSERT text without the id column, then reads back the generated key in the way the
     * dialect needs. The method is synchronized on this instance, so calls through one DAO run one
     * at a time. It returns null only for a type outside the three cases.
     */
    protected synchronized Object doInsertAndReturnId(BeanMap data, ObjectDbAccessMetadata metadata) throws SQLException {
        String query = generateInsertSql(data, metadata);
        switch(databaseType){
            case SQLSERVER:
                return doInsertAndReturnId_SQLSERVER(metadata, query);
            case ORACLE:
                return doInsertAndReturnId_ORACLE(metadata, query);
            case MYSQL:
                return doInsertAndReturnId_MYSQL(metadata, query);
            default:
                return null;
        }
    }

    /**
     * Takes the same steps as doInsertAndReturnId: it inserts data and returns the key generated
     * for that row.
     */
    protected synchronized Object doReturnLastId(BeanMap data, ObjectDbAccessMetadata metadata) throws SQLException {
        String query = generateInsertSql(data, metadata);
        switch(databaseType){
            case SQLSERVER:
                return doInsertAndReturnId_SQLSERVER(metadata, query);
            case ORACLE:
                return doInsertAndReturnId_ORACLE(metadata, query);
            case MYSQL:
                return doInsertAndReturnId_MYSQL(metadata, query);
            default:
                return null;
        }
    }


    // ******************************
    // **  CONSTRUCTION METHODS
    //

    /**
     * Use this for construction - it will ONLY work on the calling class
     * data and will NOT construct any mapping objects.
     * @param c
     * @param id
     * @return
     * @throws SQLException
     */
    protected Object constructObjectOnly(Class c, Object id) throws SQLException {
        // BeanHandler maps the first row's columns onto a new instance of c by property name and
        // yields null when no row matches.
        return constructObject(generateSelectSql(c, id), new BeanHandler(c));
    }

    /**
     * Each map entry becomes an equality test, and the tests are joined with AND.
     */
    protected Object constructObjectOnly(Class c, Map params) throws SQLException {
        return constructObject(generateSelectSql(c, params), new BeanHandler(c));
    }

    /**
     * Same lookup by id, but the caller's handler shapes the result.
     */
    protected Object constructObjectOnly(Class c, Object id, ResultSetHandler resultSetHandler) throws SQLException {
        return constructObject(generateSelectSql(c, id), resultSetHandler);
    }

    /**
     * Use this for construction when you are expecting a class that
     * has a mapping that needs to be loaded
     * @param c
     * @param id
     * @return
     */
    protected Object constructObject(Class c, Object id) throws SQLException {
        // loadMappings ignores a null bean, so an id with no row simply returns null.
        Object data = constructObjectOnly(c, id);
        loadMappings(data);

        return data;
    }


    // ******************************
    // **  DELETE METHODS
    //

    protected void deleteObjects(Class c, String paramName, Object paramValue) throws SQLException {
        // A null paramName or paramValue leaves out the WHERE clause and deletes every row of the
        // table; deleteAllObjects relies on this.
        if(c != null) {
            ObjectDbAccessMetadata mapMetadata = getMetadataBean(c);
            doUpdateOrSimpleInsert(generateDeleteSql(mapMetadata.getTableName(), paramName, paramValue));
        }
    }

    protected void deleteObjects(Class c, Map params) throws SQLException {
        // Unlike the three-argument form, a null or empty map deletes nothing.
        if(c != null && params != null && params.size() > 0) {
            ObjectDbAccessMetadata mapMetadata = getMetadataBean(c);
            doUpdateOrSimpleInsert(generateDeleteSql(mapMetadata.getTableName(), params));
        }
    }

    protected void deleteAllObjects(Class c) throws SQLException {
        deleteObjects(c, null, null);
    }

    protected void deleteObject(Object obj) throws SQLException {
        if(obj != null) {
            // Arrays and collections are unwound recursively, so each bean inside them is deleted
            // by its id column value with a statement of its own.
            if(obj.getClass().isArray()) {
                for(Object o : (Object[])obj) {
                    deleteObject(o);
                }
            } else if (obj instanceof Collection) {
                deleteObject(((Collection)obj).toArray());
            } else {

                ObjectDbAccessMetadata mapMetadata = getMetadataBean(obj.getClass());
                BeanMap beanMap = new BeanMap(obj);
                Object identity = beanMap.get(mapMetadata.getIdColumnName());
                doUpdateOrSimpleInsert(generateDeleteSql(mapMetadata, identity));
            }
        }
    }

    // ******************************
    // **  SELECT METHODS (with construction)
    //

    /**
     * Selects all of the objects of a Class
     * @param c
     * @return
     * @throws SQLException
     */
    protected Collection getAllObjects(Class c) throws SQLException {
        // BeanListHandler builds one bean per row; batchLoadMappings then fills their mapping
        // lists with one query per mapping table.
        Collection objects = (Collection) constructObject(generateSelectSql(c), new BeanListHandler(c));
        batchLoadMappings(objects);
        return objects;
    }

    protected Collection getAllObjects(Class c, int sampleSize) throws SQLException {
        // sampleSize caps the row count using the dialect's own syntax; see generateSelectSql(int,
        // Class).
        Collection objects = (Collection) constructObject(generateSelectSql(sampleSize, c), new BeanListHandler(c));
        batchLoadMappings(objects);
        return objects;
    }

    protected Collection getAllObjectsOnly(Class c) throws SQLException {
        // No mapping lists are loaded here.
        return (Collection) constructObject(generateSelectSql(c), new BeanListHandler(c));
    }

    protected Collection constructObjects(Class c, String paramName, Object paramValue) throws SQLException {
        // The single name/value pair becomes one equality test; a null paramValue is written as
        // the literal NULL by convertForSql.
        HashMap params = new HashMap();
        params.put(paramName, paramValue);
        return constructObjects(c, params);
    }

    protected Collection constructObjects(Class c, Map<String, Object> params) throws SQLException {
        Collection objects = constructObjects(c, generateSelectSql(c, params));
        batchLoadMappings(objects);
        return objects;
    }

    protected Collection constructObjects(Class c, String query) throws SQLException {
        // The query text is used as given; c supplies the bean type and, through its metadata, the
        // mapping tables to load.
        Collection objects = (Collection) constructObject(query, new BeanListHandler(c));
        batchLoadMappings(objects);
        return objects;
    }

    // ******************************
    // **  SELECT METHODS (without construction)
    //

    protected Object getObjectsAsList(String query) throws SQLException {
        // ArrayListHandler returns a List of Object[] rows, columns in select order, with no bean
        // mapping.
        return constructObject(query, new ArrayListHandler());
    }


    // ******************************
    // **  SAVE METHODS
    //

    /**
     * saves the object with no inner mapping object support
     * @param saveMe
     * @throws SQLException
     */
    protected void saveObjectOnly(Object saveMe) throws SQLException {
        // Inserts or updates the main row only; mapping tables are left untouched.
        ObjectDbAccessMetadata metadata = getMetadataBean(saveMe.getClass());
        BeanMap data = new BeanMap(saveMe);
        saveObject(data, metadata);
    }

    /**
     * This will do a save or a insert depending on the
     * existence of the ID column for the save bean
     * @param saveMe
     * @throws SQLException
     */
    protected void saveObject(Object saveMe) throws SQLException {
        ObjectDbAccessMetadata metadata = getMetadataBean(saveMe.getClass());
        BeanMap data = new BeanMap(saveMe);
        saveObject(data, metadata);
        // Must follow saveObject: an insert writes the new key back into the bean, and
        // saveMappings reads that key as the parent id of each mapping row.
        saveMappings(data, metadata);
    }

    /**
     * does a simple insert no updates
     * @param saveMe
     * @throws SQLException
     */
    protected void insertOnly(Object saveMe, boolean includeIdentity) throws SQLException {
        // With includeIdentity true the id property is written as a column, so the caller supplies
        // the key and none is read back.
        ObjectDbAccessMetadata metadata = getMetadataBean(saveMe.getClass());
        BeanMap data = new BeanMap(saveMe);
        QueryRunner run = new QueryRunner(dataSource);
        run.update(generateInsertSql(data, metadata, includeIdentity));
    }

    protected void batchInsert(List objectsToInsert) throws SQLException {
        // The column list comes from the first element's class, so every element is expected to be
        // the same bean type; a null or empty list does nothing.
        if (CollectionUtils.isNotEmpty(objectsToInsert)) {
            // 1. Get the metadata for the object type as well as a bean map instance of the object
            ObjectDbAccessMetadata metadata = getMetadataBean(objectsToInsert.get(0).getClass());
            // This first BeanMap only decides which columns are written; each row's values are
            // read from a fresh BeanMap below.
            BeanMap data = new BeanMap(objectsToInsert.get(0));

            // 2. Build up the insert statement
            StringBuilder names = new StringBuilder("INSERT INTO " + metadata.getTableName() + "( ");
            StringBuilder values = new StringBuilder(" ) VALUES ( ");

            // 3. Store a list of parameters so that the metadata map doesn't need to be iterated for a list of
            // available parameters for each batch execution
            List<String> parameterList = new ArrayList<String>();

            // parameterList keeps property names in the same order as the '?' placeholders, so
            // each row's values line up with the columns. Passing true keeps the id column, so
            // keys come from the beans rather than from the database.
            String appendPrefix = "";
            for (Object key : data.keySet()) {
                if (addMemberVarToSqlStatement(data, metadata, key, true)) {
                    parameterList.add(String.valueOf(key));
                    names.append(appendPrefix + key);
                    values.append(appendPrefix + "?");
                    appendPrefix = ", ";
                }
            }
            values.append(" )");

            String query = names.toString() + values.toString();
            log.debug("batchInsert(..) : query = " + query);
            QueryRunner run = new QueryRunner(dataSource);

            // 4. run the query using bulk inserts
            int totalNumberOfBatches = (int) Math.ceil(objectsToInsert.size() / (double) DEFAULT_BATCH_SIZE);
            // Example: 2500 objects give ceil(2500 / 1000.0) = 3 batches starting at indexes 0,
            // 1000 and 2000, with 1000, 1000 and 500 rows. Math.min sizes the last batch so it
            // never reads past the list.
            for (int batch = 0; batch < totalNumberOfBatches; batch++) {
                int batchIndex = batch * DEFAULT_BATCH_SIZE;
                int batchSize = Math.min(DEFAULT_BATCH_SIZE, objectsToInsert.size() - batchIndex);
                Object[][] params = new Object[batchSize][parameterList.size()];
                for (int i = 0; i < params.length; i++) {
                    int objectIndex = i + batchIndex;
                    data = new BeanMap(objectsToInsert.get(objectIndex));
                    params[i] = new Object[parameterList.size()];
                    for (int j = 0; j < parameterList.size(); j++) {
                        params[i][j] = data.get(parameterList.get(j));
                    }   
                }
                // Each batch is sent with one QueryRunner.batch call on a connection of its own.
                run.batch(query, params);
            }
        }
    }

    // ******************************
    // **  MISC METHODS
    //


    /**
     * Pulls all of the data mapping variables for the object
     * @param loadMe
     * @throws SQLException
     */
    protected void loadMappings(Object loadMe) throws SQLException {
        // A null bean is ignored.
        if(loadMe != null) {
            ObjectDbAccessMetadata metadata = getMetadataBean(loadMe.getClass());
            BeanMap data = new BeanMap(loadMe);
            Object parentIdValue = data.get(metadata.getIdColumnName());

            // Runs one query per mapping table, selecting rows whose mapping id column equals this
            // bean's id. For each data-array property, the column named in dataArrayNames is
            // collected from those rows in result order into an ArrayList. Example: two rows with
            // tag values "a" and "b" give the property [a, b]; no rows give an empty list.
            for (MapDbAccessMetadata mapMetadata : metadata.getMapMetadataBeans()) {
                // construct all of the raw mapping data based on a mapping table with
                // the ID from this object
                Collection<Map> rawData = (Collection<Map>) constructObject(generateSelectSql(mapMetadata, parentIdValue));
                // loop through the map data columns (dataArrays)
                // and pull their DB contents and add them to the data
                for (String dataArrayVarName : mapMetadata.getDataArrayNames().keySet()) {
                    String dbColumnName = mapMetadata.getDataArrayNames().get(dataArrayVarName);
                    ArrayList dataArray = new ArrayList();
                    for (Map dataRow : rawData) {
                        dataArray.add(dataRow.get(dbColumnName));
                    }
                    // BeanMap.put calls the bean's setter, so the bean itself is changed.
                    data.put(dataArrayVarName, dataArray);
                }
            }
        }
    }

    /**
     * Reads each mapping table once without a filter and matches rows to beans in memory, instead
     * of running one query per bean. All beans are taken to share the first bean's class and
     * metadata.
     */
    protected void batchLoadMappings(Collection<Object> loadMe) throws SQLException {
        log.debug("Loading mappings. Please wait...");
        List objects = new ArrayList(loadMe);
        if (objects.size() > 0) {
            ObjectDbAccessMetadata metadata = getMetadataBean(objects.get(0).getClass());

            for (MapDbAccessMetadata mapMetadata : metadata.getMapMetadataBeans()) {
                // Batch load all of the mappings for each mapping metadata bean
                Collection<Map> rawData = (Collection<Map>) constructObject("SELECT * FROM " + mapMetadata.getTableName());

                // For each object, go through the raw mappings collection and figure out which of those mappings
                // belongs to the object. This is done by matching the mapping table's ID column value with the
                // object's ID
                for (Object obj : objects) {
                    BeanMap data = new BeanMap(obj);
                    Object parentIdValue = data.get(metadata.getIdColumnName());

                    // loop through the map data columns (dataArrays)
                    // and pull their DB contents and add them to the data
                    for (String dataArrayVarName : mapMetadata.getDataArrayNames().keySet()) {
                        String dbColumnName = mapMetadata.getDataArrayNames().get(dataArrayVarName);
                        ArrayList dataArray = new ArrayList();
                        for (Map dataRow : rawData) {
                            String idCol = mapMetadata.getIdColumnName();
                            Object o = dataRow.get(idCol);
                            // value is stored as a number
                            if (o instanceof Number) {
                                // Numeric ids are compared by intValue, so a Long 7 bean id
                                // matches an Integer 7 column value; the bean id must then be a
                                // Number as well. Other types need equals, so a String "7" does
                                // not match an Integer 7.
                                if (((Number)parentIdValue).intValue() == ((Number) o).intValue()) {
                                    dataArray.add(dataRow.get(dbColumnName));
                                }
                            // value is stored as a string
                            } else if(parentIdValue.equals(o)) {
                                dataArray.add(dataRow.get(dbColumnName));
                            }
                        }
                        data.put(dataArrayVarName, dataArray);
                    }
                }
            }
        }
    }

    private Object doInsertAndReturnId_SQLSERVER(ObjectDbAccessMetadata metadata, CharSequence query) throws SQLException{
        StringBuilder sb = new StringBuilder(query);
        // The insert and the @@identity read run as one batch on one connection, since @@identity
        // reports the last identity generated in that session. Example text: BEGIN TRANSACTION;
        // INSERT ... SELECT IsNull(@@identity, -1) AS 'IDENTITY'; COMMIT TRANSACTION;
        sb.insert(0, "BEGIN TRANSACTION; ");
        sb.append(" SELECT IsNull(@@identity, " + IDENTITY_NOT_RETURNED + ") AS '" + IDENTITY_RESULT_NAME + "'; ");
        sb.append("COMMIT TRANSACTION;");

        List<Map> result = (List<Map>) constructObject(sb, JdbcBaseDao.defaultRsHandler);
        // The first row of the MapListHandler result holds the key under the IDENTITY alias; -1
        // means no identity was produced.
        return result.get(0).get(IDENTITY_RESULT_NAME);
    }

    private Object doInsertAndReturnId_ORACLE(ObjectDbAccessMetadata metadata, CharSequence query) throws SQLException{
        Object identity = null;
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        // only works for SEQUENCES - not identity columns, etc...
        try{
            log.debug(query);
            // The insert and the currVal read must share this connection, because an Oracle
            // sequence's currVal is defined per session and only after nextval has been drawn in
            // it. The sequence name comes from metadata and defaults to the table name plus
            // "_seq".
            con = dataSource.getConnection();
            stmt = con.createStatement();
            stmt.executeUpdate(query.toString());
            if(rs != null) {
                rs.close();
            }

            if(stmt != null) {
                stmt.close();
            }

            String identityQuery = "SELECT " + metadata.getIdentitySequenceName() + ".currVal" + " AS " + IDENTITY_RESULT_NAME + " FROM DUAL";
            log.debug(identityQuery);
            stmt = con.createStatement();
            rs = stmt.executeQuery(identityQuery);
            if(rs != null && rs.next()) {
                // getInt boxes the key as an Integer.
                identity  = rs.getInt(IDENTITY_RESULT_NAME);
                rs.close();
            }

            if(stmt != null) {
                stmt.close();
            }
        } catch(SQLException e) {
            log.error("Unable to insert for oracle db: ", e);
            throw e;
        } finally {
            // The finally block closes again whatever is still open; under JDBC, calling close on
            // an already closed statement or result set has no effect.
            if(rs != null) {
                rs.close();
            }
            
            if(stmt != null) {
                stmt.close();
            }

            if(con != null) {
                con.close();
            }
        }

        return identity;
    }

    private Object doInsertAndReturnId_MYSQL(ObjectDbAccessMetadata metadata, CharSequence query) throws SQLException{
        Object identity = null;
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        
        // only works for auto increment columns - not sequences, etc...
        try{
            log.debug(query);
            // LAST_INSERT_ID is kept per connection, so the insert and the key read share this
            // one; a second connection would not see the value.
            con = dataSource.getConnection();
            stmt = con.createStatement();
            stmt.execute(query.toString());
            if(stmt != null) {
                stmt.close();
            }

            String identityQuery = "SELECT LAST_INSERT_ID() AS " + IDENTITY_RESULT_NAME;
            log.debug(identityQuery);
            stmt = con.createStatement();
            rs = stmt.executeQuery(identityQuery);
            if(rs != null && rs.next()) {
                // The key is boxed as an Integer, as in the Oracle path; errors are logged and
                // rethrown, and the finally block closes all three resources.
                identity  = rs.getInt(IDENTITY_RESULT_NAME);
                rs.close();
            }

            if(stmt != null) {
                stmt.close();
            }
        } catch(SQLException e) {
            log.error("Unable to insert for oracle db: ", e);
            throw e;
        } finally {
            if(rs != null) {
                rs.close();
            }

            if(stmt != null) {
                stmt.close();
            }

            if(con != null) {
                con.close();
            }
        }

        return identity;
    }

    /**
     * Returns the last id of a certain object
     *
     * @param c An object class
     * @return An integer
     */
    public int generateLastId(Class c) {
        // The value is the current MAX of the id column, not a value taken from the database's key
        // generator.
        ObjectDbAccessMetadata mapMetadata = getMetadataBean(c);
        String query = "SELECT MAX(" + mapMetadata.getIdColumnName() + ") FROM " + mapMetadata.getTableName();

        int id = 0;
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try{
            log.debug(query);
            con = dataSource.getConnection();
            stmt = con.createStatement();
            rs = stmt.executeQuery(query);
            if(rs != null && rs.next()) {
                // getInt returns 0 when MAX is SQL NULL, so an empty table gives 0.
                id  = rs.getInt(1);
            }
        } catch(SQLException e) {
            // The exception is logged and swallowed, so callers also get 0 on failure; close
            // failures below are ignored so they cannot replace the result.
            log.error("Unable to insert for oracle db: ", e);
        } finally {
            if(rs != null) {
                try { rs.close(); } catch(SQLException se) {}
            }

            if(stmt != null) {
                try { stmt.close(); } catch(SQLException se) {}
            }

            if(con != null) {
                try { con.close(); } catch(SQLException se) {}
            }
        }

        return id;
    }


    /**
     * Saves all map entries for an object
     * @param data
     * @param metadata
     * @throws SQLException
     */
    private void saveMappings(BeanMap data, ObjectDbAccessMetadata metadata) throws SQLException {
        // The parent id must already be set; saveObject sets it before this runs.
        Object parentIdValue = data.get(metadata.getIdColumnName());

        // Each mapping table is cleared for this parent and then refilled, so a save replaces the
        // mapping rows instead of merging with them.
        for (MapDbAccessMetadata mapMetadata : metadata.getMapMetadataBeans()) {
            // first make sure any former mappings are deleted
            doUpdateOrSimpleInsert(generateDeleteSql(mapMetadata, parentIdValue));

            // now insert all new mapping entries, row by row
            int max = 999;
            // max starts at 999 only so the loop is entered. On row 0 it is reset from the
            // data-array sizes, each key overwriting the last, so the row count equals the size of
            // the last array read. Each data-array property must hold an ArrayList with at least
            // that many elements. Example: two arrays of 3 elements insert rows 0, 1 and 2, each
            // pairing the parent id with element rowIndex of every array.
            for(int rowIndex = 0; rowIndex<max; rowIndex++) {
                HashMap mappingRow = new HashMap();
                mappingRow.put(mapMetadata.getIdColumnName(), parentIdValue);

                for (String dataArrayVarName : mapMetadata.getDataArrayNames().keySet()) {
                    // first time thru here make sure we initialize the max
                    // value to use as an escape route
                    if(rowIndex == 0) {
                        max = ((ArrayList)data.get(dataArrayVarName)).size();
                        if(max == 0) {break;}
                    }
                    // get the column name and add its value to the mapping row
                    String dbColumnName = mapMetadata.getDataArrayNames().get(dataArrayVarName);
                    mappingRow.put(dbColumnName, ((ArrayList)data.get(dataArrayVarName)).get(rowIndex));
                }
                // if there were data values to save then save them
                // otherwise just exit - there is no data
                if(max>0) {
                    // only insert if there was data - yeah cheesy but works for now.
                    doUpdateOrSimpleInsert(generateInsertSql(mappingRow, mapMetadata));
                } else {
                    // An empty array set max to 0 on row 0, so nothing is inserted for this
                    // mapping table.
                    break;
                }
            }
        }
    }

    private void saveObject(BeanMap data, ObjectDbAccessMetadata metadata) throws SQLException {
        // isNew chooses between an INSERT with key read-back and an UPDATE by id.
        if (isNew(data, metadata)) {
            // this has to be done in this way (and not a transaction)
            // because some databases require special workarounds to return the IDENTITY value
            Object newId = doInsertAndReturnId(data, metadata);
            // BeanMap.put calls the setter, so the caller's bean now carries the generated key.
            data.put(metadata.getIdColumnName(), newId);
        } else {
            doUpdateOrSimpleInsert(generateUpdateSql(data, metadata));
        }
    }

    /**
     * Example with sampleSize 10 and table Photos: SQL Server gives SELECT TOP 10 * FROM Photos,
     * Oracle gives SELECT * FROM Photos WHERE ROWNUM <= 10, and MySQL gives SELECT * FROM Photos
     * limit 10.
     */
    private String generateSelectSql(int sampleSize, Class c) {
        switch (databaseType) {
            case SQLSERVER:
                return "SELECT TOP " + sampleSize + " * FROM " + getMetadataBean(c).getTableName();
            case ORACLE:
                return "SELECT * FROM " + getMetadataBean(c).getTableName() + " WHERE ROWNUM <= " + sampleSize;
            case MYSQL:
                return "SELECT * FROM " + getMetadataBean(c).getTableName() + " limit " + sampleSize;
            default:
                return null;
        }
    }

    private String generateSelectSql(Class c) {
        return "SELECT * FROM " + getMetadataBean(c).getTableName();
    }

    private String generateSelectSql(Class c, Object id) {
        return generateSelectSql(getMetadataBean(c), id);
    }

    /**
     * DbAccessMetadata covers both object and mapping metadata, so loadMappings also uses this
     * form to select mapping rows by parent id.
     */
    private String generateSelectSql(DbAccessMetadata metadata, Object id) {
        return "SELECT * FROM " + metadata.getTableName() + " WHERE " + metadata.getIdColumnName() + " = " + convertForSql(id);
    }

    /**
     * Keys are used as column names as given, and values go through convertForSql; an empty map
     * gives no WHERE and selects all rows. Example on SQL Server: {name="x"} gives SELECT * FROM
     * Photos WHERE name=N'x'.
     */
    private String generateSelectSql(Class c, Map<String, Object> params) {
        StringBuilder query = new StringBuilder("SELECT * FROM " + getMetadataBean(c).getTableName());
        String appendPrefix = " WHERE ";

        for(String key : params.keySet()) {
            query.append(appendPrefix + key + "=" + convertForSql(params.get(key)));
            appendPrefix = " AND ";
        }

        return query.toString();
    }


    /**
     * Sets every allowed column except the id (includeIdentity is false here) and matches the row
     * by its id value. Example: UPDATE Photos SET name=N'x', size=5 WHERE id=12.
     */
    private String generateUpdateSql(Map data, DbAccessMetadata metadata) {
        StringBuilder sb = new StringBuilder("UPDATE " + metadata.getTableName() + " SET ");
        String appendPrefix = "";
        for (Object key : data.keySet()) {
            if (addMemberVarToSqlStatement(data, metadata, key, false)) {
                sb.append(appendPrefix + key + "=" + convertForSql(data.get(key)));
                appendPrefix = ", ";
            }
        }
        sb.append(" WHERE " + metadata.getIdColumnName() + "=" + convertForSql(data.get(metadata.getIdColumnName())));
        String sql = sb.toString();
        log.debug("generateUpdateSql(..): " + sql);
        return sql;
    }

    protected String generateInsertSql(Map data, DbAccessMetadata metadata) {
        return generateInsertSql(data, metadata, false);
    }

    /**
     * Each value is written before its key is wrapped in the dialect's escape characters, and
     * names and values share appendPrefix so both lists stay aligned. Example on SQL Server:
     * INSERT INTO Photos ( [name], [size] ) VALUES( N'x', 5 ). For mapping metadata every map key
     * is written, so mapping rows also carry the parent id column.
     */
    protected String generateInsertSql(Map data, DbAccessMetadata metadata, boolean includeIdentity) {
        StringBuilder names = new StringBuilder("INSERT INTO " + metadata.getTableName() + " ( ");
        StringBuilder values = new StringBuilder(" ) VALUES( ");

        String appendPrefix = "";
        for(Object key : data.keySet()) {
            if(addMemberVarToSqlStatement(data, metadata, key, includeIdentity)) {
                values.append(appendPrefix + convertForSql(data.get(key)));
                if (databaseType.getColumnNameEscapePrefix() != null) {
                    key = databaseType.getColumnNameEscapePrefix() + key;
                }
                if (databaseType.getColumnNameEscapeSuffix() != null) {
                    key = key + databaseType.getColumnNameEscapeSuffix();
                }
                names.append(appendPrefix + key);
                appendPrefix = ", ";
            }
        }
        String query = names.toString() + values.toString() + " )";
        log.debug("generateInsertSql(..) query = " + query);

        return query;
    }

    /**
     * Deletes by id; a null id leaves out the WHERE clause and clears the whole table.
     */
    private String generateDeleteSql(DbAccessMetadata metadata, Object id) {
        return generateDeleteSql(metadata.getTableName(), metadata.getIdColumnName(), id);
    }

    /**
     *
     * @param tableName Table name
     * @param columnName Column name
     * @param value Value
     * @return
     */
    private String generateDeleteSql(String tableName, String columnName, Object value) {
        String query = "DELETE FROM " + tableName;
        if(columnName != null && value != null) {
            query += " WHERE " + columnName + " = " + convertForSql(value);
        }

        log.debug("generateDeleteSql(..): " + query);
        log.debug("generateDeleteSql(..): query = " + query);

        return query;
    }

    /**
     * A null or empty map yields an unconditional DELETE; deleteObjects(Class, Map) checks for
     * that before calling.
     */
    private String generateDeleteSql(String tableName, Map<String, Object> params) {
        StringBuilder query = new StringBuilder();
        query.append("DELETE FROM " + tableName);
            if(params != null && params.size() > 0) {
                query.append(" WHERE ");
                int index = 0;
                for (String key : params.keySet()) {
                    if(index != 0) {
                        query.append(" AND ");
                    }
                    query.append(key + " = " + convertForSql(params.get(key)));
                    index++;
                }
            }

        log.debug("query = " + query.toString());

        return query.toString();
    }

    private boolean isNew(BeanMap data, DbAccessMetadata metadata) {
        Object id = data.get(metadata.getIdColumnName());
        // Only an Integer id of 0 or below counts as unset, so a Long 0 or any String id leads to
        // an UPDATE. Example: Integer -1 inserts, Integer 5 updates.
        return id == null || (id instanceof Integer && ((Number)id).intValue() <= 0);
    }

    /**
     * includeIdentity only decides whether the id column is written.
     */
    private boolean addMemberVarToSqlStatement(Map data, DbAccessMetadata metadata, Object key, boolean includeIdentity) {
        if(metadata instanceof ObjectDbAccessMetadata) {
            if(includeIdentity && ((ObjectDbAccessMetadata)metadata).getIdColumnName().equals((String)key)) {
                // Otherwise an object column is written only when it is not the id, is not in the
                // exclude list, and has a type isAllowedType accepts; getType requires data to be
                // a BeanMap here.
                return true;
            }
            // object metadata -- only some columns can be saved
            return (!((ObjectDbAccessMetadata)metadata).getIdColumnName().equals((String)key) &&
                    !((ObjectDbAccessMetadata)metadata).getExcludeColumnNames().contains((String)key) &&
                    isAllowedType(((BeanMap)data).getType((String)key)));
        } else {
            // mapping metadata -- all columns are allowable
            return true;
        }
    }

    /**
     * Types are compared by class name and primitives pass; any other type, such as a List filled
     * by loadMappings, is left out of insert and update SQL.
     */
    private boolean isAllowedType(Class type) {
        return (type.isPrimitive() ||
                (type.getName().equals(Integer.class.getName())) ||
                (type.getName().equals(Long.class.getName())) ||
                (type.getName().equals(Boolean.class.getName())) ||
                (type.getName().equals(String.class.getName())) ||
                (type.getName().equals(StringBuffer.class.getName())) ||
                (type.getName().equals(StringBuilder.class.getName())) ||
                (type.getName().equals(Date.class.getName())) ||
                (type.getName().equals(SimpleDate.class.getName())) ||
                (type.getName().equals(Timestamp.class.getName())));
    }

    private String convertForSql(Object obj) {
        // Each type gets one literal form: null becomes NULL, text is quoted, a Date becomes a
        // quoted timestamp, a Boolean becomes 1 or 0, and anything else is written by toString
        // without quotes, e.g. 42 becomes 42.
        if(obj == null)                     return escapeNull();
        else if(obj instanceof CharSequence)return convertInput((CharSequence)obj);
        else if(obj instanceof Date)        return convertInput((Date)obj);
        else if(obj instanceof Boolean)     return convertInput((Boolean)obj);
        else                                return obj + "";
    }

    protected String escapeNull() {
        return SQL_NULL_VALUE;
    }

    /**
     * Example: O'Brien becomes N'O''Brien' on SQL Server, where N marks a Unicode literal, and
     * 'O''Brien' on Oracle. On MySQL backslashes are also doubled after the quotes are doubled, so
     * a\b becomes 'a\\b'.
     */
    protected String convertInput(CharSequence input) {
        switch (databaseType) {
            case SQLSERVER:
                return "N'" + escapeForSql(input) + "'";
            case ORACLE:
                return "'" + escapeForSql(input) + "'";
            case MYSQL:
                // MySQL also treats backslashes as escape characters in string literals
                return "'" + escapeForSql(input).replace("\\", "\\\\") + "'";
            default:
                return null;
        }
    }

    protected String escapeForSql(CharSequence input) {
        // replaceAll takes a regex, but a single quote has no special meaning there, so each '
        // simply becomes ''; input must not be null.
        return input.toString().replaceAll("'", "''");
    }

    protected String convertInput(Boolean input) {
        // A null Boolean never reaches this through convertForSql, which turns null into NULL
        // first.
        return input ? "1" : "0";
    }

    String convertInput(Date input) {
        // Only an exact java.util.Date is converted; subclasses such as Timestamp keep their own
        // toString. Timestamp.toString gives the form yyyy-mm-dd hh:mm:ss.fffffffff, which the
        // CharSequence overload then quotes for the dialect.
        if (input.getClass() == Date.class) {
            input = new Timestamp(input.getTime());
        }
        switch(databaseType) {
            case SQLSERVER:
                return convertInput(input.toString());
            case ORACLE:
                return convertInput(input.toString());
            case MYSQL:
                return convertInput(input.toString());
            default:
                return null;
        }
    }

    // ** Metadata methods

    /**
     *
     * @param c Class object
     * @return
     */
    protected ObjectDbAccessMetadata getMetadataBean(Class c) {
        // Example: class com.example.Photo is looked up as "com.example.Photo_Metadata"; a class
        // with no entry gets a new bean.
        ObjectDbAccessMetadata metadata = metadataBeans.get(c.getName() + METADATA_BEAN_SUFFIX);
        if(metadata == null) {
            metadata = new ObjectDbAccessMetadata();
        }
        
        // Defaults are filled in once, after which the bean is marked as having no nulls and
        // stored under the same key, so later calls return it unchanged; metadataBeans must be set
        // before this runs.
        if(metadata.hasNulls()) {
            deNullMetadata(metadata, c);
            metadataBeans.put(c.getName() + METADATA_BEAN_SUFFIX, metadata);
        }

        return metadata;
    }

    private void deNullMetadata(ObjectDbAccessMetadata metadata, Class c) {
        // fill in defaults for every field that is not set
        if(metadata.getClassName() == null) {
            metadata.setClassName(c.getName());
        }
        if(metadata.getTableName() == null) {
            // The table name defaults to the simple class name, with "s" added unless the class
            // name already ends in "s": Photo gives Photos, Status stays Status.
            if(c.getName().endsWith("s")) {
                metadata.setTableName(c.getSimpleName());
            } else {
                metadata.setTableName(c.getSimpleName() + "s");
            }
        }
        if(metadata.getIdColumnName() == null) {
            metadata.setIdColumnName("id");
        }
        if(metadata.getExcludeColumnNames() == null) {
            metadata.setExcludeColumnNames(new ArrayList());
        }
        if(metadata.getMapMetadataBeans() == null) {
            metadata.setMapMetadataBeans(new ArrayList());
        }
        // Relies on the table name set just above, e.g. Photos gives Photos_seq, which the Oracle
        // insert path reads.
        if(StringUtils.isEmpty(metadata.getIdentitySequenceName())) {
            metadata.setIdentitySequenceName(metadata.getTableName() + "_seq");
        }

        metadata.setHasNulls(false);
    }


    //** Setters

    public Map<String, ObjectDbAccessMetadata> getMetadataBeans() {
        return metadataBeans;
    }

    public void setMetadataBeans(Map<String, ObjectDbAccessMetadata> metadataBeans) {
        this.metadataBeans = metadataBeans;
        
        // Only logs the table names; the map itself is stored as given. A key such as
        // "com.example.Photo_Metadata" is logged as "Photo_Metadata".
        for(String key : metadataBeans.keySet()){
            log.debug("Object Metadata bean: " + key.substring(key.lastIndexOf(".")+1) + ", table=" + metadataBeans.get(key).getTableName() + " set...");
            StringBuilder logEntry = new StringBuilder("...with Mapping Metadata Beans for: ");
            if(metadataBeans.get(key).getMapMetadataBeans() != null) {
                for(MapDbAccessMetadata map : metadataBeans.get(key).getMapMetadataBeans()) {
                    logEntry.append(map.getTableName() + "  ");
                }
            }
            else {
                logEntry.append(" no mappings.");
            }
            log.debug(logEntry);
        }
    }

    /**
     * Opens one connection only to read the product name, and try-with-resources closes it. A type
     * already set, e.g. by setDatabaseType from the application context, is kept, so that setter
     * must run first to override detection.
     */
    @Autowired
    public void setDataSource(DataSource dataSource) throws SQLException {
        String productName;
        try (Connection con = dataSource.getConnection()) {
            productName = con.getMetaData().getDatabaseProductName();
        }
        log.debug("Database Product Name = " + productName);

        if(databaseType == null) {
            setDatabaseType(productName);
        }

        this.dataSource = dataSource;
    }

    /**
     * Upper-cases the name and takes the first enum constant whose pattern matches: "SQL Server"
     * gives SQLSERVER, "MySQL" gives MYSQL, "Oracle" gives ORACLE. With no match the type is left
     * as it was.
     */
    public void setDatabaseType(String rawDatabaseType) {
        for( DatabaseType type : DatabaseType.values() ) {
            if(rawDatabaseType.toUpperCase().matches(type.getMatcher())) {
                log.debug("Setting database type (from DB product name or app context) = " + type.toString());
                setDatabaseType(type);
                break;
            }
        }
    }

    /**
     * Changes the table names built by constrcutMediaObjectDataQuery from then on.
     */
    public void setObjectDataTablePrefix(String objectDataTablePrefix) {
        this.objectDataTablePrefix = objectDataTablePrefix;
    }

    public void setDatabaseType(DatabaseType databaseName) {
        this.databaseType = databaseName;
    }
}
