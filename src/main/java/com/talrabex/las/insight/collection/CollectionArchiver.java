package com.talrabex.las.insight.collection;

import com.talrabex.insight.server.FieldMapping;
import com.talrabex.insight.server.FieldStandard;
import com.talrabex.insight.server.FieldValue;
import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.InsightSmartClient;
import com.talrabex.insight.server.ObjectKeyWrapper;
import com.talrabex.insight.server.TrinityCollectionInfo;
import com.talrabex.las.LASException;
import com.talrabex.las.command.SchedulerInformation;
import com.talrabex.las.util.ExceptionUtil;
import com.talrabex.las.util.io.LASZipWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * The archiver task: reads the task's collection from its Insight user server (CollectionAccess
 * with the task's user) and writes it with LASZipWriter as a LAS archive in the task's directory,
 * in the form the loader reads back (LASZipReader: the template entry, read by
 * LASTemplateXMLParser, then one record entry per object with its media, read by LASXMLParser),
 * with the task's title, summary, what, who, where and when fields as index properties.
 */
public class CollectionArchiver {

	/** the entity type of the records, the template's primary entity */
	protected static final String ENTITY_TYPE = "object";

	/**
	 * Writes the archive &lt;institution id&gt;-&lt;collection id&gt;-&lt;vc id&gt;.zip; returns the notes for
	 * the task's log.
	 */
	public String archive(SchedulerInformation si) throws LASException {
		if (si.getDirectoryPath() == null) {
			ExceptionUtil.throwLASException("error.directory-path-required");
		}
		CollectionAccess cAccess = new CollectionAccess();
		cAccess.setInsightUsername(si.getUserName());
		cAccess.setInsightPassword(si.getPassword());
		cAccess.setUserServerAddress(si.getUserServerAddress());
		cAccess.authenticateUser();
		cAccess.addSelectedCollection(si.getInstitutionId(), Long.toString(si.getCollectionId()), si.getVcId());
		cAccess.createEntityAccess();
		TrinityCollectionInfo tci = cAccess.getMedeCollection();
		InsightSmartClient client = cAccess.getInsightSmartClient();

		// the media of each object, in object id order
		Map<Integer, List<Integer>> records = new TreeMap<Integer, List<Integer>>();
		for (ObjectKeyWrapper key : client.getObjectKeys(tci)) {
			records.computeIfAbsent(key.getObjectID(), id -> new ArrayList<Integer>()).add(key.getMediaID());
		}
		if (records.isEmpty()) {
			ExceptionUtil.throwLASException("error.archiver-no-results-obtained", tci.getCollectionName());
		}
		FieldStandard standard = client.getFieldStandard(tci.getStandardName());
		if (standard == null) {
			ExceptionUtil.throwLASException("error.collection-info-not-available", tci.getStandardName());
		}

		File dir = new File(si.getDirectoryPath());
		dir.mkdirs();
		File file = new File(dir, si.getInstitutionId() + "-" + si.getCollectionId() + "-" + si.getVcId() + ".zip");
		ArchiveWriter writer = new ArchiveWriter();
		writer.setResource(file);
		writer.init();
		try {
			writer.write(template(standard), "template.xml");
			for (Map.Entry<Integer, List<Integer>> record : records.entrySet()) {
				writer.write(record(si, tci, client, standard, record.getKey(), record.getValue()), record.getKey() + ".xml");
			}
		} catch (LASException | RuntimeException e) {
			// the unfinished archive is dropped: the last complete one stays for the loader
			writer.discard();
			throw e;
		}
		writer.close();
		if (!writer.isLastRenameSuccessful()) {
			ExceptionUtil.throwLASException("error.rename-file", file.getPath());
		}
		return "archived " + records.size() + " record(s) of " + tci.getCollectionName() + " to " + file;
	}

