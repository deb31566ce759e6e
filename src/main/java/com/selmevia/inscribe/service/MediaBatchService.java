/*
 * Coordinates media batches and their elements between callers and the batch, element and
 * image-file DAOs, opening one connection per call and closing it in a finally block. Reads fetch
 * a batch and, depending on the method, attach its elements on the same connection. Writes switch
 * off auto-commit so a batch row, its element rows and any file rows commit or roll back together.
 * createNewBatchStatus derives a batch status from the in-memory element statuses, and when a
 * batch becomes ready, notifyBatchChanged calls every registered listener and then saves status 4.
 * reNotifyBatchChangesOnStartup replays that notification for batches stored in statuses 3, 4 or
 * 5.
 */
package com.selmevia.inscribe.service;

import com.selmevia.inscribe.dao.CcMediaBatchDao;
import com.selmevia.inscribe.dao.CcMediaBatchElementsDao;
import com.selmevia.inscribe.dao.ImageFileDao;
import com.selmevia.inscribe.domain.BatchChangeListener;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.insight.core.domain.User;
import com.selmevia.security.permission.PermissionManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

public class MediaBatchService {
	
	private static final Logger logger = Logger.getLogger(MediaBatchService.class);
	
	/**
	 * Shared by notifyBatchChanged and reNotifyBatchChangesOnStartup, which call each listener in
	 * the order it was added through addBatchChangeListener.
	 */
	private List<BatchChangeListener> listeners = new ArrayList<BatchChangeListener>();
	
	public MediaBatchService() {
		initialize();
	}
	
	public void initialize() {
	}
	
	public void addBatchChangeListener(BatchChangeListener listener) {
		this.listeners.add(listener);
	}
	
	/**
	 * Loads the batch and, if found, attaches its elements on the same connection through
	 * getAllBatchElements, where getMediaBatchById uses getBatchElements. Returns null when no
	 * batch matches, and then no element query runs.
	 */
	public MediaBatch getMediaBatchByBatchId(long id, Collection collection) throws SQLException {
		Connection conn = null;
		MediaBatch mediaBatch = null;
		CcMediaBatchDao mediaBatchDao = CcMediaBatchDao.getInstance();
		
		try {
			conn = mediaBatchDao.getConnection();
			
			mediaBatch = CcMediaBatchDao.getInstance().getMediaBatchByBatchId(id, collection, conn);
			if (mediaBatch != null) {
				mediaBatch.setBatchElements(CcMediaBatchElementsDao.getInstance().getAllBatchElements(id, collection.getId(), conn));
			}
		} finally {
			// Runs on every path, including when a DAO call throws, so the connection is always
			// handed back to closeConnection.
			mediaBatchDao.closeConnection(conn);
		}
		
		return mediaBatch;
	}
	
	public MediaBatch getMediaBatchById(long id, Collection collection) throws SQLException {
		Connection conn = null;
		MediaBatch mediaBatch = null;
		CcMediaBatchDao mediaBatchDao = CcMediaBatchDao.getInstance();
		
		try {
			conn = mediaBatchDao.getConnection();
			
			mediaBatch = CcMediaBatchDao.getInstance().getMediaBatchByBatchId(id, collection, conn);
			if (mediaBatch != null) {
				mediaBatch.setBatchElements(CcMediaBatchElementsDao.getInstance().getBatchElements(id, collection.getId(), conn));
			}
		} finally {
			mediaBatchDao.closeConnection(conn);
		}
		
		return mediaBatch;
	}
	
	/**
	 * With lazyLoad true the batch is returned without elements being set here, so the element
	 * query is skipped when only the batch row is needed.
	 */
	public MediaBatch getMediaBatchById(long id, Collection collection, boolean lazyLoad) throws SQLException {
		Connection conn = null;
		MediaBatch mediaBatch = null;
		CcMediaBatchDao mediaBatchDao = CcMediaBatchDao.getInstance();
		
		try {
			conn = mediaBatchDao.getConnection();
			
			mediaBatch = CcMediaBatchDao.getInstance().getMediaBatchByBatchId(id, collection, conn);
			if (mediaBatch != null && !lazyLoad) {
				mediaBatch.setBatchElements(CcMediaBatchElementsDao.getInstance().getBatchElements(id, collection.getId(), conn));
			}
		} finally {
			mediaBatchDao.closeConnection(conn);
		}
		
		return mediaBatch;
	}
	
