/*
 * Builds and maintains Lucene search indexes for media, using the LunaMediaLuceneIndexWriter
 * returned by constrcutWriter. Adding one item writes through a writer the caller supplies and
 * leaves it open. Each remove opens its own writer from the storable fields of the media or
 * collection and closes it in a finally block. generateMediaSearchIndex merges the existing
 * per-collection index directories into one index at a destination path. I/O failures surface as
 * Spring DataAccessException subclasses.
 */
package com.selmevia.insight.core.dao.lucene;

import com.selmevia.insight.core.dao.SearchIndexDao;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.lucene.LunaMediaLuceneIndexWriter;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.DataRetrievalFailureException;

/**
 * 
 * Used to build search index.
 * 
 *
 */
public class LuceneSearchIndexDao extends LuceneBaseDao implements SearchIndexDao {

	private static final Log log = LogFactory.getLog(LuceneSearchIndexDao.class);
	
	protected String mediaSearchIndexQuery;
	
	
    public void setMediaSearchIndexQuery(String mediaSearchIndexQuery) {
		this.mediaSearchIndexQuery = mediaSearchIndexQuery;
	}

    /**
     * The writer is configured with the collection's storable fields; closing it is left to the
     * caller.
     */
    @Override
    public LunaMediaLuceneIndexWriter constrcutWriter(MediaCollection mc) {
    	return constrcutWriter(getStorableFields(mc));
    }
    
	/**
	 * Both the media and its collection must be non-null, otherwise
	 * DataAccessResourceFailureException is thrown. The supplied writer is not closed here, so one
	 * writer can index many items in turn. IOException and InvalidParameterException from the
	 * writer are both rethrown as DataRetrievalFailureException, and only the IOException is
	 * logged.
	 */
	@Override
	public PublisherMedia addToSearch(boolean diacritics, Media media, LunaMediaLuceneIndexWriter indexWriter, boolean rearchive, boolean generate6xIndex) throws DataAccessException {

		PublisherMedia publisherMedia = null;
		if (media != null && media.getCollection() != null) {

			try {
				if (media != null) {
					publisherMedia = indexWriter.writeToIndex(diacritics, media, rearchive, generate6xIndex);
				}

			} catch (IOException e) {
				log.error("Error generating media search index", e);
				throw new DataRetrievalFailureException("Error generating media search index", e);
			} catch (InvalidParameterException e) {
				throw new DataRetrievalFailureException(e.getMessage(), e);
			}

		} else {
			throw new DataAccessResourceFailureException("PublisherMedia and media collection can not be null.");
		}

		return publisherMedia;
	}

	/**
	 * Only IOException from removal is wrapped; a failure while closing the writer is logged and
	 * not rethrown, so it does not replace the removal outcome.
	 */
	@Override
	public void removeFromSearch(boolean diacritics, Media media) throws DataAccessException {
		LunaMediaLuceneIndexWriter writer = null;
		try {

			writer = constrcutWriter(getStorableFields(media));
			writer.removeFromIndex(diacritics, media);

		} catch (IOException e) {
			log.error("Unable to remove media: " + media, e);
			throw new DataRetrievalFailureException("Unable to remove media: " + media, e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					log.error("Unable to close index writer", e);
				}
			}
		}
	}

	/**
	 * Unlike the media overload, every exception from building the writer or removing the index is
	 * wrapped in DataRetrievalFailureException.
	 */
	@Override
	public void removeFromSearch(MediaCollection mc) throws DataAccessException {
		LunaMediaLuceneIndexWriter writer = null;
		try {
			writer = constrcutWriter(getStorableFields(mc));
			writer.removeFromIndex(mc);
		} catch (Exception e) {
			log.error("Unable to remove index for collection: " + mc, e);
			throw new DataRetrievalFailureException("Unable to remove index", e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					log.error("Unable to close index writer", e);
				}
			}
		}

	}

	/**
	 * Requires a non-empty collection list and a non-empty destination path, otherwise
	 * DataRetrievalFailureException is thrown. A missing destination directory is created first.
	 */
	@Override
	public void generateMediaSearchIndex(boolean diacritics, List<MediaCollection> collectionsToIndex, String indexDestinationPath)
			throws DataAccessException {
		if (!CollectionUtils.isEmpty(collectionsToIndex) && !StringUtils.isEmpty(indexDestinationPath)) {

			File destination = new File(indexDestinationPath);
			if (!destination.exists()) {
				destination.mkdir();
			}

			// This writer has no storable fields; it is used here only to map collections to index
			// paths, and it is closed in the finally block.
			LunaMediaLuceneIndexWriter writer = constrcutWriter(new ArrayList<>());
			List<File> indexesToMerge = writer.getPathToIndex(collectionsToIndex);

			// only existing index directories are merged
			List<Directory> indexes = new ArrayList<Directory>();

			IndexWriter indexWriter = null;
			File f = null;
			try {
				// Paths that are not directories are logged and skipped, so with two collections
				// where only one has an index directory, the merged index holds only that one.
				for (int i = 0; i < indexesToMerge.size(); i++) {
					f = indexesToMerge.get(i);
					if (f.isDirectory()) {
						
						log.info("Index Directory to add: " + f.getAbsolutePath());
						indexes.add(FSDirectory.getDirectory(f));

					} else {
						log.error("No index found for: " + indexesToMerge.get(i));
					}
				}

				indexWriter = luceneConnectorFactory.getWriter(diacritics, indexDestinationPath, false);
				// The destination writer is opened only after every source directory has been
				// collected, and all of them are merged in a single addIndexes call.
				indexWriter.addIndexes(indexes.toArray(new Directory[indexes.size()]));

			} catch (IOException e) {
				log.error("Unable to generate PublisherMedia Search Index", e);
				throw new DataRetrievalFailureException("Unable to generate PublisherMedia Search Index", e);
			} finally {
				try {
					if (indexWriter != null) {
						indexWriter.close();
					}
					if(writer!=null){
					    writer.close();
					}
				} catch (IOException e) {
					log.error("Unable to close writer after merge.", e);
				}
			}

		} else {
			throw new DataRetrievalFailureException("Must have at least one media collection and a destination");
		}

	
	}

	
}