	/** The collection's fields, and the primary entity whose id is each record's object id. */
	protected String template(FieldStandard standard) {
		StringBuilder xml = new StringBuilder("<template><entities><entity>");
		element(xml, "name", ENTITY_TYPE);
		xml.append("<is_primary>true</is_primary></entity>");
		for (FieldMapping fm : standard.getFieldMappings()) {
			xml.append("<field id='").append(fm.getFieldID()).append("'>");
			element(xml, "name", fm.getFieldName());
			element(xml, "display_name", fm.getDisplayName());
			element(xml, "display_order", fm.getDisplayOrder());
			// LASTemplateXMLParser gives a fuzzy field the type 3
			element(xml, "is_fuzzy", fm.getFieldType() == 3);
			element(xml, "sort_option", fm.isSortable());
			xml.append("</field>");
		}
		return xml.append("</entities></template>").toString();
	}

	/** One object: the collection, the object's values, its media and the index properties. */
	protected String record(SchedulerInformation si, TrinityCollectionInfo tci, InsightSmartClient client,
			FieldStandard standard, int objectId, List<Integer> mediaIds) {
		StringBuilder xml = new StringBuilder("<record><collectionInfo>");
		element(xml, "serverAddress", tci.getServerAddress());
		element(xml, "uniqueCollectionId", tci.getUniqueCollectionID());
		element(xml, "collectionName", tci.getCollectionName());
		element(xml, "standardCollectionName", tci.getStandardName());
		element(xml, "profileID", tci.getProfileID());
		xml.append("<fieldDefCache>");
		for (FieldMapping fm : standard.getFieldMappings()) {
			element(xml, "id", fm.getFieldID());
			element(xml, "name", fm.getFieldName());
		}
		xml.append("</fieldDefCache></collectionInfo><entityList>");
		element(xml, "institutionID", tci.getInstitutionID());
		element(xml, "collectionID", tci.getCollectionID());
		element(xml, "vcID", si.getVcId());
		element(xml, "entityTypeName", ENTITY_TYPE);
		element(xml, "entityID", objectId);
		for (Object o : client.getFullInformation(objectId, tci, null)) {
			FieldValue fv = (FieldValue) o;
			if (!fv.isFieldGroupName) {
				element(xml, "fieldName", fv.getFieldMapping().getFieldName());
				element(xml, "value", fv.getValue());
			}
		}
		xml.append("</entityList>");
		for (Integer mediaId : mediaIds) {
			// the media's largest file
			ImageFile largest = null;
			for (Object f : client.getImageFiles(mediaId, tci)) {
				largest = f != null ? (ImageFile) f : largest;
			}
			xml.append("<media>");
			element(xml, "mediaID", mediaId);
			element(xml, "url", largest == null ? null : largest.getUrl());
			element(xml, "mediaType", largest == null ? null : ImageFile.getMediaTypeToString(largest.getMediaType()));
			xml.append("</media>");
		}
		xml.append("<indexProperty>");
		element(xml, "headerGraphicUrl", si.getHeaderGraphicURL());
		elements(xml, "what", si.getWhatFields());
		elements(xml, "who", si.getWhoFields());
		elements(xml, "where", si.getWhereFields());
		elements(xml, "when", si.getWhenFields());
		elements(xml, "title", si.getTitleFields());
		elements(xml, "summary", si.getSummaryFields());
		return xml.append("</indexProperty></record>").toString();
	}

	protected static void elements(StringBuilder xml, String name, String[] values) {
		for (String value : values == null ? new String[0] : values) {
			element(xml, name, value);
		}
	}

	/** An element holding the value; none for a null value. */
	protected static void element(StringBuilder xml, String name, Object value) {
		if (value != null) {
			xml.append('<').append(name).append('>').append(StringEscapeUtils.escapeXml(value.toString()))
					.append("</").append(name).append('>');
		}
	}

	/** A LASZipWriter that can close and delete its temp file without putting it in place of the archive. */
	protected static class ArchiveWriter extends LASZipWriter {
		void discard() {
			try {
				out.close();
			} catch (IOException e) {
				logger.warn("could not close " + tempFile, e);
			}
			tempFile.delete();
		}
	}
}