	public MediaBatch getMediaBatchByName(String name, Collection collection) throws SQLException {
		Connection conn = null;
		MediaBatch mediaBatch = null;
		CcMediaBatchDao mediaBatchDao = CcMediaBatchDao.getInstance();
		
		try {
			conn = mediaBatchDao.getConnection();
			
			mediaBatch = CcMediaBatchDao.getInstance().getMediaBatchByName(name, collection, conn);
			if (mediaBatch != null) {
				// The element query uses the id read from the found batch, because the caller
				// supplies only a name.
				mediaBatch.setBatchElements(CcMediaBatchElementsDao.getInstance().getBatchElements(mediaBatch.getBatchId(), collection.getId(), conn));
			}
		} finally {
			mediaBatchDao.closeConnection(conn);
		}
		
		return mediaBatch;
	}
	
	/**
	 * Unlike the two-argument overload, this one does not attach elements to the batch it returns.
	 */
	public MediaBatch getMediaBatchByName(String name, int batchType, Collection collection) throws SQLException {
		Connection conn = null;
		MediaBatch mediaBatch = null;
		CcMediaBatchDao mediaBatchDao = CcMediaBatchDao.getInstance();
		
		try {
			conn = mediaBatchDao.getConnection();
			
			mediaBatch = CcMediaBatchDao.getInstance().getMediaBatchByName(name, batchType, collection, conn);
		} finally {
			mediaBatchDao.closeConnection(conn);
		}
		
		return mediaBatch;
	}
	
	/**
	 * Writes the batch row, and only when updateBatch returns true does it upsert each element: a
	 * positive element id updates the existing row, and any other id inserts a new row. If
	 * updateBatch returns false, the commit still runs and the method still returns true. As a
	 * static synchronized method it locks the class object, which it shares with the other static
	 * writers but not with the instance-synchronized methods.
	 */
	public static synchronized boolean updateMediaBatch(MediaBatch mediaBatch) throws SQLException {
		Connection conn = null;
		CcMediaBatchDao mediaBatchDao = CcMediaBatchDao.getInstance();
		try {
			conn = mediaBatchDao.getConnection();
			// A missing connection is raised as an SQLException, so callers see the same exception
			// type as for a database error.
			if (conn == null) {
				throw new SQLException("Connection is null");
			}
			// With auto-commit off, the batch row and every element write form one transaction.
			conn.setAutoCommit(false);
			
			if (CcMediaBatchDao.getInstance().updateBatch(mediaBatch, conn)) {
				CcMediaBatchElementsDao mediaBatchElementDao = CcMediaBatchElementsDao.getInstance();
				for (MediaBatchElement batchElement : mediaBatch.getBatchElements()) {
					if (batchElement.getBatchElementId() > 0) {
						mediaBatchElementDao.updateMediaBatchElement(mediaBatch.getBatchId(), batchElement, conn);
					} else {
						mediaBatchElementDao.addCcMediaBatchElement(mediaBatch.getBatchId(), batchElement, conn);
					}
				}
			}
			
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
			System.out.println("Error while creating media batch " + e.toString());
			// Rollback undoes any element writes already made before the original exception is
			// rethrown to the caller.
			try {
				conn.rollback();
			} catch (Exception rollBackException) {
				rollBackException.printStackTrace();
			}
			throw e;
		} finally {
			mediaBatchDao.closeConnection(conn);
		}		
		
		return true;
	}

	
	/**
	 * Uses the same transaction pattern as updateMediaBatch but changes only the batch name,
	 * through updateBatchName.
	 */
	public static synchronized boolean updateMediaBatchName(MediaBatch mediaBatch) throws SQLException {
		Connection conn = null;
		CcMediaBatchDao mediaBatchDao = CcMediaBatchDao.getInstance();
		try {
			conn = mediaBatchDao.getConnection();
			if (conn == null) {
				throw new SQLException("Connection is null");
			}
			conn.setAutoCommit(false);
			
			CcMediaBatchDao.getInstance().updateBatchName(mediaBatch, conn);
			
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
			System.out.println("Error while creating media batch " + e.toString());
			try {
				conn.rollback();
			} catch (Exception rollBackException) {
				rollBackException.printStackTrace();
			}
			throw e;
		} finally {
			mediaBatchDao.closeConnection(conn);
		}		
		
		return true;
	}
	
	
	/**
	 * Uses its own connection, separate from any transaction a caller may hold open.
	 */
	public static int getMediaBatchStatus(long batchId) throws SQLException {
		Connection conn = null;
		int status = -1;
		CcMediaBatchDao mediaBatchDao = CcMediaBatchDao.getInstance();
		try {
			conn = mediaBatchDao.getConnection();
			
			status = CcMediaBatchDao.getInstance().getBatchStatus(batchId, conn);
			
		}  finally {
			mediaBatchDao.closeConnection(conn);
		}		
		
		return status;
	}
	
