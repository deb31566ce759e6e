/*
 * Packages shared media collections for distribution and loads distributed packages back into this
 * installation. On publish, each collection becomes a Spring bean XML descriptor file, the
 * collections' Lucene indexes are merged into one index, and both are zipped into lunaContent.zip
 * under contentDistributionDirectoy. On fetch, zips are downloaded from URLs and unzipped,
 * descriptors are turned back into database rows, and the indexes are merged into the public
 * index, after which documents of local collections are deleted from it. Consolidation merges
 * several downloaded packages into a single zip. The directory, the Lucene connector factory, the
 * local collection list and the search DAO must be set before these methods run.
 */
package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.dao.ContentDistributionDao;
import com.selmevia.insight.core.dao.MediaSearchDao;
import com.selmevia.insight.core.dao.lucene.LuceneBaseDao;
import com.selmevia.insight.core.domain.ContentDistributionDescriptor;
import com.selmevia.insight.core.domain.ExtendedCollectionProperties;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.SharedExtendedCollectionProperties;
import com.selmevia.insight.core.domain.SharedLunaMedia;
import com.selmevia.insight.core.domain.SharedMediaCollection;
import com.selmevia.insight.core.domain.SharedMediaField;
import com.selmevia.insight.core.lucene.LuceneConnectorFactory;
import com.selmevia.insight.core.lucene.LuceneDocumentFactory;
import com.selmevia.insight.core.lucene.LunaMediaLuceneIndexWriter;
import com.selmevia.insight.core.utils.FileUtils;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.core.utils.WebUtils;
import com.selmevia.insight.core.utils.XmlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidParameterException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipOutputStream;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;
import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.IllegalAddException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.beans.factory.support.ManagedList;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.dao.InvalidDataAccessResourceUsageException;
import org.springframework.util.ClassUtils;

/**
 * Combines JDBC row handling and Lucene index access from LuceneBaseDao (insertOnly, batchInsert,
 * deleteObjects and the inherited luceneConnectorFactory) with file and zip handling for the
 * distribution packages.
 */
public class JdbcContentDistributionDao extends LuceneBaseDao implements ContentDistributionDao {
    protected static final Log log = LogFactory.getLog(JdbcContentDistributionDao.class);
    
    /**
     * Names the working folder inside a package and the nested folder path where each unzipped
     * package keeps its index (contentDistribution/contentDistribution/index).
     */
    protected static final String DISTRIBUTED_CONTENT_DIRECTORY_NAME = "contentDistribution";
    protected static final String DESCRIPTOR_FILE_NAME = "Descriptor.xml";
    protected static final String INDEX_DIRECTORY = "index";

    /**
     * Descriptor files are written as Spring 2.0 bean definition documents so that
     * createApplicationContext can read them back with XmlBeanDefinitionReader.
     */
    protected static final DocType XML_DOC_TYPE = new DocType("beans", "-//SPRING//DTD BEAN 2.0//EN", "http://www.springframework.org/dtd/spring-beans-2.0.dtd");
    /**
     * Shared pretty-printing outputter used for every descriptor file written by
     * generateDescriptorFile.
     */
    protected static final XMLOutputter XML_OUTPUTTER = new XMLOutputter(Format.getPrettyFormat());
    /**
     * contentDescriptor's name is the bean name under which a descriptor is written and looked up,
     * and lunaContent's file name is the zip produced by publishing and consolidation.
     */
    public enum DescriptorFileProperties {
        contentDescriptor, lunaContent("lunaContent.zip");
        protected String fileName = null;
        DescriptorFileProperties(String fileName) {
            this.fileName = fileName;
        }
        /**
         * Used by contentDescriptor, so its getFileName returns null; only lunaContent carries a
         * file name.
         */
        DescriptorFileProperties(){
            this(null);
        }
        public String getFileName() {
            return fileName;
        }
    }

    
    /**
     * Finds and deletes documents in the public index when local collections are removed from it
     * after a fetch.
     */
    protected MediaSearchDao mediaSearchDao = null;

    /**
     * Property names that XmlUtils leaves out when it turns a ContentDistributionDescriptor into
     * bean XML, so these values never appear in a descriptor file.
     */
    protected static final String[] DESCRIPTOR_SKIP_PROPERTIES = new String[] {"identity", "mediaFields", "largestUrlAvailable", "maxLevel", "maxWidth", "maxHeight", "collection", "fieldValues", "summaryFieldValues", 
        "description", "type", "image", "video", "audio", "insightMediaFields"};

    protected static final String[] MEDIA_SKIP_PROPERTIES = new String[] {"collection", "identity", "mediaId","fieldValues","summaryFieldValues", "description", "displayName", "type", "image", "video", "audio"};
    /**
     * Upper bound on the number of document ids requested from mediaSearchDao in one delete of
     * local media from the public index.
     */
    protected static final int MAX_DOCS_TO_DELETE = 500000;


