/*
 * Maintains Lucene indexes on disk, one directory per media collection under indexDirectory, and
 * adds, replaces and deletes media documents in them. writeToIndex turns a LunaMedia into a
 * Document through a lazily built LuceneDocumentFactory, deletes any earlier copy by its term,
 * then adds the new one through an IndexWriter. getWriter opens writers on demand and caches them
 * in the writers map, keyed by the index directory's absolute path, until a close method
 * optimizes, closes and removes them. indexVersionAfter6_2_2 and findIndexedMedia read an index
 * through a short-lived IndexSearcher instead.
 */
package com.selmevia.insight.core.lucene;

import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.utils.FileUtils;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class LunaMediaLuceneIndexWriter {
    private final static Log log = LogFactory.getLog(LunaMediaLuceneIndexWriter.class);
    
    protected Collection<String> simpleSearchTokens;
	protected List<MediaField> storedMediaFields;
	protected File indexDirectory;
	protected LuceneConnectorFactory luceneConnectorFactory;
	/**
	 * Open writers keyed by absolute index directory path; null until the first getWriter or
	 * close() call creates the map.
	 */
	protected Map<String, IndexWriter> writers;
	/**
	 * Built from storedMediaFields, facetValueDelimiter and simpleSearchTokens as they are when
	 * createDocumentFactory runs; later changes to the delimiter or tokens reach it only after
	 * setStoredMediaFields rebuilds it.
	 */
	protected LuceneDocumentFactory documentFactory;

    protected List<String> facetValueDelimiter;
	
	public LunaMediaLuceneIndexWriter(LuceneConnectorFactory luceneConnectorFactory, File indexDirectory,
			List<MediaField> storedMediaFields, Collection<String> simpleSearchTokens, List<String> delimiter) {
        // The delimiter and tokens are set before setStoredMediaFields because that setter builds
        // the document factory from them straight away.
        setFacetValueDelimiter(delimiter);
		setLuceneConnectorFactory(luceneConnectorFactory);
        setSimpleSearchTokens(simpleSearchTokens);
		setStoredMediaFields(storedMediaFields);
		setIndexDirectory(indexDirectory);
	}

    public LunaMediaLuceneIndexWriter(LuceneConnectorFactory luceneConnectorFactory, String indexDirectory,
            List<MediaField> storedMediaFields, Collection<String> simpleSearchTokens, List<String> delimeter) {
        this(luceneConnectorFactory, new File(indexDirectory), storedMediaFields, simpleSearchTokens, delimeter);
    }

    /**
     * Reports whether a collection's index holds ids of the form collectionId~..., by running a
     * prefix query on id_sortable against that collection's directory.
     */
    public boolean indexVersionAfter6_2_2(String lunaCollectionId) throws Exception {
        boolean indexVersionAfter6_2_2 = false;
        
        IndexSearcher searcher = null;
        Hits hits = null;
        File path = null;
        boolean empty = false;

        try {
            // Escapes each ~ so the query parser reads it literally: for id AB~1 the query is
            // id_sortable:AB\~1\~*, which matches ids starting with AB~1~.
            String qstr = "id_sortable:" + lunaCollectionId.replaceAll("\\~", "\\\\~") + "\\~*";
            
            path = new File(indexDirectory.getAbsolutePath(), lunaCollectionId);
            
            // A missing directory leaves hits null and empty false, so the method returns false.
            if(path.exists()){
                // a path whose contents cannot be listed counts as empty
                String[] list = path.list();
                
                if(list == null)
                    empty = true;
                else{
                    //create a new searcher object
                    searcher = new IndexSearcher(path.getAbsolutePath());
                    QueryParser parser = new QueryParser("id_sortable", new StandardAnalyzer());
                    
                    //create a Query object
                    Query query = parser.parse(qstr);
                    //search the index for the query
                    hits = searcher.search(query);
                }
            } 
        } catch (FileNotFoundException fe) {
            log.debug("LUNA: could not find the index directory = " + path.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (searcher != null) {
                searcher.close();
            } 
        }

        // true if ids in the newer format were found or the index path is treated as empty; false on errors or a missing index
        indexVersionAfter6_2_2 = (hits != null && hits.length()>0) || empty;
        return indexVersionAfter6_2_2;
        
    }
	
	/**
	 * Looks up a media's documents by the term the document factory builds for it, in that media's
	 * collection index. Returns null when the directory is missing or the search fails, since
	 * those exceptions are logged or printed and not rethrown.
	 */
	protected Hits findIndexedMedia(Media media) throws IOException{
	    Hits hits = null;
		Term term = documentFactory.constrcutMediaTerm(media);
        File path = getPathToIndex(media.getCollection());
		IndexSearcher searcher = null;
		
		try {
            searcher = new IndexSearcher(path.getAbsolutePath());
			Query query = new TermQuery(term);
            hits =  searcher.search(query);
        } catch (FileNotFoundException fe) {
            log.info("LUNA: could not find the index directory = " + path.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (searcher != null) {
                searcher.close();
            }
        }

        return hits;
	}

    /**
     * Builds the index document for a LunaMedia and writes it only when generate6xIndex is true;
     * with false the media is still marked STATUS_INDEXED and the index is left alone. Any other
     * media type is only logged and gets back an empty PublisherMedia.
     */
    public PublisherMedia writeToIndex(boolean diacritics, Media media, boolean rearchive, boolean generate6xIndex) throws IOException, InvalidParameterException {
		PublisherMedia publisherMedia = new PublisherMedia();
        if (media instanceof LunaMedia) {
            createDocumentFactory();

            Document doc = documentFactory.constrcutMediaDocument((LunaMedia) media, publisherMedia);
            // Set before the null check, so a failed build is marked as initiated together with
            // STATUS_INDEX_ERROR_DOCUMENT.
            media.setIndexInitiated(true);

            if (doc == null) {
                media.setStatus(Media.STATUS_INDEX_ERROR_DOCUMENT);
                throw new InvalidParameterException("Unable to genreate Document from media, it might be missing required attributes.");
            }
            if(generate6xIndex){
                // replace any previously indexed document for this media
                removeFromIndex(diacritics, media);

                IndexWriter writer = getWriter(diacritics, media.getCollection());
                writer.addDocument(doc);
                log.debug("writeToIndex(..): LUNA: Also created an 6.x index for media id = " + media.getMediaId());
            }

            media.setStatus(Media.STATUS_INDEXED);
        } else {
            log.error("Unsupported media type: " + media);
		}

		return publisherMedia;
	}

	/**
	 * Deletes every document matching the media's term. It relies on documentFactory, which the
	 * constructor builds through setStoredMediaFields. Input that is not a LunaMedia is ignored.
	 */
	public void removeFromIndex(boolean diacritics, Media media) throws IOException {
        if (media instanceof LunaMedia) {
            IndexWriter writer = getWriter(diacritics, ((LunaMedia) media).getCollection());
            writer.deleteDocuments(documentFactory.constrcutMediaTerm(media));
        }
	}

	/**
	 * Drops a whole collection: its writer is optimized and closed before the directory is deleted
	 * recursively. A null collection does nothing.
	 */
	public void removeFromIndex(MediaCollection mc) throws IOException {
		if(mc != null) {

			close(mc);
			File path = getPathToIndex(mc);
			if(path.exists()) {
				FileUtils.deleteFolderRecursive(path);
			}
		}
	}

	public void close(MediaCollection mc) throws IOException {
		close(mc, true);
	}
	
	/**
	 * Acts only when a writer for this collection is cached. Removing the entry makes the next
	 * getWriter open a fresh writer.
	 */
	public void close(MediaCollection mc, boolean optimize) throws IOException {
		if (writers != null) {
			synchronized (writers) {
				File path = getPathToIndex(mc);
				if (writers.containsKey(path.getAbsolutePath())) {
					IndexWriter writer = writers.get(path.getAbsolutePath());
					if(optimize) {
						writer.optimize();	
					}
					writer.close();
					writers.remove(path.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Optimizes and closes every cached writer, then empties the map. The map is created first
	 * when null, so there is an object to synchronize on.
	 */
	public void close() throws IOException {
		if (writers == null) {
			writers = new HashMap<String, IndexWriter>();
		}

		synchronized (writers) {
			if (writers != null) {
                log.info("LUNA: closing indexes");
				for (IndexWriter writer : writers.values()) {
					if (writer != null) {
						writer.optimize();
						writer.close();
					}
				}
				writers.clear();
			}
		}
	}

	public void optimize() throws IOException{
		if(writers==null){
			return;
		}
		synchronized(writers){
			if(writers!=null){
                log.info("LUNA: Optimizing indexes");
				for(IndexWriter writer:writers.values()){
					if(writer!=null){
						writer.optimize();
					}
				}
			}
		}
	}


	public File getIndexDirectory() {
		return indexDirectory;
	}

	public void setIndexDirectory(File indexDirectory) {
		this.indexDirectory = indexDirectory;
	}

	public LuceneConnectorFactory getLuceneConnectorFactory() {
		return luceneConnectorFactory;
	}

	public void setLuceneConnectorFactory(LuceneConnectorFactory luceneConnectorFactory) {
		this.luceneConnectorFactory = luceneConnectorFactory;
	}

	public List<MediaField> getStoredMediaFields() {
		return storedMediaFields;
	}

	/**
	 * The factory is cleared and rebuilt so the new field list takes effect.
	 */
	public void setStoredMediaFields(List<MediaField> storedMediaFields) {
		this.storedMediaFields = storedMediaFields;
		this.documentFactory = null;
		createDocumentFactory();
	}

    /**
     * Returns the cached writer for the collection's directory or opens a new one. The directory
     * is made with mkdir, so indexDirectory itself must already exist, and any write.lock left in
     * it is deleted before the factory opens the writer.
     */
    private IndexWriter getWriter(boolean diacritics, MediaCollection mc) throws IOException {
		IndexWriter writer = null;
		if (writers == null) {
			writers = new HashMap<String, IndexWriter>();
		}
		File path = getPathToIndex(mc);
		writer = writers.get(path.getAbsolutePath());
		if (writer == null) {
			if (!path.exists()) {
				path.mkdir();
			}
		    
		    removeWriteLock(path.getAbsolutePath());
		    
			writer = luceneConnectorFactory.getWriter(diacritics, path.getAbsolutePath(), false);
			writers.put(path.getAbsolutePath(), writer);
			log.info("LUNA: created writer at: " + path.getAbsolutePath());
		}
		return writer;
	}

	/**
	 * Maps each non-null collection to its index directory; null or empty input yields an empty
	 * list.
	 */
	public List<File> getPathToIndex(List<MediaCollection> mcs) {
		List<File> toReturn = new ArrayList<File>();
		if(CollectionUtils.isNotEmpty(mcs)) {
			for(MediaCollection mc : mcs) {
				if(mc != null) {
					toReturn.add(getPathToIndex(mc));
				}
			}
		}
		return toReturn;
	}

	/**
	 * The collection id as a child of indexDirectory, so id 42 gives indexDirectory/42.
	 */
	public File getPathToIndex(MediaCollection mc) {
		File path = new File(indexDirectory.getAbsolutePath(), mc.getId());
		return path;
	}
	
	private void createDocumentFactory() {
		if(this.documentFactory == null ) {
			this.documentFactory = new LuceneDocumentFactory(this.storedMediaFields, this.facetValueDelimiter);
            this.documentFactory.setSimpleSearchTokens(getSimpleSearchTokens());
		}
	}
	
	public Collection<String> getSimpleSearchTokens() {
		return simpleSearchTokens;
	}

	public void setSimpleSearchTokens(Collection<String> simpleSearchTokens) {
		this.simpleSearchTokens = simpleSearchTokens;
	}

	/**
	 * Skips mediaId and fullTextSearchField in any letter case and names ending in _sortable
	 * (case-sensitive): title is copied, title_sortable is not.
	 */
	protected void copy(Document doc, PublisherMedia publisherMedia) {
		List<Field> fields = doc.getFields();
		for(Field f : fields) {
			String name = f.name();
			String value = f.stringValue();
			if(name != null && !"mediaId".equalsIgnoreCase(name) &&
					!"fullTextSearchField".equalsIgnoreCase(name) &&
					!name.endsWith("_sortable")){
				publisherMedia.addField(name, value);
			}
		}
	}

    public List<String> getFacetValueDelimiter() {
        return facetValueDelimiter;
    }

    public void setFacetValueDelimiter(List<String> delimeter) {
        this.facetValueDelimiter = delimeter;
    }

    /**
     * A failed delete is only logged and any exception is printed, so opening the writer goes
     * ahead either way.
     */
    private void removeWriteLock(String absolutePathToIndexDir) {
        String absolutePathToWriteLock = absolutePathToIndexDir + System.getProperty("file.separator") + "write.lock";
        try{
            File writeLock = new File(absolutePathToWriteLock);
            if(writeLock.exists()){
                boolean deleted = writeLock.delete();
                if(deleted)
                    log.info("deleted write.lock for " + absolutePathToIndexDir);
                else
                 log.info("write.lock for " + absolutePathToIndexDir + " exists but could not be deleted.");
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }
}