	/**
	 * Persists only the status currently set on mediaBatch. createNewBatchStatus and
	 * notifyBatchChanged set that field first and then call this.
	 */
	public static synchronized boolean updateMediaBatchStatus(MediaBatch mediaBatch) throws SQLException {
		Connection conn = null;
		CcMediaBatchDao mediaBatchDao = CcMediaBatchDao.getInstance();
		try {
			conn = mediaBatchDao.getConnection();
			if (conn == null) {
				throw new SQLException("Connection is null");
			}
			conn.setAutoCommit(false);
			
			CcMediaBatchDao.getInstance().updateBatchStatus(mediaBatch, conn);
			
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
			System.out.println("Error while creating media batch " + e.toString());
			try {
				conn.rollback();
			} catch (Exception rollBackException) {
				rollBackException.printStackTrace();
			}
			throw e;
		} finally {
			mediaBatchDao.closeConnection(conn);
		}		
		
		return true;
	}
	
	
	/**
	 * Deletes one element row in its own transaction. When either id is zero or negative, nothing
	 * is written and the method still returns true.
	 */
	public static synchronized boolean deleteBatchElement(long batchId, long batchElementId) throws SQLException {
		Connection conn = null;
		CcMediaBatchDao mediaBatchDao = CcMediaBatchDao.getInstance();
		try {
			
		    conn = mediaBatchDao.getConnection();
		    if (conn == null) {
			    throw new SQLException("Connection is null");
		    }
		    
		    if (batchId > 0 && batchElementId > 0) {
			    conn.setAutoCommit(false);
			    CcMediaBatchElementsDao mediaBatchElementDao = CcMediaBatchElementsDao.getInstance();
			    mediaBatchElementDao.deleteMediaBatchElementById(batchId, batchElementId, conn);

			    conn.commit();
		    }
			
		    return true;
			
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (Exception rollBackException) {
				rollBackException.printStackTrace();
			}
			throw e;
		} finally {
			mediaBatchDao.closeConnection(conn);
		}		
		
		
	}
	
	/**
	 * Removes the supplementary file that matches the element's source file name for srcMedia,
	 * then handles the element by type. A SUPPL element row is deleted. Any other type keeps its
	 * row, has its cloud upload fields reset to the not-started state and is rewritten. All of
	 * these writes share one transaction.
	 */
	public static synchronized boolean deleteSupplBatchElement(long batchId, Media srcMedia, MediaBatchElement supplElement, LunaCollectionId lunaCollectionId) throws SQLException {
		Connection conn = null;
		CcMediaBatchDao mediaBatchDao = CcMediaBatchDao.getInstance();
		try {
			
		    conn = mediaBatchDao.getConnection();
		    if (conn == null) {
			    throw new SQLException("Connection is null");
		    }
		    
		    // A non-positive batch id or element id skips every write, and the method returns
		    // true.
		    if (batchId > 0 && supplElement.getBatchElementId() > 0) {
			    CcMediaBatchElementsDao mediaBatchElementDao = CcMediaBatchElementsDao.getInstance();
			    ImageFileDao imageFileDao = ImageFileDao.getInstance();
			    
			    conn.setAutoCommit(false);

			    imageFileDao.deleteSupplFileByName(srcMedia.getMediaId(), lunaCollectionId, supplElement.getSrcFileName(), conn);
			    if (supplElement.getElementType().equals("SUPPL")) {
				    mediaBatchElementDao.deleteMediaBatchElementById(batchId, supplElement.getBatchElementId(), conn);
			    } else {
			    	supplElement.setGoogleCloudLastCheckTime(null);
			    	supplElement.setGoogleCloudStatus(MediaBatchElement.CLOUD_UPLOAD_NOT_STARTED);
			    	supplElement.setGoogleCloudUploadTime(null);
			    	supplElement.setCrc32c(null);
			    	mediaBatchElementDao.updateMediaBatchElement(batchId, supplElement, conn);
			    	// For a SOURCE element, the media's SOURCE resolution is also removed. The
			    	// first image file whose format is SOURCE is the one passed to
			    	// deleteMediaResolution.
			    	if (supplElement.getElementType().equals("SOURCE")) {
			    		ImageResFile srcResFile = null;
			    		for (ImageResFile imageResFile : srcMedia.getImageFiles()) {
			    			if (imageResFile.getFormat().equals("SOURCE")) {
			    				srcResFile = imageResFile;
			    				break;
			    			}
			    		}
			    		imageFileDao.deleteMediaResolution(srcMedia.getMediaId(), srcResFile, lunaCollectionId, conn);
			    	}
			    }
			    
			    conn.commit();
		    }
			
		    return true;
			
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (Exception rollBackException) {
				rollBackException.printStackTrace();
			}
			throw e;
		} finally {
			mediaBatchDao.closeConnection(conn);
		}		
		
		
	}
	