    /** Directory where the distributed content is stored. */
    protected String contentDistributionDirectoy;

    /** True to use compression */
    protected boolean useCompression;

    /** List of local collections located on the installation. */
    protected List<MediaCollection> allLocalMediaCollections;

    public void setContentDistributionDirectoy(String contentDistributionDirectoy) {
        this.contentDistributionDirectoy = contentDistributionDirectoy;
    }

    /**
     * Assigns the inherited factory field that supplies index writers, the public index directory
     * and reader closing to every index step here.
     */
    @Override
    public void setLuceneConnectorFactory(LuceneConnectorFactory luceneConnectorFactory) {
        this.luceneConnectorFactory = luceneConnectorFactory;
    }

    public void setUseCompression(boolean useCompression) {
        this.useCompression = useCompression;
    }

    /**
     * The field holds the list passed in; it decides which fetched shared collections are skipped
     * on save and which collections' documents are deleted from the public index.
     */
    @Override
    public void setAllLocalMediaCollections(List<MediaCollection> allLocalMediaCollections) {
        this.allLocalMediaCollections = allLocalMediaCollections;
    }

    @Override
    public String getPathToPublicContent() throws DataAccessException {
        return contentDistributionDirectoy + File.separatorChar + DescriptorFileProperties.lunaContent.getFileName();
    }


    /**
     * Builds one lunaContent.zip out of several remote packages: download and unzip each into a
     * temporary folder, gather their descriptor files under new names, merge their indexes into
     * one, then zip and delete the temporary folders.
     */
    @Override
    public void publishConsolidatedExternalPublicContent(List<String> sourceUrls) throws DataAccessException {

        File workingDirectory = null;
        IndexWriter indexWriter = null;
        try  {
            File distributionDirectory = new File(getPathToPublicContent());
            // Removes the previous zip so a failed run does not leave an old package at the
            // published path.
            if(distributionDirectory.exists()){
                distributionDirectory.delete();
            }

            //create a working directory.
            workingDirectory = FileUtils.createTempFolder(DISTRIBUTED_CONTENT_DIRECTORY_NAME+"Working", contentDistributionDirectoy);
            
            //Get all the external contents.
            Map<String, File> distributedFileDirectories =  getContent(workingDirectory, sourceUrls);

            // fetch and create all the descriptor files.
            ArrayList<String> descriptorFiles =  FileUtils.fetchFileList(workingDirectory, null, DESCRIPTOR_FILE_NAME);
            
            //consolidate the named content and any descriptors along the way
            File consolidateContent = new File(contentDistributionDirectoy + File.separator 
                    + DISTRIBUTED_CONTENT_DIRECTORY_NAME );
            consolidateContent.mkdir();

            //move /rename all the descriptor file to the output directory.
            int count = 0;
            // Every package names its descriptors the same way, so each found file is moved with a
            // running prefix (0Descriptor.xml, 1Descriptor.xml, ...) to avoid one overwriting
            // another in the shared folder.
            for(String descriptorFilePath:descriptorFiles){
                if(descriptorFilePath != null){
                    File descriptorFile = new File(descriptorFilePath);
                    if(descriptorFile.exists()){
                        File destination = new File(consolidateContent
                                , count + DESCRIPTOR_FILE_NAME);
                        descriptorFile.renameTo(destination);
                        count++;
                    }
                }
            }
            // One slot per downloaded package; each package's index is loaded from its nested
            // contentDistribution/contentDistribution/index folder into memory before the merge.
            Directory[] indexes = new Directory[distributedFileDirectories.size()];
            int index = 0;
            
            //need to get the unziped content directories and add indexes as a RAMDirectory
            for (File distributedContentDirectory : distributedFileDirectories.values()) {
                indexes[index] = new RAMDirectory(new File(distributedContentDirectory, DISTRIBUTED_CONTENT_DIRECTORY_NAME
                                                    + File.separatorChar + DISTRIBUTED_CONTENT_DIRECTORY_NAME + File.separatorChar
                                                    + INDEX_DIRECTORY));
                index ++;
            }
         
            //merge the loaded indexes into the consolidated index directory.
            String indexDestinationPath = consolidateContent.getAbsolutePath() + File.separatorChar + INDEX_DIRECTORY;
            // The merged index is written to the index folder inside the consolidated folder, so
            // it ends up in the zip next to the renamed descriptors.
            indexWriter = luceneConnectorFactory.getWriter(false, indexDestinationPath , false, true);
            indexWriter.addIndexes(indexes);
            indexWriter.close();
            // Clearing the reference after a successful close keeps the finally block from closing
            // the writer a second time.
            indexWriter = null;
            //zip up the content.
            compressWorkingDirectory(consolidateContent);
            // Both folders are only needed to build the zip; on an exception they are left in
            // place because these calls are skipped.
            FileUtils.deleteFolderRecursive(workingDirectory);
            FileUtils.deleteFolderRecursive(consolidateContent);
        } catch (IOException e) {
            log.error("consolidateExternalPublicContent::", e);
            throw new DataRetrievalFailureException("Unable to publish content. " +
                    "consolidateExternalPublicContent::", 
                    e);
        } catch (Exception e) {
            log.error("consolidateExternalPublicContent::", e);
            throw new DataRetrievalFailureException("Unable to publish content. " +
                    "consolidateExternalPublicContent::", 
                    e);
        }finally{
            // Reached with a non-null writer only when an exception came before the normal close;
            // a close failure here is ignored so the original exception is the one thrown.
            if(indexWriter != null){
                try{
                    indexWriter.close();
                }catch(IOException ex){
                    //nothing to worry about here..
                }
            }
            
        }
    }
    
