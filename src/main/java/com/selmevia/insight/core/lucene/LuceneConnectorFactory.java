package com.selmevia.insight.core.lucene;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.MultiReader;
import org.apache.solr.client.solrj.SolrServer;

public class LuceneConnectorFactory {

    protected static Log log = LogFactory.getLog(LuceneConnectorFactory.class);

    protected String indexPhysicalDirectory;
    protected String publicIndexPhysicalDirectory;
    protected String facetCacheDirectory;

    protected IndexReader reader;
    protected int connectorPoolSize = 1;

    protected SolrServer solrServer = null;

    public void setIndexPhysicalDirectory(String indexPhysicalLocation) {
        indexPhysicalDirectory = indexPhysicalLocation;
    }

    public String getIndexPhysicalDirectory() {
        return indexPhysicalDirectory;
    }

    public void setPublicIndexPhysicalDirectory(String publicIndexPhysicalLocation) {
        publicIndexPhysicalDirectory = publicIndexPhysicalLocation;
    }

    public String getPublicIndexPhysicalDirectory() {
        return publicIndexPhysicalDirectory;
    }

    public String getFacetCacheDirectory() {
        return facetCacheDirectory;
    }

    public void setFacetCacheDirectory(String path) {
        facetCacheDirectory = path;
    }

    /**
     * Returns the newest lastModified among the direct children only; subdirectories are not
     * searched. Returns 0 when the path is null, not a directory, unreadable or empty.
     */
    public long dirContentsLastModified(String dirPath) {
        long lastModified = 0;
        if (dirPath != null) {
            File f = new File(dirPath);
            if (f.isDirectory()) {
                String[] contentList = f.list();
                if (contentList != null) {
                    for (String cl : contentList) {
                        String contentPath = dirPath + File.separator + cl;
                        long cTime = new File(contentPath).lastModified();
                        if (cTime > lastModified) {
                            lastModified = cTime;
                        }
                    }
                }
            }
        }

        return lastModified;
    }

    /**
     * Stops at the first child strictly newer than time. An equal timestamp does not count as
     * newer. Returns false on a null path, a non-directory or an empty listing.
     */
    public boolean dirContelntsLastModifiedNewer(String dirPath, long time) {
        boolean newer = false;
        if (dirPath != null) {
            File f = new File(dirPath);
            if (f.isDirectory()) {
                String[] contentList = f.list();
                if (contentList != null) {
                    for (String cl : contentList) {
                        String contentPath = dirPath + File.separator + cl;
                        long cTime = new File(contentPath).lastModified();
                        if (cTime > time) {
                            newer = true;
                            break;
                        }

                    }
                }
            }
        }

        return newer;
    }

    /**
     * A missing or empty cache directory yields 0, so any index child with a positive timestamp
     * requires an update. When neither index directory exists, this returns false.
     */
    public boolean facetCacheDirectoryUpdateRequired() {
        boolean required = true;
        long cacheDirContentsLastModified = dirContentsLastModified(facetCacheDirectory);
        if (dirContelntsLastModifiedNewer(indexPhysicalDirectory, cacheDirContentsLastModified) ||
                dirContelntsLastModifiedNewer(publicIndexPhysicalDirectory, cacheDirContentsLastModified)) {
            required = true;
        } else {
            required = false;
        }
        return required;
    }

    /**
     * Builds the reader on first use and caches it until closeReader(). A MultiReader over both
     * indexes is used only when both paths are set, both exist and both hold at least one entry.
     * Otherwise only the local index is opened, so an empty or missing local path makes
     * IndexReader.open throw.
     */
    public synchronized IndexReader getReader() throws IOException {
        if (reader == null) {
            log.debug("indexPhysicalDirectory: " + indexPhysicalDirectory);
            log.debug("publicIndexPhysicalDirectory: " + publicIndexPhysicalDirectory);

            if (StringUtils.isNotEmpty(indexPhysicalDirectory) && StringUtils.isNotEmpty(publicIndexPhysicalDirectory)) {
                File localIndex = new File(indexPhysicalDirectory);
                File publicIndex = new File(publicIndexPhysicalDirectory);
                if (localIndex.exists() && publicIndex.exists() && !ArrayUtils.isEmpty(localIndex.listFiles()) && !ArrayUtils.isEmpty(publicIndex.listFiles())) {
                    IndexReader[] subReaders = new IndexReader[2];
                    subReaders[0] = IndexReader.open(indexPhysicalDirectory);
                    try {
                        subReaders[1] = IndexReader.open(publicIndexPhysicalDirectory);
                    } catch (IOException e) {
                        subReaders[0].close();
                        throw e;
                    }

                    reader = new MultiReader(subReaders);
                }
            }
            if (reader == null) {
                reader = IndexReader.open(indexPhysicalDirectory);
            }
        }
        return reader;
    }

    /**
     * Clearing the field lets the next getReader() reopen the indexes, so it sees changes
     * committed since the last open.
     */
    public synchronized void closeReader() throws IOException {
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }

    /**
     * This always passes confirmEmptyLocationOnWrite = true, so it throws whenever the default
     * index directory already exists.
     */
    public IndexWriter getWriter(boolean diacritics) throws IOException {
        Analyzer analyzer =
                diacritics ? new LunaStandardAnalyzer() :
                        new StandardAnalyzer();
        return getWriter(analyzer, true);
    }