	/**
	 * Syncs the element list to the database and may stop the batch. A null or empty list deletes
	 * all element rows of the batch and also counts as no element running. Otherwise each element
	 * is updated or inserted according to its id. An element counts as running when its status is
	 * anything other than 1, 2 or 4. Example: statuses [4, 1] with a stored batch status of 2
	 * leave no element running, so the batch is set to 7. Statuses [4, 3] leave the batch status
	 * untouched.
	 */
	public static synchronized boolean updateBatchElement(MediaBatch mediaBatch) throws SQLException {
		Connection conn = null;
		CcMediaBatchDao mediaBatchDao = CcMediaBatchDao.getInstance();
		boolean isBatchRunning = false;
		try {
			conn = mediaBatchDao.getConnection();
			if (conn == null) {
				throw new SQLException("Connection is null");
			}
			
			if (mediaBatch.getBatchId() > 0) {
				conn.setAutoCommit(false);
				
				CcMediaBatchElementsDao mediaBatchElementDao = CcMediaBatchElementsDao.getInstance();
				if (mediaBatch.getBatchElements() == null || mediaBatch.getBatchElements().size() == 0) {
					mediaBatchElementDao.deleteMediaBatchElementByBatchId(mediaBatch.getBatchId(), conn);
				} else {
					
					for (MediaBatchElement batchElement : mediaBatch.getBatchElements()) {
						logger.warn("################################       Batch Element status: " + batchElement.getElementStatus());
						if (batchElement.getElementStatus() != 4 &&
								batchElement.getElementStatus() != 2 &&
								batchElement.getElementStatus() != 1) {

							isBatchRunning = true;
						}
						if (batchElement.getBatchElementId() > 0) {
							mediaBatchElementDao.updateMediaBatchElement(mediaBatch.getBatchId(), batchElement, conn);
						} else {
							mediaBatchElementDao.addCcMediaBatchElement(mediaBatch.getBatchId(), batchElement, conn);
						}
					}
					
				}
				
				if (isBatchRunning == false) {
					int existingStatus = mediaBatchDao.getBatchStatus(mediaBatch.getBatchId(), conn);
					// Only a stored status of 2 or lower is replaced, so a batch already at a
					// higher status, such as 3 or 4, keeps it.
					if (existingStatus <= 2) {
						mediaBatch.setBatchStatus(7); // 7 - no element left running, batch stopped
						// This status write uses this method's connection, so it commits or
						// rolls back together with the element writes.
						mediaBatchDao.updateBatchStatus(mediaBatch, conn);
					}
				}
				
				
				conn.commit();
			}
			
			return true;
		
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (Exception rollBackException) {
				rollBackException.printStackTrace();
			}
			throw e;
		} finally {
			mediaBatchDao.closeConnection(conn);
		}		
		
	}
	