    /**
     * Downloads the external content, eliminates any existing public data in the system
     * and writes it the given lucene repository.
     */
    @Override
    public void fetchExternalPublicContent(List<String> sourceUrls) throws DataAccessException {
        File workingDirectory = null;
        try {
            // find and remove any existing public content.
            // delete the physical public content.
            luceneConnectorFactory.closeReader(); //clear the reader to remove any locks on the directory before deleting.
            // The public index folder is emptied rather than removed, and the working folder for
            // the downloads is later created inside it.
            File publicContentDirectory = new File(luceneConnectorFactory.getPublicIndexPhysicalDirectory());
            if (publicContentDirectory.exists()) {
                FileUtils.deleteFolderContent(publicContentDirectory); //just cleans the directory contents and leaves the directory.
            } else {
                publicContentDirectory.mkdir();
            }

            // delete all the public database metadata - collections, collection properties, fields.
            purgeExistingContent(true);

            // get the external content and generate a map of all the downloaded content.
            workingDirectory = new File(publicContentDirectory, DISTRIBUTED_CONTENT_DIRECTORY_NAME + "Working");
            workingDirectory.mkdir();
            Map<String, File> distributedFileDirectories = getContent(workingDirectory, sourceUrls);

            // Descriptors are saved before the indexes are merged, and processPublicIndexes then
            // deletes local collections' documents from the merged index.
            processDescriptorFiles(distributedFileDirectories);
            processPublicIndexes(distributedFileDirectories);

        } catch (SQLException e) {
            // SQL failures become DataRetrievalFailureException and IO failures
            // InvalidDataAccessResourceUsageException; runtime exceptions pass through unchanged,
            // and the working folder is deleted in every case.
            log.error("Error fetching public content! ", e);
            throw new DataRetrievalFailureException("Error publish public content!", e);
        }catch (IOException e) {
            log.error("Error fetching public content! ", e);
            throw new InvalidDataAccessResourceUsageException("Error publish public content!", e);
        }finally{
            // clean up..
            if(workingDirectory != null){
                FileUtils.deleteFolderRecursive(workingDirectory);
            }
        }

    }

    /**
     * Deletes every row of the field, collection and extended property tables, choosing the shared
     * classes when shared is true and the local ones otherwise.
     */
    public void purgeExistingContent(boolean shared) throws SQLException {
        deleteAllObjects(shared ? SharedMediaField.class : MediaField.class);
        deleteAllObjects(shared ? SharedMediaCollection.class : MediaCollection.class);
        deleteAllObjects(shared ? SharedExtendedCollectionProperties.class : ExtendedCollectionProperties.class);
    }

