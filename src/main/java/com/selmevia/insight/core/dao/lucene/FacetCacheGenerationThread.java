/*
 * Builds the facet cache on a background thread and stores every result in the shared
 * LuceneFacetsDao. run first tries to restore a cache serialized to disk; only if that fails does
 * it open an index reader, walk every document id, and record each document's collection, field
 * values and unique-value ids in the dao's arrays and lists. A complete build then marks the dao
 * initialized and is written back to the same file. The volatile forceStop flag is checked at many
 * steps, so another thread can set it to end the work early.
 */
package com.selmevia.insight.core.dao.lucene;

import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.lucene.LuceneDocumentFactory;
import com.selmevia.insight.core.utils.InsightCoreUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.AlreadyClosedException;

/**
 * Thread for facet cache generation
 * 
 * 
 */
public class FacetCacheGenerationThread extends Thread implements Serializable
{

    /** Version of this class */
    private static final long serialVersionUID = 2L;

    /** The log for this class */
    protected static Log log = LogFactory.getLog(FacetCacheGenerationThread.class);

    /** Do I force the thread to shutdown */
    volatile boolean forceStop = false;

    /** The reader for a given index */
    protected transient IndexReader reader = null;

    /** reference facet dao */
    protected LuceneFacetsDao luceneFacetsDao;

    /** name of the facet cache */
    protected String facetCacheFileName = "facetCache";

    /** constuctor to setup with lucene dao */
    public FacetCacheGenerationThread(LuceneFacetsDao lfd)
    {
        // The dao supplies the connector factory, delays and limits, and receives every cache
        // structure this thread restores or builds, so both threads share that state.
        this.luceneFacetsDao = lfd;
    }

    /**
     * Opens the index reader and waits for the configured initialization delay.
     */
    void initializeCache()
    {
        try {
            // A stop request before the reader opens skips both the reader and the startup delay.
            if (forceStop) return;
            reader = luceneFacetsDao.luceneConnectorFactory.getReader();
            // sleep is Thread.sleep on the current thread; run calls this method, so the
            // generating thread pauses here before the document loop.
            sleep(luceneFacetsDao.initalizationDelay);
        } catch (IOException e) {
            // Errors are only logged, so run still goes on to generateFacetCache.
            log.error("Error ", e);
        } catch (InterruptedException e) {
            log.error("Error ", e);
        }
    }

    /** Thread execution, generate the facet cache */
    @SuppressWarnings("static-access")
    public void run()
    {
        // The path is the facet cache directory plus the file name; saveFacetCache uses the same
        // path, so a saved cache is found on the next run.
        boolean restored = restoreFacetCache(luceneFacetsDao.luceneConnectorFactory.getFacetCacheDirectory()
                + File.separator + facetCacheFileName);
        try {
            // This return leaves the method, so a restored cache or an early stop never reaches
            // the save step below.
            if (forceStop || restored) return;
            initializeCache();
            generateFacetCache();

            debugInfo("Completed facets cache generation: uniqueValues["
                    + luceneFacetsDao.uniqueValues.size() + "]", true);
        } catch (Exception e) {
            log.error("Error generating threaded facets cache: ", e);
        }
        // Dump cache to a file
        if (!restored && luceneFacetsDao.initialized && luceneFacetsDao != null) {
            // The save runs only when initialized is true, which generateFacetCache sets only
            // after its loop finishes, so a build stopped by forceStop or a closed reader is not
            // written.
            saveFacetCache(luceneFacetsDao.luceneConnectorFactory.getFacetCacheDirectory()
                    + File.separator + facetCacheFileName);
        }
    }

    /**
     * @return the facetCacheFileName
     */
    public String getFacetCacheFileName()
    {
        return facetCacheFileName;
    }

    /**
     * @param name the facetCacheFileName to set
     */
    public void setFacetCacheFileName(String name)
    {
        this.facetCacheFileName = name;
    }