	/**
	 * Derives the new status from the in-memory elements, not the stored rows, and writes it
	 * through separate connections. Example: no elements gives status 0 with no notification.
	 * Elements [4, 2] with stored status 1 give status 3 and notify the listeners, which then
	 * leads to status 4. An element with status 3 and a stored status of 0 gives status 2. Nothing
	 * happens when the batch id is zero or negative.
	 */
	public void createNewBatchStatus(MediaBatch mediaBatch, Collection collection, User user) throws SQLException {
		boolean isBatchRunning = false;
		boolean isBatchEmpty = false;
		if (mediaBatch.getBatchId() > 0) {
			if (mediaBatch.getBatchElements() == null || mediaBatch.getBatchElements().size() == 0) {
				isBatchEmpty = true;
			} else {
				for (MediaBatchElement batchElement : mediaBatch.getBatchElements()) {
					logger.warn("################################       Batch Element status: " + batchElement.getElementStatus());
					if (batchElement.getElementStatus() != 4 &&
							batchElement.getElementStatus() != 2 &&
							batchElement.getElementStatus() != 1) {

						isBatchRunning = true;
					}
				}

			}
			
			// The stored status is fetched on its own connection, and each status write below
			// opens another one, so this read and the later write are separate transactions.
			int existingStatus = MediaBatchService.getMediaBatchStatus(mediaBatch.getBatchId());

			if (isBatchRunning == false) {
				logger.warn("################################       isBatchRunning NO ");
				
				if (isBatchEmpty) {
					mediaBatch.setBatchStatus(0);
					MediaBatchService.updateMediaBatchStatus(mediaBatch);
					// do not notify batcher if there are no elements
				} else {
					// only move to ready when the stored status is at most running
					if (existingStatus <= 2) { 
						mediaBatch.setBatchStatus(3); // 3 - ready on batchers
						MediaBatchService.updateMediaBatchStatus(mediaBatch);
						notifyBatchChanged(mediaBatch, user, null);
					}
				}
				
			} else {
				logger.warn("################################       isBatchRunning YES ");
				if (existingStatus != 2) {  // Do not update if already running
					mediaBatch.setBatchStatus(2); // 2- set to running
					MediaBatchService.updateMediaBatchStatus(mediaBatch);
				}
				
			}
		}
		
	}
	
	/**
	 * Delegates with a null user, which skips the status recalculation.
	 */
	public synchronized boolean updateBatchElement(MediaBatch batch, MediaBatchElement batchElement) throws SQLException {
		return updateBatchElement(batch, batchElement, null);
	}
	
	/**
	 * Upserts one element in its own transaction, commits, and only when a user is given
	 * recalculates the batch status through createNewBatchStatus. That call comes after the
	 * commit, so a failure inside it leaves the element write in place while the exception still
	 * reaches the caller. Being instance-synchronized, it locks this service rather than the class
	 * lock used by the static writers.
	 */
	public synchronized boolean updateBatchElement(MediaBatch batch, MediaBatchElement batchElement, User user) throws SQLException {
		Connection conn = null;
		CcMediaBatchDao mediaBatchDao = CcMediaBatchDao.getInstance();
		try {
			
			conn = mediaBatchDao.getConnection();
			if (conn == null) {
				throw new SQLException("Connection is null");
			}
			logger.warn("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@  @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ batchElement: " + batchElement.getElementStatus());
		    long batchId = batch.getBatchId();
			if (batchId > 0) {
				conn.setAutoCommit(false);
				CcMediaBatchElementsDao mediaBatchElementDao = CcMediaBatchElementsDao.getInstance();
				if (batchElement.getBatchElementId() > 0) {
					mediaBatchElementDao.updateMediaBatchElement(batchId, batchElement, conn);
				} else {
					mediaBatchElementDao.addCcMediaBatchElement(batchId, batchElement, conn);
				}
				
				conn.commit();
			}
			
			// The recalculation reads batch.getBatchElements(), so the caller's batch must already
			// hold the changed element for the derived status to reflect it.
			if (user != null) {
				createNewBatchStatus(batch, batch.getCollection(), user);
			}
			
			return true;
		
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (Exception rollBackException) {
				rollBackException.printStackTrace();
			}
			throw e;
		} finally {
			mediaBatchDao.closeConnection(conn);
		}		
		
	}

	/**
	 * Delegates with isCreateNewId true, which is passed unchanged to createNewBatch.
	 */
	public long createMediaBatch(MediaBatch mediaBatch) throws Exception {
		return this.createMediaBatch(mediaBatch, true);
	}
		