    /**
     * Expects an id of the form institution~collection~unique, for example "7~12~3", which yields
     * INSTITUTIONID=7, COLLECTIONID=12 and UNIQUECOLLECTIONID=3.
     */
    public void purgeCollection(String lunaCollectionId){
        try {
            String[] result = ParsingUtils.splitIgnoreCaseTrim(lunaCollectionId, "~");
            // An id that does not split into exactly three parts, such as "7~12", stops before any
            // row is deleted.
            if (result == null || result.length != 3) {
                throw new Exception("Invalid luna collection id: " + lunaCollectionId);
            }
            Map<String, String> params = new HashMap<String, String>();
            params.put("INSTITUTIONID", result[0]);
            params.put("COLLECTIONID", result[1]);
            params.put("UNIQUECOLLECTIONID", result[2]);
            // Media fields match on all three id parts, while extended properties and the
            // collection row match the whole id; fields and properties are removed before the
            // collection row.
            deleteObjects(MediaField.class, params);
            deleteObjects(ExtendedCollectionProperties.class, "COLLECTIONID", lunaCollectionId);
            deleteObjects(MediaCollection.class, "ID", lunaCollectionId);
        } catch(Exception e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Walks the external zipped content and saves them in the temp directories provided.
     * @param workingDirectory
     * @param sourceUrls
     * @throws IOException
     */
    private Map<String, File> getContent(File workingDirectory, List<String> sourceUrls) throws IOException {
        Map<String, File> toReturn = new HashMap<String, File>();
        
        //webUtils downloads temp files with a .zip extension.
        File[] distributedFiles = WebUtils.saveUrlToDirectory(sourceUrls.toArray(new String[0]), workingDirectory, DISTRIBUTED_CONTENT_DIRECTORY_NAME, ".zip");
        for (int i = 0; i < distributedFiles.length; i++) {
            File f = distributedFiles[i];
            if (f != null && f.exists()) {
                //unzip and store the files for processing in a new directory.
                File saveDirectory = new File(workingDirectory, DISTRIBUTED_CONTENT_DIRECTORY_NAME +  toReturn.size());
                saveDirectory.mkdir();
                // The map is keyed by source URL and points at the unzipped folder; the downloaded
                // zip is deleted once it has been extracted.
                toReturn.put(sourceUrls.get(i), saveDirectory);
                FileUtils.unzipFile(f, saveDirectory);
                f.delete();
            } else {
                log.info("ContentDistribution: Downloaded file not found." + f);
            }
        }
        return toReturn;
    }

    /**
     * Merges the index of each unzipped package into the public index directory, then removes
     * documents of local collections from the result.
     */
    private void processPublicIndexes(Map<String, File> distributedFileDirectories) throws IOException {
        if (distributedFileDirectories != null) {
            IndexWriter writer = null;
            List<Directory> indexes = new ArrayList<Directory>();
            Date start = new Date();
            try {
                List<String> keys = new ArrayList<String>(distributedFileDirectories.keySet());
                for (int i = 0; i < keys.size(); i++) {
                    // Packages without an index at the expected nested path are logged and
                    // skipped, so the merge proceeds with whatever indexes were found.
                    File f = new File(distributedFileDirectories.get(keys.get(i)), 
                            DISTRIBUTED_CONTENT_DIRECTORY_NAME 
                            + File.separator + DISTRIBUTED_CONTENT_DIRECTORY_NAME + File.separator + INDEX_DIRECTORY);
                    if (f.isDirectory()) {
                        indexes.add(FSDirectory.getDirectory(f));
                    } else {
                        log.error("No index found for: " + keys.get(i));
                    }
                }

                //write the index to local index.
                writer = luceneConnectorFactory.getWriter(false, 
                        luceneConnectorFactory.getPublicIndexPhysicalDirectory(), false, true);
                // The merge runs straight from the package folders on disk, unlike the consolidate
                // and publish paths, which first load each index into memory.
                writer.addIndexes(indexes.toArray(new Directory[indexes.size()]));

            } finally {
                for (Directory d : indexes) {
                    d.close();
                }
                // Local media are deleted only after the writer is closed, so the deletion works
                // on the merged content; when getWriter fails, no deletion happens.
                if (writer != null) {
                    writer.close();
                    deleteLocalMediaFromPublicIndex();
                }
                log.info("Completed generating public index. Time taken: " + (new Date().getTime() - start.getTime()));
            }
        }
    }
    
    /**
     * Removes from the public index every document whose collection id matches a local collection,
     * so shared copies of local collections do not show up as public content.
     */
    private void deleteLocalMediaFromPublicIndex() throws IOException {
        log.info("deleteLocalMediaFromPublicIndex::Top of: " + allLocalMediaCollections);
        IndexReader reader = null;
        try{
            // The query is parsed once only to check its syntax; a ParseException lands in the
            // catch below, which logs it and leaves the index unchanged.
            String deleteQuery = generateRemoveLocalCollectionsQuery();
            // Verifying Syntax Error
            QueryParser parser = new QueryParser(null, new StandardAnalyzer());
            // throws ParseException
            parser.parse(deleteQuery);

            log.info("deleteLocalMediaFromPublicIndex::deleteQuery: " + deleteQuery);
            reader = IndexReader.open(luceneConnectorFactory.getPublicIndexPhysicalDirectory());
            // Up to MAX_DOCS_TO_DELETE matching ids are fetched and deleted through
            // mediaSearchDao; with no matches nothing is deleted.
            String[] docIds = mediaSearchDao.findDocumentIds(deleteQuery, null, -1, MAX_DOCS_TO_DELETE);
            log.info("deleteLocalMediaFromPublicIndex::docIds" + ArrayUtils.toString(docIds));
            if(!ArrayUtils.isEmpty(docIds)){
                mediaSearchDao.deleteById(docIds);
            }
        }catch(Exception e){
            //exception is fine at this point - the only expectation is that we don't get a clean state after the operation
            //due to error we wont be able to delete the local collections if any from public site.
            log.error("Unable to removed local collection from public content:", e);
            return;
        }finally{
            //always close reader else following delete wont work! 
            if(reader != null){
                reader.close();
            }
        }

    }

    /**
     * Joins one clause per local collection with OR and wraps the whole in brackets; with ids
     * a~1~1 and b~2~2 and the collection id field F the result is ( (F:a\~1\~1) OR (F:b\~2\~2) ).
     */
    private String generateRemoveLocalCollectionsQuery(){
        StringBuilder toReturn = new StringBuilder();
        if(allLocalMediaCollections != null){
            for(MediaCollection mc:allLocalMediaCollections){
                if(mc != null){
                    
                    if(toReturn.length() > 0){
                        toReturn.append(" OR ");
                    }
                    // Escaping is needed because collection ids contain '~', which the Lucene
                    // query parser would otherwise read as a fuzzy or proximity operator.
                    toReturn.append("("+ LuceneDocumentFactory.LuceneAttribute.mediaCollectionId.getAttributeName() +":"+QueryParser.escape(mc.getId())+")");
                }
            }
            toReturn.insert(0, "( ");
            toReturn.append(" )");
        }

        return toReturn.toString();
    }


    /**
     * Lists the descriptor files under one unzipped package and saves the shared collection held
     * by each one; paths that no longer exist are skipped.
     */
    private void processDescriptorFiles(File distributedFileDirectory) throws SQLException {
        if (distributedFileDirectory != null && distributedFileDirectory.exists()) {
            List<String> descriptorFilePaths = FileUtils.fetchFileList(distributedFileDirectory, null, DESCRIPTOR_FILE_NAME);
            if(CollectionUtils.isNotEmpty(descriptorFilePaths)){
                File descritorFile  = null;
                for(String path:descriptorFilePaths){
                    descritorFile  = new File(path);
                    if (descritorFile.exists()){
                        // Each file is loaded as a restricted Spring context, and only its
                        // contentDescriptor bean is used.
                        ContentDistributionDescriptor cdd = constrcutDescriptorFile(descritorFile);
                        if (cdd != null) {
                            // Goes through saveSharedMediaCollection, so a collection that is also
                            // in the local list is not written to the database.
                            saveSharedMediaCollection(cdd.getSharedMediaCollection());
                        }
                    }
                }
            }
        }
    }

    /**
     * Visits each downloaded package folder in turn; a null map does nothing.
     */
    private void processDescriptorFiles(Map<String, File> distributedFileDirectories) throws SQLException {
        if (distributedFileDirectories != null) {
            for (String key : distributedFileDirectories.keySet()) {
                File dir = distributedFileDirectories.get(key);
                processDescriptorFiles(dir);
            }
        }
    }

    /**
     * Deletes the existing rows for this collection id and then inserts the collection anew; the
     * id must have the three-part form that purgeCollection checks.
     */
    @Override
    public void updateOrSaveMediaCollection(MediaCollection mc) throws SQLException, InvalidParameterException {
        purgeCollection(mc.getId());
        saveMediaCollection(mc);
    }

    /**
     * Inserts the collection row, then its extended properties if any, then all of its media
     * fields in one batch; a null collection throws InvalidParameterException before any insert.
     */
    @Override
    public void saveMediaCollection(MediaCollection smc) throws SQLException {
        if (smc == null) {
            throw new InvalidParameterException("No Shared PublisherMedia Collection to save!");
        }
        insertOnly(smc, true);
        if(smc.getExtendedCollectionProperties() != null){
            insertOnly(smc.getExtendedCollectionProperties(), true);
        }
        List<MediaField> mfs = smc.getMediaFields();

        if (CollectionUtils.isNotEmpty(mfs)) {
            batchInsert(mfs);
        } else {
            // A collection without fields is still saved and only noted at debug level.
            log.debug("No PublisherMedia Fields found for " + smc);
        }
    }

    @Override
    public void saveSharedMediaCollection(MediaCollection smc) throws SQLException, InvalidParameterException {
        if (smc == null) {
            throw new InvalidParameterException("No Shared PublisherMedia Collection to save!");
        }
        // Membership is decided by the list's contains, that is by MediaCollection equality; a
        // match is logged and nothing is saved.
        if(CollectionUtils.isNotEmpty(allLocalMediaCollections) && allLocalMediaCollections.contains(smc)){
            log.info("Skipping local media collection: " + smc);
        }else{
            saveMediaCollection(smc);
        }
    }

    /**
     * The context is refreshed to create the beans and closed in finally, while the descriptor
     * object taken from it is still returned to the caller.
     */
    private ContentDistributionDescriptor constrcutDescriptorFile(File f) {
        ContentDistributionDescriptor toReturn = null;
        AbstractApplicationContext ctx = null;
        try {
            ctx = createApplicationContext(f);
            ctx.refresh();
            // Looks the bean up by the enum constant's name, contentDescriptor, the same name
            // generateDescriptorFile writes it under.
            toReturn = (ContentDistributionDescriptor) ctx.getBean(DescriptorFileProperties.contentDescriptor.toString());
        }finally{
            if(ctx != null){
                ctx.close();
            }
        }
        return toReturn;
    }

    /**
     * Builds and returns application context for the given bean definition file. Only beans of the domain package
     * with plain values, references and lists of them are accepted, and no expression in a value is evaluated.
     */
    protected AbstractApplicationContext createApplicationContext(File f) {
        GenericApplicationContext ctx = new GenericApplicationContext();
        XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader(ctx);
        FileSystemResource cpr = new FileSystemResource(f);
        xmlReader.loadBeanDefinitions(cpr);
        // Each definition is checked before refresh, so no bean is created when any one fails; for
        // example, a bean class in a sub-package of the domain package fails the exact package
        // comparison.
        for (String name : ctx.getBeanDefinitionNames()) {
            BeanDefinition bd = ctx.getBeanDefinition(name);
            // A definition is rejected if it uses a factory bean, a factory method or constructor
            // arguments, or has any property value other than a plain string, a bean reference or
            // a list of those.
            if (!ContentDistributionDescriptor.class.getPackage().getName().equals(ClassUtils.getPackageName(String.valueOf(bd.getBeanClassName())))
                    || bd.getFactoryBeanName() != null || bd.getFactoryMethodName() != null || bd.hasConstructorArgumentValues()
                    || !bd.getPropertyValues().getPropertyValueList().stream().allMatch(pv -> isDescriptorValue(pv.getValue()))) {
                throw new BeanDefinitionStoreException(cpr.getDescription(), name, "Not a content distribution descriptor bean");
            }
        }
        // The post-processor runs during refresh, before bean creation, and removes the expression
        // resolver so that a value such as #{...} stays literal text.
        ctx.addBeanFactoryPostProcessor(beanFactory -> beanFactory.setBeanExpressionResolver(null));
        return ctx;
    }

    /**
     * Lists are checked element by element with recursion; a string value given with a type
     * attribute, a map, a set or an inner bean definition returns false.
     */
    private static boolean isDescriptorValue(Object value) {
        if (value instanceof ManagedList) {
            return ((ManagedList<?>) value).stream().allMatch(JdbcContentDistributionDao::isDescriptorValue);
        }
        return value instanceof RuntimeBeanReference || (value instanceof TypedStringValue && ((TypedStringValue) value).getTargetTypeName() == null);
    }

    /**
     * Publishes without a separate media list by passing null as the second argument.
     */
    @Override
    public void publishPublicContent(List<MediaCollection> mcs) throws DataAccessException {
        publishPublicContent(mcs, null);
    }
    
    /**
     * Writes the given collections as a package: descriptor files, merged index, then
     * lunaContent.zip in contentDistributionDirectoy; a null or empty list only logs a message.
     */
    @Override
    public void publishPublicContent(List<MediaCollection> mcs, List<SharedLunaMedia> mediaToPublish ) throws DataAccessException {
        if(!CollectionUtils.isEmpty(mcs)){
            File workingDirectory = null;
            try {
                // Everything already in the distribution folder is deleted first, so the new zip
                // is the only content left after a successful run.
                File distributionDirectory = new File(contentDistributionDirectoy);
                if(distributionDirectory.exists()){
                    FileUtils.deleteFolderContent(distributionDirectory);
                }else{
                    distributionDirectory.mkdir();
                }

                workingDirectory = new File(distributionDirectory, DISTRIBUTED_CONTENT_DIRECTORY_NAME);            
                workingDirectory.mkdir();
                
                // Descriptors and the index must both exist in the working folder before it is
                // compressed, and the folder is removed once the zip is written.
                generateDescriptorFile(mcs, workingDirectory);
                generateIndexForDistribution(mcs,workingDirectory);
                compressWorkingDirectory(workingDirectory);
                FileUtils.deleteFolderRecursive(workingDirectory);
            } catch (IllegalAccessException e) {
                log.error("Error publish public content! ", e);
                throw new DataAccessResourceFailureException("Error publish public content!", e);
            } catch (InvocationTargetException e) {
                log.error("Error publish public content! ", e);
                throw new DataAccessResourceFailureException("Error publish public content!", e);
            } catch (IllegalArgumentException e) {
                log.error("Error publish public content! ", e);
                throw new DataAccessResourceFailureException("Error publish public content!", e);
            }catch (IOException e) {
                log.error("Error publish public content! ", e);
                throw new InvalidDataAccessResourceUsageException("Error publish public content!", e);
            } catch (SQLException e) {
                log.error("Error publish public content! ", e);
                throw new DataRetrievalFailureException("Error publish public content!", e);
            }

        }else{
            log.info("No media collections were given to publish!");
        }
    }
    



    /**
     * Overwrites lunaContent.zip in contentDistributionDirectoy with the folder's files;
     * useCompression picks the default deflate level, and otherwise entries are stored without
     * compression.
     */
    private void compressWorkingDirectory(File workingDirectory) throws IOException {
        FileOutputStream out = null;
        ZipOutputStream zipOut = null;
        try{
            out = new FileOutputStream(new File(contentDistributionDirectoy + File.separatorChar +DescriptorFileProperties.lunaContent.getFileName()));
            zipOut = new ZipOutputStream(out);
            zipOut.setLevel(useCompression ? Deflater.DEFAULT_COMPRESSION : Deflater.NO_COMPRESSION);
            FileUtils.writeFilesToZip(workingDirectory, contentDistributionDirectoy, workingDirectory.getName(), zipOut);
        }finally{
            // The zip stream is closed before the file stream so its trailing zip data is written
            // while the file is still open.
            if(zipOut != null){
                zipOut.flush();
                zipOut.close();
            }
            if(out != null){
                out.flush();
                out.close();
            }
        }
    }

    /**
     * Gets each collection's index folder from a LunaMediaLuceneIndexWriter, loads the existing
     * ones into memory and merges them into an index folder inside the working folder.
     */
    private void generateIndexForDistribution(List<MediaCollection> mcs, File workingDirectory) throws IOException, SQLException {
        IndexWriter indexWriter = null;
        LunaMediaLuceneIndexWriter writer = null;
        try{
            Date start = new Date();
            // The writer is built with an empty field list and is used here only to find where
            // each collection's index lives.
            writer = constrcutWriter(new ArrayList<MediaField>());
            List<File> indexesToMerge = writer.getPathToIndex(mcs);
            List<Directory> indexes = new ArrayList<Directory>();
            
            File f = null;
            try {
                for (int i = 0; i < indexesToMerge.size(); i++) {
                    f = indexesToMerge.get(i);
                    if (f.isDirectory()) {
                        // Collections whose index folder is missing are logged and left out of the
                        // merge.
                        indexes.add(new RAMDirectory(f));
                    } else {
                        log.error("No index found for: " + indexesToMerge.get(i));
                    }
                }
                //we store the index to disk.
                String indexDestinationPath = workingDirectory.getAbsolutePath() + File.separatorChar + INDEX_DIRECTORY;
                indexWriter = luceneConnectorFactory.getWriter(false, indexDestinationPath , false);
                indexWriter.addIndexes(indexes.toArray(new Directory[indexes.size()]));
            } catch (IOException e) {
                log.error("Unable to generate PublisherMedia Search Index", e);
                throw new DataRetrievalFailureException("Unable to generate PublisherMedia Search Index", e);
            }finally{
                try{
                    if(indexWriter != null){
                        indexWriter.close();
                    }
                    if(writer != null){
                        writer.close();
                    }
                }catch(IOException ex){
                    log.error("Unable to close writer after merge.", ex);
                }
            }
            log.info("Index complete. Time taken: " + (new Date().getTime() - start.getTime()) + "ms");
        }finally{
            try{
                if(writer != null){
                writer.close();
                }
            } catch(IOException ex){
                log.error("Unable to close index writer", ex);
            }
        }
    }
    
    private List<MediaField> getStorableMediaFields(List<MediaCollection> mcs){
        List<MediaField> storableMediaFields = new ArrayList<MediaField>();
        if(CollectionUtils.isNotEmpty(storableMediaFields)){
            for(MediaCollection mc:mcs){
                for(MediaField mf:mc.getMediaFields()){
                    if(mf.isPreviewField() || mf.isSummaryDescriptionField() 
                            || mf.getType() != null || mf.getDefaultCollectionSort() > 0){  //if the type is not null then this media field contains displayable metadata
                        storableMediaFields.add(mf);
                    }
                }
            }
        }
        return storableMediaFields;
    }
    
    /**
     * Copies a collection into its shared form with BeanUtils, which copies properties of the same
     * name; a null collection returns null.
     */
    private SharedMediaCollection constrcutSharedMediaCollection(MediaCollection mc) throws IOException, IllegalAccessException, InvocationTargetException{
        SharedMediaCollection smc = null;
        if(mc != null){
            smc = new SharedMediaCollection();
            BeanUtils.copyProperties(smc, mc);
            
            if(mc.getExtendedCollectionProperties() != null){
                SharedExtendedCollectionProperties secp = new SharedExtendedCollectionProperties();
                BeanUtils.copyProperties(secp, mc.getExtendedCollectionProperties());
                // The extended properties are tied to the collection's id, and the default group
                // is reset to 0 in the shared copy.
                secp.setCollectionId(mc.getId());
                secp.setDefaultGroupId(0);
                smc.setExtendedCollectionProperties(secp);
            }
            
            // The preview, summary description and W4 field lists are each copied field by field
            // into SharedMediaField objects; a null list stays unset on the copy.
            if(mc.getPreviewMediaFields() != null){
                List<SharedMediaField> mfs  = new ArrayList<SharedMediaField>();
                for(MediaField mf: mc.getPreviewMediaFields()){
                    SharedMediaField smf = new SharedMediaField();
                    BeanUtils.copyProperties(smf, mf);
                    mfs.add(smf);
                }
                smc.setPreviewMediaFields((List) mfs);
            }
            
            if(mc.getSummaryDescriptionMediaFields() != null){
                List<SharedMediaField> mfs  = new ArrayList<SharedMediaField>();
                for(MediaField mf: mc.getSummaryDescriptionMediaFields()){
                    SharedMediaField smf = new SharedMediaField();
                    BeanUtils.copyProperties(smf, mf);
                    mfs.add(smf);
                }
                smc.setSummaryDescriptionMediaFields((List) mfs);
            }

            if(mc.getW4MediaFields() != null){
                List<SharedMediaField> mfs  = new ArrayList<SharedMediaField>();
                for(MediaField mf: mc.getW4MediaFields()){
                    SharedMediaField smf = new SharedMediaField();
                    BeanUtils.copyProperties(smf, mf);
                    mfs.add(smf);
                }
                smc.setW4MediaFields((List) mfs);
            }

        }
        
        return smc;
    }
    
    /**
     * Converts every collection and drops null results, so a null entry in the input produces no
     * descriptor.
     */
    private List<SharedMediaCollection> constrcutSharedMediaCollections(List<MediaCollection> mcs)  throws IOException, IllegalAccessException, InvocationTargetException{
        List<SharedMediaCollection> smcs = new ArrayList<SharedMediaCollection>();
        for(MediaCollection mc:mcs){
            SharedMediaCollection smc = constrcutSharedMediaCollection(mc);
            if(smc != null){
                smcs.add(smc);
            }
        }
        return smcs;
    }
    
    /**
     * Writes one bean XML file per shared collection, numbered from 1 (1Descriptor.xml,
     * 2Descriptor.xml, ...) in the working folder.
     */
    private void generateDescriptorFile(List<MediaCollection> mcs, File workingDirectory)  throws IOException, IllegalAccessException, InvocationTargetException {
        FileOutputStream out = null;
        try{
            List<SharedMediaCollection> smcs = constrcutSharedMediaCollections(mcs);
            ContentDistributionDescriptor descriptor = null;
            String beanName = DescriptorFileProperties.contentDescriptor.toString();
            int count = 1;
            for(SharedMediaCollection smc: smcs){
                descriptor = new ContentDistributionDescriptor(smc);
                Document doc = new Document();
                // JDOM lets a DocType belong to only one document at a time, so each document gets
                // a clone of the shared constant.
                doc.setDocType((DocType)XML_DOC_TYPE.clone());
                Element root =  new Element("beans");
                // Builds a bean element named contentDescriptor from the descriptor's properties,
                // leaving out those in DESCRIPTOR_SKIP_PROPERTIES.
                XmlUtils.constrcutXmlElement(descriptor, beanName, root, DESCRIPTOR_SKIP_PROPERTIES, true);
                doc.setRootElement(root);
                out = new FileOutputStream(new File(workingDirectory, count + DESCRIPTOR_FILE_NAME));
                XML_OUTPUTTER.output(doc, out);
                out.flush();
                out.close();
                count ++;
            }
        }catch (IllegalAddException e){
            log.error(e);
            throw e;
        } catch (Exception e) {
            log.error(e);
            throw new DataAccessResourceFailureException("Error publish public content!", e);
        }finally{
            if(out != null){
                out.close();    
            }
        }
    }

    /**
     * Must be set before a fetch, since deleting local media from the public index goes through
     * this DAO.
     */
    public void setMediaSearchDao(MediaSearchDao mediaSearchDao) {
        this.mediaSearchDao = mediaSearchDao;
    }
}
