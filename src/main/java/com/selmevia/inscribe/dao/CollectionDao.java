/*
 * Each public method takes its own connection from the DataSource set on BaseDao and closes it in
 * finally, unlike the DAOs here that use a caller's connection. Writes marshal the whole
 * Collection to XML with one lazily built JAXBContext. Reads select only the XML column and
 * unmarshal it, so the id and name columns serve only to find and sort rows. Rows are matched on
 * the string form of the collection's LunaCollectionId, except getCollectionById, which uses the
 * numeric unique id.
 */
package com.selmevia.inscribe.dao;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Singleton DAO for the library's collections. A collection is kept whole as its JAXB XML, beside
 * its id and name, one row a collection.
 */
public class CollectionDao extends BaseDao {
	private static CollectionDao thisInstance = null;
	private static String collectionTable = "LL_COLLECTIONS";
	/**
	 * Built once by context() and shared by every marshal and unmarshal call.
	 */
	private static JAXBContext jaxbContext;

	private CollectionDao() {
	}

	public static CollectionDao getInstance() {
		if (thisInstance == null) {
			synchronized (CollectionDao.class) {
				if (thisInstance == null) {
					thisInstance = new CollectionDao();
				}
			}
		}
		return thisInstance;
	}

	public void setCollectionTable(String collectionTable) {
		CollectionDao.collectionTable = collectionTable;
	}

	/**
	 * The method is synchronized, so concurrent first calls build a single context. Marshallers
	 * and unmarshallers are made fresh on each call, since JAXB contexts may be shared across
	 * threads but marshallers and unmarshallers may not.
	 */
	private static synchronized JAXBContext context() throws JAXBException {
		if (jaxbContext == null) {
			jaxbContext = JAXBContext.newInstance(Collection.class);
		}
		return jaxbContext;
	}

	private static String toXml(Collection collection) throws JAXBException {
		StringWriter writer = new StringWriter();
		context().createMarshaller().marshal(collection, writer);
		return writer.toString();
	}

	private static Collection fromXml(String xml) throws JAXBException {
		return (Collection) context().createUnmarshaller().unmarshal(new StringReader(xml));
	}

	/**
	 * Stores the numeric unique id and the string id side by side; what happens on a duplicate id
	 * is left to the database.
	 */
	public void createNewCollection(Collection collection) throws Exception {
		Connection conn = getConnection();
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement("INSERT INTO " + collectionTable
					+ " (uniqueCollectionId, lunaCollectionId, collectionName, collectionXml) VALUES (?, ?, ?, ?)");
			pstmt.setInt(1, collection.getId().getUniqueCollectionId());
			pstmt.setString(2, collection.getId().toString());
			pstmt.setString(3, collection.getCollectionName());
			pstmt.setString(4, toXml(collection));
			pstmt.executeUpdate();
		} finally {
			closeResources(pstmt);
			closeConnection(conn);
		}
	}

	/**
	 * Matches on the string id; when no row matches, nothing is written and nothing is reported.
	 */
	public void updateCollection(Collection collection) throws Exception {
		Connection conn = getConnection();
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement("UPDATE " + collectionTable
					+ " SET collectionName = ?, collectionXml = ? WHERE lunaCollectionId = ?");
			pstmt.setString(1, collection.getCollectionName());
			pstmt.setString(2, toXml(collection));
			pstmt.setString(3, collection.getId().toString());
			pstmt.executeUpdate();
		} finally {
			closeResources(pstmt);
			closeConnection(conn);
		}
	}

	/**
	 * The SPS map is kept in the collection's XML, so this writes the collection as it is now; a
	 * collection not stored yet is left alone.
	 */
	public void updateSps(Collection collection) throws Exception {
		updateCollection(collection);
	}

	public void deleteCollection(Collection collection) throws Exception {
		Connection conn = getConnection();
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement("DELETE FROM " + collectionTable + " WHERE lunaCollectionId = ?");
			pstmt.setString(1, collection.getId().toString());
			pstmt.executeUpdate();
		} finally {
			closeResources(pstmt);
			closeConnection(conn);
		}
	}

	public Collection getCollectionById(int uniqueCollectionId) throws Exception {
		List<Collection> found = select("WHERE uniqueCollectionId = ?", uniqueCollectionId);
		return found.isEmpty() ? null : found.get(0);
	}

	public Collection getCollectionByLunaCollectionId(String lunaCollectionId) throws Exception {
		// The string is parsed into a LunaCollectionId and printed back, so the lookup uses the
		// same form that the writes stored through toString.
		List<Collection> found = select("WHERE lunaCollectionId = ?", new LunaCollectionId(lunaCollectionId).toString());
		return found.isEmpty() ? null : found.get(0);
	}

	public List<Collection> getAllCollections() throws Exception {
		// The clause text here holds only the ordering and binds no values.
		return select("ORDER BY uniqueCollectionId");
	}

	/**
	 * The text in the where parameter starts with WHERE or ORDER BY and is appended as it is. A
	 * row whose XML cannot be unmarshalled throws a JAXBException, so no list is returned at all.
	 */
	private List<Collection> select(String where, Object... values) throws Exception {
		List<Collection> collections = new ArrayList<Collection>();
		Connection conn = getConnection();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement("SELECT collectionXml FROM " + collectionTable + " " + where);
			for (int i = 0; i < values.length; i++) {
				pstmt.setObject(i + 1, values[i]);
			}
			rs = pstmt.executeQuery();
			while (rs.next()) {
				collections.add(fromXml(rs.getString(1)));
			}
		} finally {
			closeResources(pstmt, rs);
			closeConnection(conn);
		}
		return collections;
	}
}