	/**
	 * Inserts the batch row and then every element in one transaction, giving each element the id
	 * returned by createNewBatch. The id is stored on mediaBatch only after the commit, so on
	 * failure the object keeps its earlier id. A null element list creates the batch row alone.
	 */
	public long createMediaBatch(MediaBatch mediaBatch, boolean isCreateNewId) throws Exception {	
		CcMediaBatchDao mediaBatchDao = CcMediaBatchDao.getInstance();
		Connection conn = null;
		try {
			conn = mediaBatchDao.getConnection();
			if (conn == null) {
				// This is a plain Exception, so the SQLException handler below does not catch it
				// and no rollback is attempted for it.
				throw new Exception("Connection is null");
			}
			conn.setAutoCommit(false);
			
			long mediaBatchId = mediaBatchDao.createNewBatch(mediaBatch, conn, isCreateNewId);
			
			List<MediaBatchElement> batchElements = mediaBatch.getBatchElements();
			if (batchElements != null) {
				CcMediaBatchElementsDao mediaBatchElementDao = CcMediaBatchElementsDao.getInstance();
				for (MediaBatchElement element : batchElements) {
					mediaBatchElementDao.addCcMediaBatchElement(mediaBatchId, element, conn);
				}
			}
			
			conn.commit();
			
			mediaBatch.setBatchId(mediaBatchId);
			
		} catch (SQLException e) {
			e.printStackTrace();
			System.out.println("Error while creating media batch " + e.toString());
			try {
				conn.rollback();
			} catch (Exception rollBackException) {
				rollBackException.printStackTrace();
			}
			
			throw e;
		} finally {
			mediaBatchDao.closeConnection(conn);
		}
		return mediaBatch.getBatchId();
		
	}
	
	
	/**
	 * Deletes the batch's media files and element rows, then keeps the batch row but sets its
	 * status to -1, all in one transaction. Unlike the update methods, it does not rethrow
	 * database errors. Any SQLException, including a missing batch, rolls back the changes and
	 * makes the method return false.
	 */
	public boolean deleteMediaBatch(long batchId, Collection collection) throws Exception {	
		boolean isBatchDeleted = false;
		CcMediaBatchDao ccMediaBatchDao = CcMediaBatchDao.getInstance();
		Connection conn = null;
		try {
			conn = ccMediaBatchDao.getConnection();
			conn.setAutoCommit(false);
			
			ImageFileDao.getInstance().deleteMediaFileByBatchId(batchId, collection.getId(), conn);
			CcMediaBatchElementsDao.getInstance().deleteMediaBatchElementByBatchId(batchId, conn);
			// Read after the deletes on the same connection. If no batch is found, the thrown
			// SQLException rolls back the file and element deletes as well.
			MediaBatch thisBatch = ccMediaBatchDao.getMediaBatchByBatchId(batchId, collection, conn);
			if (thisBatch == null) {
				throw new SQLException("Batch not found: " + batchId);
			}
			thisBatch.setBatchStatus(-1);
			ccMediaBatchDao.updateBatch(thisBatch, conn);
			isBatchDeleted = true;
			conn.commit();
			
		} catch (SQLException e) {
			e.printStackTrace();
			System.out.println("Error while deleting media batch " + e.toString());
			try {
				conn.rollback();
			} catch (Exception rollBackException) {
				// the failure is reported through the return value
			}
			
			return isBatchDeleted;
		} finally {
			ccMediaBatchDao.closeConnection(conn);
		}
		return isBatchDeleted;
	}

	
	/**
	 * Passes -1 as the batch type to the DAO unchanged.
	 */
	public List<MediaBatch> getMediaBatchesByCollection(Collection collection) throws SQLException {
		return this.getMediaBatchesByCollection(collection, -1);
	}
	
	public List<MediaBatch> getMediaBatchesByCollection(Collection collection, int batchType) throws SQLException {
		Connection conn = null;
		List<MediaBatch> mediaBatchList = null;
		CcMediaBatchDao mediaBatchDao = CcMediaBatchDao.getInstance();
		
		try {
			conn = mediaBatchDao.getConnection();
			mediaBatchList = CcMediaBatchDao.getInstance().getMediaBatchesByCollection(collection, batchType, conn);
		
		} finally {
			mediaBatchDao.closeConnection(conn);
		}
		
		return mediaBatchList;
	}
	
