/*
 * Reads the external media rows whose source is 'Luna' and whose originating URL is null, builds
 * one Media per row with its resolution URLs, and groups the results by owner id. Each URL is
 * checked against the collection's SPS entries. On a match, the part of the URL after the SPS
 * prefix is stored under that SPS number; otherwise the full URL is stored under SPS 0. The table
 * name lives in a static field set through an instance setter, and it must be set before querying
 * because it is spliced into the SQL text.
 */
package com.selmevia.inscribe.dao;

import com.talrabex.insight.server.ImageFile;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.Sps;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ExternalMediaDao extends BaseDao {
	private static ExternalMediaDao thisInstance = null;
	private static final Logger logger = Logger.getLogger(ExternalMediaDao.class);
	
	/**
	 * Static, so every caller of the single instance shares one table name; it is concatenated
	 * into the SQL rather than bound as a parameter.
	 */
	private static String externalMediaTable;
	
	/**
	 * Creates the one instance lazily on first call, checking again inside the class lock so that
	 * two racing callers build it only once.
	 */
	public static ExternalMediaDao getInstance() {
		if (thisInstance == null) {
			synchronized (ExternalMediaDao.class) {
				if (thisInstance == null) {
					thisInstance = new ExternalMediaDao();
				}
			}
		}
		return thisInstance;
	}
	
	// Ensure singleton instance:
	private ExternalMediaDao() { }

   	/**
   	 * Keys are objectOwnerId values, and each list holds that owner's media in mediaId order, as
   	 * the ORDER BY gives them. An empty map comes back when no row matches.
   	 */
   	public Map<String, List<Media>> getMyUploadsMedia(Collection coll, Connection conn) throws SQLException {
   		StringBuilder sql = new StringBuilder("SELECT A.mediaId, A.displayTitle, A.urlSize0, A.urlSize1, A.urlSize2, A.urlSize3, A.urlSize4, A.urlSize5,");
		sql.append(" A.urlSize6, A.urlSize7, A.urlSize8, A.format,");
		sql.append(" A.mediaType, A.displayTitle, A.description, A.copyright, A.objectOwnerId FROM ");
		sql.append(externalMediaTable).append(" A ");

		sql.append(" WHERE (A.mediaSource='Luna' AND A.originatingUrl IS NULL )") ;
		sql.append(" ORDER BY A.objectOwnerId, A.mediaId");
		
		
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Map<String,List<Media>> userMediaList = new HashMap<String,List<Media>>();
		Map<String,Sps> spsMap = coll.getSpsMap();
		
		try {
			pstmt=conn.prepareStatement(sql.toString());
			rs=pstmt.executeQuery();
	
			if (rs != null) {
				while (rs.next()) {
					boolean spsMatched;
					String userId = rs.getString("objectOwnerId");
					String mediaType = rs.getString("mediaType");
					String fileName = null;
					String url;
					
					Media media = new Media(coll.getId(), rs.getLong("mediaId"),
											ImageFile.getMediaTypeToInt(mediaType), null, null);
					
					// Any type other than "Image" keeps only urlSize3, and that URL is always
					// recorded as resolution index 2.
					if (!mediaType.equals("Image")) {
						url = rs.getString("urlSize3");
						fileName = url.substring(url.lastIndexOf("/"));
						spsMatched = false;
						for (Map.Entry<String, Sps> spsEntry : spsMap.entrySet()) {
	    	    	 		if (StringUtils.isNotEmpty(spsEntry.getValue().getUrl())
	    	    	 			&& url.startsWith(spsEntry.getValue().getUrl())) {
	    	    	 			media.addImageResolution(spsEntry.getValue().getSpsNum(),
									 url.substring(spsEntry.getValue().getUrl().length()),
									 2, spsEntry.getValue().getFormat(), -1, -1);
	    	    	 			
	    	    	 			spsMatched = true;
	    	    	 			break;
	    	    	 		}
	    	        	}
						
						if (!spsMatched) {
	    	    			// Could not find a matching SPS, so add without an
	    	    			// associated SPS number:
	    	    			media.addImageResolution(0, url, 2, null, -1, -1);
						}
					} else {
						
						// Walks sizes 0 to 8 and stores each one at its own index. The loop stops
						// at the first empty URL, so any later sizes are ignored even when they
						// are filled.
						for (int i=0; i<9; i++) {
							url = rs.getString("urlSize"+i);
							
							// Use the last non-empty URL among the first five sizes as the filename:
							if  (mediaType.equals("Image") && i < 5 && StringUtils.isNotEmpty(url)) {
								fileName = url;
								fileName = fileName.substring(fileName.lastIndexOf("/"));
							}
							
							if (!StringUtils.isNotEmpty(url)) {
								break;
							}
			
							spsMatched = false;
							for (Map.Entry<String, Sps> spsEntry : spsMap.entrySet()) {
			    	    	 	   if (StringUtils.isNotEmpty(spsEntry.getValue().getUrl())
			    	    	 		   && url.startsWith(spsEntry.getValue().getUrl())) {
			    	    	 			media.addImageResolution(spsEntry.getValue().getSpsNum(),
											 url.substring(spsEntry.getValue().getUrl().length()),
											 i, spsEntry.getValue().getFormat(), -1, -1);
			    	    	 		   
			    	    	 		   spsMatched = true;
			    	    	 		   break;
			    	    	 	   }
				        	}
							
							if (!spsMatched) {
			    	    			// Could not find a matching SPS, so add without an
			    	    			// associated SPS number:
			    	    			media.addImageResolution(0, url, i, null, -1, -1);
							}
						}
					}
					media.setFileName(fileName);
					media.setTitle(rs.getString("displayTitle"));
					media.setDescription(rs.getString("description"));
					media.setCopyright(rs.getString("copyright"));
					// Creates the owner's list the first time that owner appears, so later rows
					// for the same owner append to it.
					List<Media> mediaList = userMediaList.get(userId);
					if (mediaList == null) {
						mediaList = new ArrayList<Media>();
						userMediaList.put(userId, mediaList);
					}
					
					mediaList.add(media);
				}
			}
		} finally {
			closeResources(pstmt, rs);
		}
		return userMediaList;
   	}
   	
   	//////////////
   	// GETTERS AND SETTERS:
	
	public String getExternalMediaTable() {
		return externalMediaTable;
	}

	/**
	 * Writes the static field, so the change applies to every user of the singleton.
	 */
	public void setExternalMediaTable(String externalMediaTable) {
		ExternalMediaDao.externalMediaTable = externalMediaTable;
	}
}
