package com.talrabex.las.export;

import com.selmevia.insight.core.dao.lucene.LuceneSearchIndexDao;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.lucene.LunaMediaLuceneIndexWriter;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.distribution.exporter.LunaMediaCollectionExporter;
import com.talrabex.las.LASException;
import com.talrabex.las.command.SchedulerInformation;
import com.talrabex.las.util.ExceptionUtil;
import com.talrabex.las.util.io.LASZipReader;
import com.talrabex.las.util.xml.LASTemplateXMLParser;
import com.talrabex.las.util.xml.LASXMLParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The collection-index-creator task: reads the LAS archives (*.zip) of the task's directory as the
 * loader reads them (LASZipReader, the template and record parsers, an Exporter) and writes the
 * media of the task's collection (its institution id and collection id) through the viewer's
 * SearchIndexDao into that collection's Lucene index, &lt;mediaSearchIndexDirectory&gt;/&lt;collection
 * id&gt;, made anew: the index the viewer's content distribution publish merges. las-servlet.xml
 * defines it and hands it to each task's job (QuartzSchedulerService, LASQuartzJob.INDEX_CREATOR).
 */
public class CollectionIndexCreator {

	/** its mediaSearchIndexDirectory is the viewer's Lucene collections folder */
	protected LuceneSearchIndexDao searchIndexDao = null;

	/**
	 * Returns the notes for the task's log.
	 */
	public String createCollectionIndex(SchedulerInformation si) throws LASException {
		String indexDirectory = searchIndexDao.getMediaSearchIndexDirectory();
		if (StringUtils.isEmpty(indexDirectory)) {
			ExceptionUtil.throwLASException(LASException.ERROR_MEDIA_SEARCH_INDEX_DIRECTORY_PATH_NOT_SPECIFIED);
		}
		try {
			MediaCollection mc = null;
			List<PublisherMedia> records = new ArrayList<PublisherMedia>();
			File dir = new File(si.getDirectoryPath());
			File[] archives = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".zip"));
			if (archives == null) {
				throw new FileNotFoundException(dir.getPath());
			}
			Arrays.sort(archives);
			for (File archive : archives) {
				Exporter read = read(archive);
				MediaCollection c = read.getMediaCollection();
				if (StringUtils.equals(c.getInstitutionId(), si.getInstitutionId())
						&& Long.toString(si.getCollectionId()).equals(c.getCollectionId())) {
					mc = c;
					records.addAll(read.getMedias());
				}
			}
			if (mc == null) {
				throw new IllegalStateException("no archive of collection " + si.getInstitutionId() + "~"
						+ si.getCollectionId() + " in " + si.getDirectoryPath());
			}
			searchIndexDao.removeFromSearch(mc);
			LunaMediaLuceneIndexWriter writer = searchIndexDao.constrcutWriter(mc);
			try {
				for (PublisherMedia pm : records) {
					searchIndexDao.addToSearch(false, lunaMedia(pm, mc), writer, false, true);
				}
			} finally {
				writer.close();
			}
			return "indexed " + records.size() + " media of " + mc.getId() + " in " + writer.getPathToIndex(mc);
		} catch (Exception e) {
			ExceptionUtil.throwLASException(LASException.ERROR_SINGLE_COLLECTION_INDEX_CREATION, e.getMessage());
		}
		return null;
	}

	/**
	 * The exporter holding the archive's collection and its media as the loader's reader hands them
	 * on; they go no further.
	 */
	protected Exporter read(File archive) throws LASException {
		Exporter exporter = new Exporter();
		exporter.setMediaCollectionExporter(new LunaMediaCollectionExporter() {
			public boolean login() { return true; }
			public void export(MediaCollection mc) { }
			public void export(List<PublisherMedia> pms) { }
			public void commit() { }
		});
		LASTemplateXMLParser templateParser = new LASTemplateXMLParser();
		templateParser.setExporter(exporter);
		LASXMLParser recordParser = new LASXMLParser();
		recordParser.setExporter(exporter);
		LASZipReader reader = new LASZipReader();
		reader.setXmlParsers(Arrays.asList(templateParser, recordParser));
		reader.setResource(archive);
		reader.init();
		try {
			reader.read();
		} finally {
			reader.close();
		}
		return exporter;
	}

	/**
	 * The media as the index takes it; an archive names one file of a media, its url, which stands
	 * for the sizes the index needs.
	 */
	protected LunaMedia lunaMedia(PublisherMedia pm, MediaCollection mc) {
		LunaMedia media = new LunaMedia();
		media.setId(pm.getFieldValue(PublisherMedia.ID));
		media.setCollection(mc);
		media.setUniqueCollectionId(String.valueOf(mc.getUniqueCollectionId()));
		media.setInstitutionId(mc.getInstitutionId());
		media.setMediaType(pm.getFieldValue("mediaType"));
		media.setDisplayTitle(pm.getFieldValue("displayTitle"));
		media.setUrlSource(pm.getFieldValue("urlSource"));
		media.setUrlSize0(media.getUrlSource());
		media.setUrlSize1(media.getUrlSource());
		media.setUrlSize2(media.getUrlSource());
		for (MediaField mf : mc.getMediaFields()) {
			List<String> values = pm.getFieldValueList(mf.getFieldName());
			if (values != null && !values.isEmpty()) {
				media.add(new MediaFieldValue(mf, values.size() == 1 ? values.get(0) : values));
			}
		}
		return media;
	}

	public LuceneSearchIndexDao getSearchIndexDao() {
		return searchIndexDao;
	}

	public void setSearchIndexDao(LuceneSearchIndexDao dao) {
		this.searchIndexDao = dao;
	}
}