	public List<MediaBatch> getMediaBatchesByUser(Collection collection, long userId) throws SQLException {
		Connection conn = null;
		List<MediaBatch> mediaBatchList = null;
		CcMediaBatchDao mediaBatchDao = CcMediaBatchDao.getInstance();
		
		try {
			conn = mediaBatchDao.getConnection();
			mediaBatchList = CcMediaBatchDao.getInstance().getMediaBatchesByUser(collection, userId, conn);
		} finally {
			mediaBatchDao.closeConnection(conn);
		}
		
		return mediaBatchList;
	}
	
	/**
	 * reNotifyBatchChangesOnStartup uses this to gather the batches in one stored status.
	 */
	public List<MediaBatch> getMediaBatchesByStatus(int status) throws SQLException {
		Connection conn = null;
		List<MediaBatch> mediaBatchList = null;
		CcMediaBatchDao mediaBatchDao = CcMediaBatchDao.getInstance();
		
		try {
			conn = mediaBatchDao.getConnection();
			mediaBatchList = CcMediaBatchDao.getInstance().getMediaBatchesByStatus(status, conn);
		
		} finally {
			mediaBatchDao.closeConnection(conn);
		}
		
		return mediaBatchList;
	}
	
	public MediaBatchElement getMediaBatchElementByFilename(long batchId, String filename, Collection collection) throws SQLException {
		Connection conn = null;
		MediaBatchElement mbe = null;
		CcMediaBatchDao mediaBatchDao = CcMediaBatchDao.getInstance();
		
		try {
			conn = mediaBatchDao.getConnection();
			mbe = CcMediaBatchElementsDao.getInstance().getBatchElementByFilename(filename, batchId, collection.getId(), conn);
		} finally {
			mediaBatchDao.closeConnection(conn);
		}
		
		return mbe;
	}
	
	/**
	 * Loads the supplementary elements under a parent element. It then drops the element that is
	 * the source frame itself, meaning its id equals its parent id, when that frame's file is not
	 * stored. The file counts as stored when its cloud status is above zero or, failing that, when
	 * the media has a resolution in SOURCE format. The result can be null if the DAO returns null.
	 */
	public List<MediaBatchElement> getMediaSupplElements(long batchId, long batchElementId, Collection collection) throws SQLException {
		
		Connection conn = null;
		List<MediaBatchElement> batchElements = null;
		CcMediaBatchElementsDao mediaBatchElementDao = CcMediaBatchElementsDao.getInstance();
		ImageFileDao imageFileDao = ImageFileDao.getInstance();
		
		try {
		    conn = mediaBatchElementDao.getConnection();
		    batchElements = mediaBatchElementDao.getSupplBatchElementsByParent(batchId, batchElementId, collection.getId(), conn, true, 1000);
		    
		    if (batchElements != null && !batchElements.isEmpty()) {
		    	// An explicit Iterator is used so an element can be removed during the walk
		    	// without a ConcurrentModificationException.
		    	for (Iterator<MediaBatchElement> iterator = batchElements.iterator(); iterator.hasNext();) {
					MediaBatchElement mbe = iterator.next();
					boolean isSourceStored = false;
					if (mbe.getBatchElementId() == mbe.getParentElementId()) {
						// as source frame, check it's file is stored, if not, that element does not show in list
						
						if (mbe.getGoogleCloudStatus() > 0) {
							isSourceStored = true;
						} else {
							// Runs only when the cloud status is zero or below, so the resolution
							// query is skipped for frames already uploaded.
							List<ImageResFile> imageResFileList = imageFileDao.getMediaResolutions(collection.getId(),
									mbe.getMediaId(), conn);
							for (ImageResFile resFile : imageResFileList) {
								if ("SOURCE".equals(resFile.getFormat())) {
									isSourceStored = true;
									break;
								}
							}
						}
							
						if (!isSourceStored) {
							iterator.remove();
							break;
						}
					}
				}
		    }
		    
		} finally {
			mediaBatchElementDao.closeConnection(conn);
		}
		
		return batchElements;
	}
	