    /**
     * Returns a Lucene IndexWriter that is setup to write to the specified destination path.</br>
     *
     * @param diacritics             - Set to true for diacritical support
     * @param indexDestinationPath   - Location to write index to. If this Argument is empty, then the default index root location is used.
     * @return Returns a Lucene IndexWriter configured to write to specified location
     * @throws IOException
     */
    public IndexWriter getWriter(boolean diacritics, String indexDestinationPath) throws IOException {
        // An empty destination path writes to the default directory, and the location is
        // always confirmed absent.
        return getWriter(diacritics, indexDestinationPath, true);
    }
    public IndexWriter getWriter(boolean diacritics, String indexDestinationPath, boolean confirmEmptyLocationOnWrite)
            throws IOException {
        if (StringUtils.isEmpty(indexDestinationPath)) {
            indexDestinationPath = indexPhysicalDirectory;
        }
        Analyzer analyzer =
                diacritics ? new LunaStandardAnalyzer() :
                        new StandardAnalyzer();
        return getWriter(analyzer, indexDestinationPath, confirmEmptyLocationOnWrite);
    }

    /**
     * Returns a Lucene IndexWriter that is setup to write to the specified destination path.</br>
     *
     * @param diacritics             - Set to true for diacritical support
     * @param indexDestinationPath   - Location to write index to. If this Argument is empty, then the default index root location is used.
     * @param confirmEmptyLocationOnWrite - If <code>true</code> will throw an IOException if the specified index
     *                               destination path location exists.</br>
     *                               If <code>false</code> will not.
     * @param forceNewIndex          - If <code>true</code> will erase the specified index destination path (index-out)
     *                               and overwrite it with
     *                               a new, empty index.</br>
     *                               If <code>false</code> and the index conatins nothing: behavior is the same as <code>forceNewIndex</code> == true.</br>
     *                               If <code>false</code> and the index conatins something: will append teh index.
     * @return Returns a Lucene IndexWriter configured to write to specified location
     * @throws IOException
     */
    public IndexWriter getWriter(boolean diacritics, String indexDestinationPath, boolean confirmEmptyLocationOnWrite,
                                 boolean forceNewIndex)
            throws IOException {
        if (StringUtils.isEmpty(indexDestinationPath)) {
            return getWriter(diacritics);
        }
        Analyzer analyzer =
                diacritics ? new LunaStandardAnalyzer() :
                        new StandardAnalyzer();
        return getWriter(analyzer, indexDestinationPath, confirmEmptyLocationOnWrite, forceNewIndex);
    }

    /**
     * Writes to the configured default index directory, appending if it already holds files.
     */
    public IndexWriter getWriter(Analyzer analyzer, boolean confirmEmptyLocationOnWrite) throws IOException {
        return getWriter(analyzer, indexPhysicalDirectory, confirmEmptyLocationOnWrite);
    }

    /**
     * Returns a Lucene IndexWriter that is setup to write to the specified destination path.
     *
     * @param analyzer               - Lucene analyzer to use
     * @param indexDestinationPath   - Location to write index to
     * @param confirmEmptyLocationOnWrite - If <code>true</code> will throw an IOException if the specified index
     *                               destination path location exists. If <code>false</code> will not.
     * @return Returns a Lucene IndexWriter configured to write to specified location
     * @throws IOException
     */
    public IndexWriter getWriter(Analyzer analyzer, String indexDestinationPath, boolean confirmEmptyLocationOnWrite)
            throws IOException {
        return getWriter(analyzer, indexDestinationPath, confirmEmptyLocationOnWrite, false);
    }

    /**
     * Returns a Lucene IndexWriter that is setup to write to the specified destination path.
     *
     * @param analyzer               - Lucene analyzer to use
     * @param indexDestinationPath   - Location to write index to
     * @param confirmEmptyLocationOnWrite - If <code>true</code> will throw an IOException if the specified index
     *                               destination path location exists. If <code>false</code> will not.
     * @param forceNewIndex          - If <code>true</code> will erase the specified index destination path (index-out)
     *                               and overwrite it with
     *                               a new, empty index.</br>
     *                               If <code>false</code> and the index conatins nothing: behavior is the same as <code>forceNewIndex</code> == true.</br>
     *                               If <code>false</code> and the index conatins something: will append to the index.
     * @return Returns a Lucene IndexWriter configured to write to specified location
     * @throws IOException
     */
    public IndexWriter getWriter(Analyzer analyzer, String indexDestinationPath, boolean confirmEmptyLocationOnWrite, boolean forceNewIndex) throws IOException {
        // The order matters. The existence check runs before listFiles(). A missing path or a
        // non-directory gives a null listing, which counts as empty, so a new index is created
        // there.
        IndexWriter writer = null;

        File directory = new File(indexDestinationPath);
        // This rejects any existing path, even an empty directory, not only one that holds an
        // index.
        if (confirmEmptyLocationOnWrite && directory.exists()) {
            throw new IOException("Cannot create writer to index at '" + indexDestinationPath +
                    "', please delete it first");
        }
        // Passing true as the create flag erases whatever index is already at the path.
        if (forceNewIndex || ArrayUtils.isEmpty(directory.listFiles())) {
            writer = new IndexWriter(indexDestinationPath, analyzer, true);
        } else {
            writer = new IndexWriter(indexDestinationPath, analyzer, false);
        }

        return writer;
    }

    public SolrServer getSolrServer(){
        return this.solrServer;
    }

    public void setSolrServer(SolrServer s){
        this.solrServer = s;
    }

}
