/*
 * Abstract base for export jobs that holds the export, collection, user, editor service and field
 * lists its subclasses use, and reports progress as an Observable. Subclasses implement run,
 * change the export's status and call stateChanged so registered observers are notified; error
 * sets the ERROR status and notifies the same way.
 */
package com.selmevia.orion.editor.exporter;

import com.talrabex.insight.server.SimpleDate;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Export;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.service.Editor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Observable;

public abstract class ExportProcessor extends Observable {

	protected Export export;

	protected Editor inscribe;

	protected Collection collection;

	protected User user;

	protected List<String> fieldList;

	protected List<String> sortFields;
	
	/**
	 * Viewer base URL, null unless setLunaViewerUrl is called; the CSV export adds page URL
	 * columns only when it is set.
	 */
	protected String lunaViewerUrl;
			

	public static final int FILENAME_MAX_LENGTH = 30;

	public static final int EXPORT_TYPE_CSV = 1;

	public static final int EXPORT_TYPE_XML = 2;

	public static final int EXPORT_TYPE_IMAGE = 3;

	abstract public void run();

	public ExportProcessor(Export exp, Collection collection, User user, 
			Editor inscribe, List<String> fieldList, List<String> sortFields) {
		super();
		export = exp;
		this.collection = collection;
		this.user = user;
		this.inscribe = inscribe;
		this.fieldList = fieldList;
		this.sortFields = sortFields;
	}

	/**
	 * setChanged must come first, because Observable.notifyObservers does nothing while the
	 * changed flag is clear.
	 */
	protected void stateChanged() {
		setChanged();
		notifyObservers();
	}

	protected void error() {
		export.setStatus(Export.ERROR);
		stateChanged();
	}

	/**
	 * Spaces become underscores before URL encoding; an encoded name over 30 characters is cut to
	 * its first 29. Then "_", the current time from SimpleDate as a long, and ext are appended, so
	 * "My Maps" with ".csv" gives "My_Maps_" plus that number plus ".csv".
	 */
	public static String generateFilename(Collection collection, String ext) {
		SimpleDate simpleDate = new SimpleDate();
		simpleDate.setTimeInMillis(System.currentTimeMillis());

		String filename = collection.getCollectionName().replaceAll(" ", "_");
		try {
			filename = URLEncoder.encode(filename, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Not gonna happen
			e.printStackTrace();
		}
		if (filename.length() > FILENAME_MAX_LENGTH) {
			filename = filename.substring(0, FILENAME_MAX_LENGTH - 1);
		}

		filename += "_" + simpleDate.getAsLong() + ext;

		return filename;
	}

	public void setInscribe(Editor inscribe) {
		this.inscribe = inscribe;
	}

	public Export getExport() {
		return export;
	}

	public void setExport(Export export) {
		this.export = export;
	}
	
	public void setFieldList(List<String> fieldList) {
		this.fieldList = fieldList;
	}

	public void setLunaViewerUrl(String lunaViewerUrl) {
		this.lunaViewerUrl = lunaViewerUrl;
	}
}