	public MediaBatchElement getRawMediaBatchElement(long batchId, long mediaId, Collection collection) throws SQLException {
		Connection conn = null;
		MediaBatchElement mbe = null;
		CcMediaBatchDao mediaBatchDao = CcMediaBatchDao.getInstance();
		
		try {
			conn = mediaBatchDao.getConnection();
			mbe = CcMediaBatchElementsDao.getInstance().getRawBatchElement(batchId, mediaId, collection.getId(), conn);
		} finally {
			mediaBatchDao.closeConnection(conn);
		}
		
		return mbe;
	}
	
	public MediaBatch getMediaBatchByLps(Collection collection, String lpsValue) throws SQLException {
		Connection conn = null;
		MediaBatch mediaBatch = null;
		CcMediaBatchDao mediaBatchDao = CcMediaBatchDao.getInstance();
		
		try {
			conn = mediaBatchDao.getConnection();
			mediaBatch = mediaBatchDao.getMediaBatchByLpsDir(collection, lpsValue, conn);
		} finally {
			mediaBatchDao.closeConnection(conn);
		}
		
		return mediaBatch;
		
	}
	
	public List<MediaBatch> getBatchesByAuthorityName(Collection collection, String authorityName) throws SQLException {
		Connection conn = null;
		List<MediaBatch> mediaBatches = null;
		CcMediaBatchDao mediaBatchDao = CcMediaBatchDao.getInstance();
		
		try {
			conn = mediaBatchDao.getConnection();
			mediaBatches = CcMediaBatchDao.getInstance().getBatchesByAuthorityName(collection, authorityName, conn);
		} finally {
			mediaBatchDao.closeConnection(conn);
		}
		
		return mediaBatches;
	}
	
	/**
	 * Calls each listener with the batch, user, sort fields and whether the current Shiro subject
	 * has the super-admin role, then sets status 4 and saves it. A listener that throws is logged,
	 * and the remaining listeners still run. A failed status save is logged rather than thrown, so
	 * createNewBatchStatus returns normally either way. A Shiro subject must be obtainable from
	 * the calling thread.
	 */
	private void notifyBatchChanged(MediaBatch batch, User user, List<String> sortFields) {
		Subject subject = SecurityUtils.getSubject();
		boolean isSuperAdmin = subject.hasRole(PermissionManager.getRoleSuperAdmin());
		for (BatchChangeListener listener : this.listeners) {
			try {
				listener.onBatchChanged(batch, user, sortFields, isSuperAdmin);
			} catch (Exception e) {
				logger.error("Error notifying batch change listener", e);
			}
		}
		batch.setBatchStatus(4); // set batch processing done, re-notify only on startup
		try {
			MediaBatchService.updateMediaBatchStatus(batch);
		} catch (SQLException e) {
			logger.error("could not update status", e);
		}
	}
	
	/**
	 * Re-sends notifications for batches stored in statuses 3, 4 and 5, passing a null user and
	 * super-admin true without consulting any subject. Each batch is then saved as 4 whether or
	 * not its listeners succeeded. The queries run on a separate service instance, but the
	 * listeners notified are this instance's.
	 */
	public void reNotifyBatchChangesOnStartup() {
		MediaBatchService mediaService = new MediaBatchService();
		List<MediaBatch> batches = new ArrayList<MediaBatch>();
		// If one status query fails, the batches already added are still notified and the
		// remaining queries are skipped.
		try {
			batches.addAll(mediaService.getMediaBatchesByStatus(3));
			batches.addAll(mediaService.getMediaBatchesByStatus(4));
			batches.addAll(mediaService.getMediaBatchesByStatus(5));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		boolean isSuperAdmin = true;
		for (MediaBatch batch : batches) {
			for (BatchChangeListener listener : this.listeners) {
				try {
					logger.warn("Batch "+batch.getBatchId()+" renotified on startup");
					listener.onBatchChanged(batch, null, null, isSuperAdmin);
				} catch (Exception e) {
					logger.error("Error notifying batch change listener for batchId " + batch.getBatchId(), e);
				}
			}
			batch.setBatchStatus(4); // set batch processing done, re-notify only on startup
			try {
				MediaBatchService.updateMediaBatchStatus(batch);
			} catch (SQLException e) {
				logger.error("Could not update status for batchId " + batch.getBatchId(), e);
			}
		}
	}
	
}