    /**
     * Serializes the whole dao object rather than single fields; restoreFacetCache later copies
     * back only a chosen subset. Write errors are printed and not passed on.
     */
    protected void saveFacetCache(String file)
    {
        log.debug("Saving the facet cache to: " + file);
        FileOutputStream fos = null;
        ObjectOutputStream out = null;
        try {
            fos = new FileOutputStream(file);
            out = new ObjectOutputStream(fos);
            out.writeObject(this.luceneFacetsDao);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                if (out != null) {
                    // Closing the object stream also closes the file stream beneath it; the second
                    // close just covers a failure while creating the object stream.
                    out.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    protected boolean restoreFacetCache(String file)
    {
        // A required directory update forces a rebuild even when a cache file exists.
        if (luceneFacetsDao.luceneConnectorFactory.facetCacheDirectoryUpdateRequired()) {

            return false;

        } else {
            File f = new File(file);
            if (!f.exists()) {
                return false;
            }
        }

        boolean restored = false;
        log.debug("Start restoring the facet cache from: " + file);
        FileInputStream fis = null;
        ObjectInputStream in = null;
        try {
            fis = new FileInputStream(file);
            in = new ObjectInputStream(fis);
            log.debug("Reading the facet cache.");
            // A changed dao class shows up as InvalidClassException; it is caught below, restored
            // stays false, and run rebuilds from the index.
            LuceneFacetsDao restoredDao = (LuceneFacetsDao) in.readObject();
            in.close();
            log.debug("Restored the facet cache.");
            restored = true;

            // Fields are copied into the dao this thread was built with instead of replacing it,
            // so the shared object gets the restored cache; dao fields not listed here keep their
            // current values.
            this.luceneFacetsDao.collectionIdToMediaFieldsMap = restoredDao.collectionIdToMediaFieldsMap;
            this.luceneFacetsDao.mapCollectionToMediaCount = restoredDao.mapCollectionToMediaCount;
            this.luceneFacetsDao.mapDocIdToCollectionId = restoredDao.mapDocIdToCollectionId;
            this.luceneFacetsDao.mapDocIdToFieldIndexToUniqueValueId = restoredDao.mapDocIdToFieldIndexToUniqueValueId;
            this.luceneFacetsDao.mapDocIdToUniqueValueIds = restoredDao.mapDocIdToUniqueValueIds;
            this.luceneFacetsDao.maximumNumberOfPickListValues = restoredDao.maximumNumberOfPickListValues;
            this.luceneFacetsDao.maximumNumberOfValuesPerGivenField = restoredDao.maximumNumberOfValuesPerGivenField;
            this.luceneFacetsDao.mediaFields = restoredDao.mediaFields;
            this.luceneFacetsDao.sortedUniqueValues = restoredDao.sortedUniqueValues;
            this.luceneFacetsDao.threshold = restoredDao.threshold;
            this.luceneFacetsDao.unqiueCollectionId = restoredDao.unqiueCollectionId;
            this.luceneFacetsDao.uniqueValues = restoredDao.uniqueValues;
            this.luceneFacetsDao.initialized = true;
        } catch (InvalidClassException ice) {
            log.error("message = " + ice.getMessage());
            ice.printStackTrace();
        } catch (IOException e) {
            log.error("message = " + e.getMessage());
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            log.error("message = " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        return restored;
    }

    /**
     * Generates Facet ObjectCache entries.
     */
    protected void generateFacetCache()
    {
        if (forceStop) return;

        debugInfo("Generating Facet ObjectCache. ");

        // Holds the raw strings already recorded for the current document across all its fields;
        // it is cleared before each document is read.
        final List valuesForDoc = new ArrayList();
        // maxDoc counts deleted slots too, so each per-document array can be indexed directly by
        // docId.
        final int totalDocuments = reader.maxDoc();
        Document doc = null;

        luceneFacetsDao.uniqueValues = new ArrayList();
        luceneFacetsDao.sortedUniqueValues = new ArrayList();

        // Every document starts with an empty row; deleted documents and documents without media
        // fields keep it.
        luceneFacetsDao.mapDocIdToFieldIndexToUniqueValueId = new int[totalDocuments][0][0];
        luceneFacetsDao.mapDocIdToCollectionId = new int[totalDocuments];
        luceneFacetsDao.mapDocIdToUniqueValueIds = new String[totalDocuments][0];

        debugInfo("Created cache variables, beging caching process. Total Number of Docs: "
                + totalDocuments + ". ");

        for (int docId = 0; docId < totalDocuments; docId++) {
            if (forceStop) return;
            delayFacetCount(docId);
            logFacetStatus(docId, totalDocuments);

            if (!reader.isDeleted(docId)) {

                try {
                    doc = reader.document(docId); // This may throw an already closed if reader closes from a change
                    valuesForDoc.clear();

                    if (doc != null) {
                        // Stores the position of the document's collection id in
                        // unqiueCollectionId, which also indexes mapCollectionToMediaCount.
                        luceneFacetsDao.mapDocIdToCollectionId[docId] =
                                luceneFacetsDao.unqiueCollectionId.indexOf(InsightCoreUtils.getCollectionIdFromLunaMediaId(doc.get(LuceneDocumentFactory.LuceneAttribute.id.getAttributeName())));

                        List<MediaField> mediaFieldsForCollection =
                                luceneFacetsDao.getMediaFieldsForDoc(doc);
                        if (mediaFieldsForCollection != null) {
                            luceneFacetsDao.mapDocIdToFieldIndexToUniqueValueId[docId] =
                                    new int[mediaFieldsForCollection.size()][0];
                            luceneFacetsDao.mapCollectionToMediaCount[luceneFacetsDao.mapDocIdToCollectionId[docId]]++;
                        } else {
                            // Documents without media fields are skipped and are not counted for
                            // their collection.
                            continue;
                        }

                        for (MediaField mediaField : mediaFieldsForCollection) {
                            int fieldIndex =
                                    luceneFacetsDao.getUniqueFieldIndex(mediaFieldsForCollection, mediaField);

                            if (forceStop) return;
                            if (mediaField != null && mediaField.getType() != null) {
                                String fieldName = mediaField.getFieldName();
                                String[] fieldValues = luceneFacetsDao.parseFieldValues(doc.get(fieldName));

                                // Only logged; the loop below still stops at the maximum.
                                if (fieldValues.length >= luceneFacetsDao.maximumNumberOfValuesPerGivenField) {
                                    log.debug("DocId: " + docId + "[ " + ArrayUtils.toString(fieldValues)
                                            + "] exceeds the maximum number of values per given field of "
                                            + luceneFacetsDao.maximumNumberOfValuesPerGivenField);
                                }

                                if (fieldValues.length > 0) {
                                    // addAll puts fieldValues.length empty slots in front of the
                                    // ids already stored, and this field's ids are written into
                                    // those front slots. Example: a first field with 2 values
                                    // gives length 2; a second field with 3 values gives [new,
                                    // new, new, old, old]. Slots left unwritten stay null.
                                    luceneFacetsDao.mapDocIdToUniqueValueIds[docId] =
                                            (String[]) ArrayUtils.addAll(new String[fieldValues.length],
                                                    luceneFacetsDao.mapDocIdToUniqueValueIds[docId]);
                                }

                                // Values that are skipped keep the default 0 here.
                                luceneFacetsDao.mapDocIdToFieldIndexToUniqueValueId[docId][fieldIndex] =
                                        new int[fieldValues.length];

                                // Values past maximumNumberOfValuesPerGivenField are left out of
                                // every map.
                                for (int i = 0; (i < fieldValues.length)
                                        && (i < luceneFacetsDao.maximumNumberOfValuesPerGivenField); i++) {
                                    if (forceStop) return;

                                    String fieldValue = fieldValues[i];
                                    // FacetEntry equality uses value and type, so the same text
                                    // under two types gives two unique values.
                                    FacetEntry facetEntry = new FacetEntry(fieldValue, mediaField.getType());

                                    // Deduplication here is by raw string only, so text already
                                    // seen in an earlier field of this document is not recorded
                                    // again, whatever its type.
                                    if (!valuesForDoc.contains(fieldValue)) {
                                        if (!luceneFacetsDao.uniqueValues.contains(facetEntry)) {
                                            luceneFacetsDao.uniqueValues.add(facetEntry);
                                        }

                                        // uniqueValues is searched linearly; adding 1 makes ids
                                        // 1-based, so 0 in the int rows means no value. Example:
                                        // the first entry added to an empty list gets id 1.
                                        int uniqueValueIndex = luceneFacetsDao.uniqueValues.indexOf(facetEntry) + 1;

                                        luceneFacetsDao.mapDocIdToUniqueValueIds[docId][i] = "" + uniqueValueIndex;

                                        luceneFacetsDao.mapDocIdToFieldIndexToUniqueValueId[docId][fieldIndex][i] =
                                                uniqueValueIndex;

                                        valuesForDoc.add(fieldValue);
                                    }
                                } // for field values
                            }
                        }
                    }
                } catch (IOException e) {
                    // Read errors skip only this document.
                    log.error("Error ", e);
                    continue;
                } catch (AlreadyClosedException ace) {
                    // Someone changed the values for this collection and closed, force exit, but allow for restart
                    log.error(ace);
                    // Leaving here skips setting initialized, so run does not save this partial
                    // cache.
                    return;
                } catch (Exception exc) {
                    log.error(exc);
                    continue;
                }
            }
        }

        // Reached only when the loop covers every document without a stop or closed-reader exit.
        luceneFacetsDao.initialized = true;
    }

    /**
     * Logs debug information with a memory report.
     * 
     * @param message
     */
    protected void debugInfo(String message)
    {
        // Every caller passes true, which adds the memory report.
        debugInfo(message, true);
    }

    /**
     * Logs debug information.
     * 
     * @param message
     * @param includeMemory
     */
    protected void debugInfo(String message, boolean includeMemory)
    {
        if (log.isDebugEnabled()) {
            if (includeMemory) {
                // 1048576 is 1024 × 1024, so values are in megabytes. The text is appended with no
                // separator, so callers end messages with a space, e.g. "... Docs: 500. 120Mb free
                // of 512Mb available".
                message +=
                        (Runtime.getRuntime().freeMemory() / 1048576) + "Mb free of "
                                + (Runtime.getRuntime().totalMemory() / 1048576) + "Mb available";
            }
            log.debug(message);
        }
    }

    /**
     * Method used for delaying for the configured time when docId is some multiple of defined count.
     * 
     * @param docId
     */
    protected void delayFacetCount(int docId)
    {
        // Pauses once every initializationFacetCountBeforeDelay documents, starting at docId 0; an
        // interrupt is logged and the loop goes on.
        if ((docId % luceneFacetsDao.initializationFacetCountBeforeDelay) == 0) {
            try {
                log.debug("Facet Count sleep for " + luceneFacetsDao.initializationFacetCountDelay + "ms.");
                sleep(luceneFacetsDao.initializationFacetCountDelay);
            } catch (InterruptedException e) {
                log.error(e);
            }
        }
    }

    /**
     * Log doc id count.
     * 
     * @param docId id of doc
     */
    protected void logFacetStatus(int docId, int totalDocuments)
    {
        // Like the delay, this fires at docId 0 and at each multiple of loggingInterval, and only
        // when debug logging is on.
        if ((docId % luceneFacetsDao.loggingInterval) == 0 && luceneFacetsDao != null
                && luceneFacetsDao.uniqueValues != null) {
            debugInfo("FacetCache on docId " + docId + " of " + totalDocuments + " with "
                    + luceneFacetsDao.uniqueValues.size() + " unique values. ");
        }
    }
}
