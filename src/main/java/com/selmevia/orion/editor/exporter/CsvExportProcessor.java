/*
 * Exports the records matched by an export's query to a UTF-8 CSV file. run marks the export
 * PROCESSING and gets an ordered map from record id to its media, which is either one
 * InscribeMedia or a List of them. It passes that map to exportRecordsToCsv, which maps each
 * record's primary entity to field values, adds internal columns and inserts each row into an
 * HSQLDBLoader staging table. It then reads the table's columns, puts them in schema order, keeps
 * the requested ones and writes every row with a header. Observers are notified on each status
 * change.
 */
package com.selmevia.orion.editor.exporter;

import au.com.bytecode.opencsv.CSVWriter;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Export;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.support.CsvMapper;
import com.selmevia.orion.editor.support.SearchDAO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class CsvExportProcessor extends ExportProcessor {
	
	private static final Logger logger = Logger.getLogger(CsvExportProcessor.class);
	
	/**
	 * Passed to HSQLDBLoader as its file location; it stays null unless setDbFilePath is called
	 * before run.
	 */
	private String dbFilePath = null;
	
	public CsvExportProcessor(Export exp, Collection collection, User user, Editor inscribe, List<String> fieldList, List<String> sortFields) {
		super(exp, collection, user, inscribe, fieldList, sortFields);
	}

	@Override
	public void run() {

		export.setStatus(Export.PROCESSING);
		stateChanged();

		try {
			
			// Rows are staged in this map's iteration order, which for a LinkedHashMap is the
			// order the service inserted the record ids.
			LinkedHashMap<String, Object> rIdToMidMap = inscribe.getRecordAndMediaIds(user, 
					export.getQuery(), this.collection, export.getSearchType(), export.getPageSize(), export.getOffset(), sortFields);
			File expFile = inscribe.getRepository().getExportFile(new LunaCollectionId(export.getCollectionId()),
					export.getId(), export.getFilename());

			// Export the records (main csv)
			exportRecordsToCsv(rIdToMidMap, this.collection, this.user, expFile.getAbsolutePath(), fieldList);

			// Only an export still in PROCESSING moves to COMPLETE, so a status set to something
			// else while the export ran is kept.
			if (export.getStatus() == Export.PROCESSING) {
				export.setStatus(Export.COMPLETE);
				stateChanged();
			}
			
		} catch (Exception e) {
			// Any failure, including the file lookup or CSV writing, marks the export ERROR and
			// notifies observers; the exception is not rethrown.
			error();
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Appends name/value pairs to two lists that must stay aligned by index: record id and batch
	 * id always, then media id, file name, image URLs and, when lunaViewerUrl is set, a viewer
	 * page URL. Nothing is added if the record or either list is null.
	 */
	private void constructInternalsList(Record r, Object medias, List<String> intFieldList, List<String> intValueList) { 
		
		if (intFieldList != null && intValueList != null && r != null) {
			// Record ID
			intFieldList.add(SearchDAO.INTERNAL._RECORDID.toString());
			intValueList.add(r.getId());
			
			intFieldList.add(SearchDAO.INTERNAL._RECORD_BATCHID.toString());
			intValueList.add(r.getBatchId());
			
			if (medias != null) {
				if (medias instanceof InscribeMedia) {
					InscribeMedia m = (InscribeMedia) medias;
					intFieldList.add(SearchDAO.INTERNAL._MEDIAID.toString());
					intValueList.add(String.valueOf(m.getMediaId()));
					intFieldList.add(Export.INTERNAL._MEDIAFILENAME.toString());
					intValueList.add(m.getFileName());
					// add the image urls
					try {
						addImageUrls(medias, intFieldList, intValueList);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The page URL uses the media's getId, not getMediaId, and adds a "/" only
					// when the base lacks one, giving base + "/detail/" + id.
					if (lunaViewerUrl != null) {
						try {
							intFieldList.add(Export.INTERNAL._PAGEURL.toString());
							intValueList.add(lunaViewerUrl + (lunaViewerUrl.endsWith("/") ? "" : "/") + "detail/"
									+ m.getId());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				} else if (medias instanceof List) {
					List<InscribeMedia> ms = (ArrayList) medias;
					String intValue = "";
					intFieldList.add(SearchDAO.INTERNAL._MEDIAID.toString());
					for (InscribeMedia m : ms) {
						intValue += ((intValue.length() > 0 ? "|" : "") + m.getMediaId());
					}
					intValueList.add(intValue);
					intValue = "";
					intFieldList.add(Export.INTERNAL._MEDIAFILENAME.toString());
					for (InscribeMedia m : ms) {
						intValue += ((intValue.length() > 0 ? "|" : "") + m.getFileName());
					}
					intValueList.add(intValue);
					intValue = "";
					// add the image urls
					try {
						addImageUrls(ms, intFieldList, intValueList);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (lunaViewerUrl != null) {
						try {
							intFieldList.add(Export.INTERNAL._PAGEURL.toString());
							for (InscribeMedia m : ms) {
								intValue += ((intValue.length() > 0 ? "|" : "") + lunaViewerUrl
										+ (lunaViewerUrl.endsWith("/") ? "" : "/") + "detail/" + m.getId());
							}
							intValueList.add(intValue);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} 
		}
	}
	
	/**
	 * Does nothing when the collection or map is null. A record that cannot be loaded or mapped is
	 * skipped and not counted; a row whose insert fails is logged but still counted in
	 * export.count.
	 */
	private void exportRecordsToCsv(LinkedHashMap<String, Object> ridToMidMap, Collection collection, User user, String filename, List<String> fieldList) throws Exception {
		
		if (collection != null && ridToMidMap != null) {
			
			HSQLDBLoader sqlLoader = new HSQLDBLoader(user, dbFilePath);
			
			Schema schema = inscribe.getSchema(collection.getCollectionIdString());
			int num = 0;
			for (String rid : ridToMidMap.keySet()) {
				Record r = inscribe.getRecord(collection.getId(), Template.entityType.Record, "", rid, user, -1, false);
				if (r == null) {
					continue;
				} 

				// Only the first entity under entityList is mapped to CSV values.
				Element primaryEntity = (Element)r.getDocument().selectSingleNode("//descendant-or-self::entityList/entity");
				List<Object> rowToInsert = null;
				
				try {
					rowToInsert = CsvMapper.constructFieldValueList(schema.getTemplate(), primaryEntity);
				} catch (Exception e) {
					// log the error
					String msg = "";
					if (r != null) {
						msg += " Record ID: " + r.getId();
					}
					logger.error("Could not map record to CSV! [" + msg + "]", e);
					continue;
				}
				
				Object medias = ridToMidMap.get(rid);
				
				List<String> intFieldList = new ArrayList<String>();
				List<String> intValueList = new ArrayList<String>();
				
				constructInternalsList(r, medias, intFieldList, intValueList);
				
				try {
					sqlLoader.insert(rowToInsert, intFieldList, intValueList);
				} catch (Exception e) {
					logger.error("Error in inserting row: "+ rowToInsert);
					e.printStackTrace();
				}
				
				primaryEntity = null;
				rowToInsert.clear();
				rowToInsert = null;
				r = null;
				
				logger.debug("Memory usage: " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
				
				this.export.count++;
				num++;
				// Progress is logged every tenth record, e.g. "Record 20 of 57".
				if (num % 10 == 0)
					logger.info("Record " + num + " of " + ridToMidMap.size());
			}
			
			// Columns come from the staging table, so they include every internal column that any
			// row added; they are put in schema order before filtering.
			List<String> columnList = sqlLoader.listColumnsForTable();
			List<String> orderedColumnList = CsvMapper.sortFieldList(schema, columnList);
			
			// filterSelectedFields also removes internal names from the lists passed to it,
			// including this processor's fieldList.
			List<String> selectedColumns = filterSelectedFields(orderedColumnList, fieldList);
			
			ResultSet rs = sqlLoader.selectWithColumnNames(selectedColumns);
			// The nested finally blocks close the writer before the result set, and always close
			// the result set and clean up the staging files, even when writing fails.
			try {
			if (logger.isDebugEnabled()){
				logger.debug("columnList: " + columnList);
				logger.debug("orderedColumnList: " + orderedColumnList);
				logger.debug("selectedColumns: " + selectedColumns);
			}
			
			CSVWriter writer = new CSVWriter(new OutputStreamWriter(
		            new FileOutputStream(filename), "UTF-8"));
			try {
			// With true, writeAll emits the column names as a header row before the data rows.
			writer.writeAll(rs, true);
			} finally {
			writer.close();
			}
			} finally {
			rs.close();
			//deleting all the temporary files and objects
			sqlLoader.cleanup();
			}
			sqlLoader = null;
		}
	}
	
	/**
	 * Returns null only when availableFields is null. Non-internal available fields keep their
	 * order and are kept when their cleaned name was selected, or all kept when no non-internal
	 * field was selected; selected internal fields that are available are appended in selection
	 * order. With available [a, b, x], x internal, selected [b, x] gives [b, x], and selected [x]
	 * alone gives [a, b, x].
	 */
	private List<String> filterSelectedFields(List<String> availableFields, List<String> selectedFields) {
		if (availableFields == null) {
			return null;
		}
		List<String> toReturn = new ArrayList<String>();
		List<String> selectedIntFlds = new ArrayList<String>();
		List<String> availIntFlds = new ArrayList<String>();
		
		//extracting the internal fields to add them to the end
		if (selectedFields != null) {
			Iterator<String> it = selectedFields.iterator();
			while (it.hasNext()){
				String f = it.next();
				if (CsvMapper.isInternal(f)) {
					selectedIntFlds.add(f);
					it.remove();
				}				
			}
		}
		if (availableFields != null) {
			Iterator<String> it = availableFields.iterator();
			while (it.hasNext()){
				String f = it.next();
				if (CsvMapper.isInternal(f)) {
					availIntFlds.add(f);
					it.remove();
				}				
			}
		}
		
		if (selectedFields != null && !selectedFields.isEmpty()) {
			//see which one of the available fields are requested by the user
			for (String avfld: availableFields) {
				if (selectedFields.contains(CsvMapper.cleanFieldName(avfld))) {
					toReturn.add(avfld);
				}
			}
		} else {
			toReturn.addAll(availableFields);
		}
		
		//check for the internal fields
		if (!selectedIntFlds.isEmpty()) {
			for (String intFld: selectedIntFlds) {
				if (availIntFlds.contains(intFld)) {
					toReturn.add(intFld);
				}
			}
		}
		return toReturn;
	}
	
	/**
	 * Adds columns named by the image URL internal name, a colon and a size 0 to 8, then SOURCE.
	 * For one media, a size whose path cannot be built is logged and its column left out; for a
	 * list every column is added, holding the paths that could be built joined by "|", possibly
	 * empty.
	 */
	private void addImageUrls(Object media, List<String> intFieldList, List<String> intValueList) throws Exception {
		if (media instanceof InscribeMedia) {			
			MediaVo mediaVo = null;
			// Without a user the media is fetched without the user and super-admin arguments; the
			// list case below always uses this form.
			if (this.user == null){
				mediaVo = inscribe.getMediaXml(collection.getId(), String.valueOf(((InscribeMedia) media).getMediaId()), true);
			} else {
				mediaVo = inscribe.getMediaXml(collection.getId(), String.valueOf(((InscribeMedia) media).getMediaId()),
						true, user, inscribe.isInSuperAdminList(user));
			}
			if (mediaVo != null) {
			for (int i = 0; i <= 8; i++) {			
				try {
					Object[] imageInfo = ImageExportProcessor.buildImagePath(collection, mediaVo, i);
							intFieldList.add(Export.INTERNAL._IMAGEURL.toString() + ":" + i);
					intValueList.add((String)imageInfo[0]);
				} catch (Exception e) {
					logger.info("Image path for media: " + mediaVo.getId() + " size: " + i
							+ " was not available!");
				}
			}
				try {
					// 101 requests the source image
					Object[] imageInfo = ImageExportProcessor.buildImagePath(collection, mediaVo, 101);
					intFieldList.add(Export.INTERNAL._IMAGEURL.toString() + ":" + "SOURCE");
					intValueList.add((String) imageInfo[0]);
				} catch (Exception e) {
					logger.info("SOURCE image path for media: " + mediaVo.getId() + " was not available!");
				}
			}			
		} else if (media instanceof List){
			List<InscribeMedia> mediaList = (List<InscribeMedia>) media;
			//needs to create iterate through every thumbnail size, get all the medias for exported records 
			//and add it to the same column
			

			for (int i = 0; i <= 8; i++) {	
				intFieldList.add(Export.INTERNAL._IMAGEURL.toString() + ":" + i);
				String value = "";
				for (InscribeMedia im : mediaList) {
					try {
						// Each size fetches every media again, so a list of n media costs 10n
						// getMediaXml calls, 9n for sizes plus n for SOURCE.
						MediaVo mediaVo = inscribe.getMediaXml(collection.getId(), String.valueOf(im.getMediaId()), true);
						Object[] imageInfo = ImageExportProcessor.buildImagePath(collection, mediaVo, i);
						value += (value.length() > 0 ? "|" : "");
						value += ((String)imageInfo[0]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				intValueList.add(value);
			}
			
			intFieldList.add(Export.INTERNAL._IMAGEURL.toString() + ":" + "SOURCE");
			String value = "";
			for (InscribeMedia im : mediaList) {
				try {
					MediaVo mediaVo = inscribe.getMediaXml(collection.getId(), String.valueOf(im.getMediaId()), true);
					Object[] imageInfo = ImageExportProcessor.buildImagePath(collection, mediaVo, 101);
					value += (value.length() > 0 ? "|" : "");
					value += ((String)imageInfo[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			intValueList.add(value);
			
		}
	}

	public void setDbFilePath(String dbFilePath) {
		this.dbFilePath = dbFilePath;
	}
	
	
}
