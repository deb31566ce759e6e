package com.talrabex.las.service;

import com.talrabex.insight.server.Field;
import com.talrabex.insight.server.FieldMapping;
import com.talrabex.insight.server.FieldStandard;
import com.talrabex.insight.server.TrinityCollectionInfo;
import com.talrabex.las.LASException;
import com.talrabex.las.insight.collection.CollectionAccess;
import com.talrabex.las.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * What the schedule forms show of the collection opened through a CollectionAccess: its fields
 * and the user groups that may see it.
 */
public class InsightService {

	protected CollectionAccess collectionAccess = null;

	/**
	 * The fields of the collection's field standard, in display order.
	 */
	public List<Field> getFields() throws LASException {
		TrinityCollectionInfo tci = openedCollection();
		FieldStandard standard = collectionAccess.getInsightSmartClient().getFieldStandard(tci.getStandardName());
		if (standard == null) {
			ExceptionUtil.throwLASException("error.collection-info-not-available", tci.getStandardName());
		}
		List<Field> fields = new ArrayList<Field>();
		for (FieldMapping fm : standard.getFieldMappings()) {
			fields.add(fm.toField());
		}
		return fields;
	}

	/**
	 * The user groups of the collection.
	 */
	public List<String> getUserGroupNames() throws LASException {
		List<String> groups = collectionAccess.getInsightSmartClient().getUserGroupNames(openedCollection());
		if (groups == null) {
			ExceptionUtil.throwLASException("error.could-not-obtain-group-info", collectionAccess.getuserServerAddress());
		}
		return groups;
	}

	protected TrinityCollectionInfo openedCollection() throws LASException {
		if (collectionAccess == null || collectionAccess.getMedeCollection() == null) {
			ExceptionUtil.throwLASException("error.no-collection-selected");
		}
		return collectionAccess.getMedeCollection();
	}

	public CollectionAccess getCollectionAccess() {
		return collectionAccess;
	}

	public void setCollectionAccess(CollectionAccess c) {
		this.collectionAccess = c;
	}
}
