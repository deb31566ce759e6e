/*
 * Stores a media collection, its template XML and its media records as entries of one zip archive
 * per collection, and reads them back. The archive name comes from institutionId, collectionId and
 * uniqueCollectionId, so those setters and the input or output directory must be set before
 * initInput or initOutput. Object writes marshal into an in-memory string and hand the text with
 * an entry name to the ZipWriter. Archive reads open a named entry through the ZipReader,
 * unmarshal it, and return null when the result is missing or of another type. Many failures are
 * only printed, not thrown.
 */
package com.selmevia.publisher.distribution;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.common.io.ZipReader;
import com.selmevia.publisher.common.io.ZipWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.oxm.Marshaller;
import org.springframework.oxm.Unmarshaller;

public class PublisherCollectionDistribution implements CollectionDistribution
{

    /**
     * The three ids start as null, -1 and -1 and go into archive and entry names; with no setters
     * called, createZipFilename yields LUNA~null~-1~-1.zip.
     */
    protected String institutionId = null;

    protected long collectionId = -1;

    protected long uniqueCollectionId = -1;

    protected String inputDir = null;

    protected String outputDir = null;

    /**
     * Set true only after the reader or writer init returns without an exception; on failure they
     * keep their previous value.
     */
    protected boolean inputInitialized = false;

    protected boolean outputInitialized = false;

    protected ZipReader zipReader = null;

    /**
     * Created anew by each initOutput call; close uses it for the final flush.
     */
    protected ZipWriter insightWriter = null;

    protected Marshaller marshaller;

    protected Unmarshaller unmarshaller;

    protected String sep = null;

    private final Log logger = LogFactory.getLog(getClass());

    public PublisherCollectionDistribution() {
        sep = System.getProperty("file.separator");
    }

    /**
     * Builds the path from inputDir and the current ids: inputDir /data with ids 777c55, 1 and 1
     * opens /data/LUNA~777c55~1~1.zip on a Unix-like system. Any exception is printed and
     * swallowed, so callers should check inputInitialized() before reading.
     */
    public void initInput()
    {
        try
        {
            String zipFilename = createZipFilename();

            zipReader = new ZipReader();

            zipReader.setResource(new File(inputDir + System.getProperty("file.separator") + zipFilename));

            zipReader.init();

            inputInitialized = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the same archive name as initInput, but under outputDir, and applies
     * setTempFileUsed(true) before init; a failure is printed and leaves outputInitialized
     * unchanged.
     */
    public void initOutput()
    {
        try
        {
            String zipFilename = createZipFilename();

            insightWriter = new ZipWriter();
            insightWriter.setResource(new File(outputDir + System.getProperty("file.separator") + zipFilename));

            insightWriter.setTempFileUsed(true);
            insightWriter.init();

            outputInitialized = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean inputInitialized() {
        return inputInitialized;
    }


    public boolean getOutputInitialized() {
        return outputInitialized;
    }

    /**
     * Changes only the flag; the writer itself is left as it is.
     */
    public void setOutputInitialized(boolean b) {
        outputInitialized = b;
    }


    /**
     * Unlike writeMediaRecord, this fails loudly: a missing writer or any failure during the write
     * becomes a RuntimeException. It does not call init on the writer first, and closeWriter runs
     * in finally whether or not the write succeeded.
     */
    public void writeMediaCollection(MediaCollection mc)
    {
        logger.debug("exportMediaCollection(..)");

        if (insightWriter == null) {
            logger.error("exportMediaCollection(..): insightWriter not initialized.");
            throw new RuntimeException("insightWriter not initialized.");
        }


        java.io.BufferedWriter br = null;
        try
        {

            StringWriter sw = new StringWriter();
            br = new BufferedWriter(sw);

            writeMediaCollection(mc, br);

            String contents = sw.toString();

            // The entry name is collection~institution~collection~unique.xml, built from mc's own
            // ids rather than this object's fields.
            insightWriter.write(new Object[]
                    {contents, createCollectionFilename(mc)});
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        finally
        {
            try {
                br.close();
            }
            catch (Exception e) {
                // do nothing
            }

            insightWriter.closeWriter();
        }
    }


    /**
     * Writes already-built XML as is, with no marshalling; failures become a RuntimeException and
     * closeWriter still runs.
     */
    public void writeXml(String xml, MediaCollection mc)
    {
        java.io.BufferedWriter br = null;
        try
        {
            insightWriter.write(new Object[]
                    {xml, createTemplateFilename(xml, mc)});
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        finally
        {
            try {
                br.close();
            }
            catch (Exception e) {
                // do nothing
            }

            insightWriter.closeWriter();
        }
    }


    /**
     * Example: institutionId 777c55, collectionId 1 and uniqueCollectionId 1 give
     * LUNA~777c55~1~1.zip. Both initInput and initOutput use it, so one id set maps to one archive
     * name in both directions.
     */
    protected String createZipFilename()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("LUNA");
        sb.append("~" + institutionId);
        sb.append("~" + collectionId);
        sb.append("~" + uniqueCollectionId);
        sb.append(".zip");

        return sb.toString();
    }


    /**
     * marshal reports failure only through its boolean result, so the caller's write goes ahead
     * with whatever text reached the writer.
     */
    protected void writeMediaCollection(MediaCollection mc, Writer writer) {
        logger.debug("exportMediaCollection(..)");

        try {
            marshal(mc, writer);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A missing writer is logged and a failed write is printed, and in both cases the method just
     * returns, so callers see no exception. Each call runs init on the writer before writing and
     * closeWriter afterwards.
     */
    public void writeMediaRecord(PublisherMedia media)
    {
        logger.debug("exportMediaRecord(..)");

        if (insightWriter == null) {
            logger.error("exportMediaRecord(..): insightWriter not initialized.");
            return;
        }
        BufferedWriter br = null;
        try
        {
            insightWriter.init();
            // Example: a record with institution 888, collection 22, unique collection 23, object
            // 1234 and media 89 becomes entry 888~22~23~1234~89.xml.
            String createdMediaFileName = createMediaFilename(media);

            StringWriter sw = new StringWriter();
            br = new BufferedWriter(sw);

            writeMediaRecord(media, br);

            String contents = sw.toString();

            insightWriter.write(new Object[]
                    {contents, createdMediaFileName});
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
        finally
        {
            try {
                br.close();
            }
            catch (Exception e) {
                // do nothing
            }

            insightWriter.closeWriter();
        }
    }


    protected void writeMediaRecord(PublisherMedia media, Writer writer) {
        logger.debug("exportMediaRecord(..)");

        marshal(media, writer);
   }

    /**
     * Returns true only when both marshalling and the flush succeed; any exception, including one
     * from a null marshaller, is printed and gives false.
     */
    protected boolean marshal(Object obj, Writer writer) {
        boolean b = false;
        StreamResult result = null;
        logger.debug("marshall(..)");
        try
        {
            result = new StreamResult(writer);
            marshaller.marshal(obj, result);
            // Needed because callers wrap a StringWriter in a BufferedWriter and read the
            // StringWriter with toString right after this returns; unflushed text would be missing
            // from it.
            writer.flush();
            b = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        logger.debug("marshall(..): marshaled = " + b);
        return b;
    }


    /**
     * Any exception is printed and yields null; the caller decides whether the result has the
     * expected type.
     */
    protected Object unmarshal(Reader reader) {
        Object obj = null;
        try
        {
            obj = unmarshaller.unmarshal(new StreamSource(reader));
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return obj;
    }


    public void setOutputDir(String path) {
        this.outputDir = path;
    }

    public void setInputDir(String path) {
        this.inputDir = path;
    }

    public Marshaller getMarshaller() {
        return marshaller;
    }

    public void setMarshaller(Marshaller mar) {
        marshaller = mar;
    }


    public Unmarshaller getUnmarshaller() {
        return unmarshaller;
    }

    public void setUnmarshaller(Unmarshaller unmar) {
        unmarshaller = unmar;
    }

    /**
     * The id setters only store values; they take effect at the next initInput or initOutput and
     * in the entry names that the read methods build.
     */
    public void setInstitutionId(String id) {
         institutionId = id;
    }

    public void setCollectionId(long id) {
         collectionId = id;
    }

    public void setUniqueCollectionId(long id) {
        uniqueCollectionId = id;
    }




    private static PublisherMedia testCreateMedia() {
        PublisherMedia pm = new PublisherMedia();

        pm.setInstitutionId("888");
        pm.setCollectionId(22L);
        pm.setUniqueCollectionId(23L);
        pm.setObjectId(1234L);
        pm.setMediaId(89L);
        pm.setVcId("NA");
        pm.addField("creator", "tester");

        return pm;
    }



    /**
     * Flushes and closes the writer created by initOutput, and throws if initOutput never created
     * one; the input reader is not closed here.
     */
    public void close() {
        insightWriter.flush();
        insightWriter.close();
    }


    private String createZipFilename(MediaCollection mc)
    {
        logger.debug("createZipFilename(..)");

        String name = null;
        StringBuilder sb = new StringBuilder();
        sb.append("LUNA");
        sb.append("~" + mc.getInstitutionId());
        sb.append("~" + mc.getCollectionId());
        sb.append("~" + mc.getUniqueCollectionId());
        sb.append(".zip");

        name = sb.toString();

        logger.debug("createZipFilename(..): zip filename = " + name);

        return name;
    }

    /**
     * The name depends only on mc's three ids, e.g. template~888~22~23.xml, so every writeXml call
     * for the same collection targets the same entry name.
     */
    private String createTemplateFilename(String xml, MediaCollection mc)
    {
        logger.debug("createCollectionFilename(..)");
        String name = null;
        StringBuilder sb = new StringBuilder();
        sb.append("template");
        sb.append("~" + mc.getInstitutionId());
        sb.append("~" + mc.getCollectionId());
        sb.append("~" + mc.getUniqueCollectionId());
        sb.append(".xml");

        name = sb.toString();

        logger.debug("createCollectionFilename(..): collection filename = " + name);

        return name;
    }


    private String createCollectionFilename(MediaCollection mc)
    {
        logger.debug("createCollectionFilename(..)");
        String name = null;
        StringBuilder sb = new StringBuilder();
        sb.append("collection");
        sb.append("~" + mc.getInstitutionId());
        sb.append("~" + mc.getCollectionId());
        sb.append("~" + mc.getUniqueCollectionId());
        sb.append(".xml");

        name = sb.toString();

        logger.debug("createCollectionFilename(..): collection filename = " + name);

        return name;
    }



    private String createMediaFilename(PublisherMedia media)
    {
        logger.debug("createFilename(..)");
        String name = null;
        StringBuilder sb = new StringBuilder();
        sb.append(media.getInstitutionId());
        sb.append("~" + media.getCollectionId());
        sb.append("~" + media.getUniqueCollectionId());
        sb.append("~" + media.getObjectId());
        sb.append("~" + media.getMediaId());
        sb.append(".xml");

        name = sb.toString();
        logger.debug("createFilename(..): name = " + name);
        return name;
    }

    /**
     * Looks up collection~institutionId~collectionId~uniqueCollectionId.xml from this object's
     * fields, the name writeMediaCollection gives when mc carries the same ids. Needs initInput to
     * have created the reader; an unmarshal failure or another type gives null.
     */
    public MediaCollection readMediaCollection()
    {
        MediaCollection mc = null;

        String filename = "collection~" + institutionId + "~" + collectionId + "~" + uniqueCollectionId + ".xml";

        Reader reader = zipReader.openReader(filename);

        Object obj = unmarshal(reader);

        logger.debug("readMediaCollection(): read = " + obj);

        if (obj != null && (obj instanceof MediaCollection)){
            mc = (MediaCollection)obj;
        }
        return mc;
    }

    /**
     * The ids are int here, so the name matches writeMediaRecord's entry when the record's object
     * and media ids print the same way, e.g. 1234 and 89.
     */
    public PublisherMedia readMediaRecord(int objectId, int mediaId)
    {
        String filename =
            institutionId + "~" + collectionId + "~" + uniqueCollectionId + "~" + objectId + "~" + mediaId + ".xml";

        return readMediaRecord(filename);
    }

    /**
     * Reads one archive entry by its exact name; returns null when it does not unmarshal to a
     * PublisherMedia.
     */
    public PublisherMedia readMediaRecord(String filename)
    {
        PublisherMedia m = null;
        Reader reader = zipReader.openReader(filename);
        Object obj = unmarshal(reader);

        if (obj != null && (obj instanceof PublisherMedia))
        {
            m = (PublisherMedia)obj;
        }
        return m;
    }

    /**
     * Reads from a file on disk rather than from the archive, so it works without initInput. The
     * reader is closed in finally, and a missing or unreadable file gives null.
     */
    public PublisherMedia readMediaRecord(File f)
    {
        PublisherMedia m = null;
        Object obj = null;

        Reader reader = null;

        try
        {
            reader = new BufferedReader(new FileReader(f));
            obj = unmarshal(reader);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (Exception e) {
                    // do nothing.
                }
            }
        }
        if (obj != null && (obj instanceof PublisherMedia))
        {
            m = (PublisherMedia)obj;
        }
        return m;
    }

    public List<String> entryNames() {
        return zipReader.fileNames();
    }

    /**
     * For names [collection~..., template~..., a, b] and index 0, entry "a" is returned; null when
     * there are no more media records.
     */
    public PublisherMedia readMediaRecord(int index)
    {
        PublisherMedia m = null;

        // The list is fetched again on every call and scanned from the start.
        List<String> names = zipReader.fileNames();

        for (String name : names)
        {
            // The && short-circuit decrements index only on media entries. Example: names [a,
            // collection~x, b] with index 1: at a, 1 fails and index becomes 0; collection~x is
            // skipped without a decrement; b then matches. A negative index, or one past the last
            // record, never matches and gives null.
            if (isMediaRecord(name) && index-- == 0) {
                m  = readMediaRecord(name);
                break;
            }
        }

        return m;
    }

    /**
     * False for the collection and template entries (writeMediaCollection, writeXml): they are not
     * media records.
     */
    public static boolean isMediaRecord(String entryName) {
        // Only prefixes are checked, so any entry whose name starts with collection or template is
        // excluded, whatever follows.
        return entryName != null && !entryName.startsWith("collection") && !entryName.startsWith("template");
    }

    /**
     * Manual check: loads collection-distribution-test.xml from the classpath, takes the
     * collectionDistribution bean, opens LUNA~777c55~1~1.zip under its input directory and prints
     * fields of media records 0 to 4 by index.
     */
    public static void main(String [] argv)
    {
        ApplicationContext applicationContext =
            new ClassPathXmlApplicationContext("collection-distribution-test.xml");
        PublisherCollectionDistribution cd = (PublisherCollectionDistribution)applicationContext.getBean("collectionDistribution");

        cd.setInstitutionId("777c55");
        cd.setCollectionId(1L);
        cd.setUniqueCollectionId(1L);

        cd.initInput();

        PublisherMedia pm = cd.readMediaRecord(0);

        System.out.println("2 obj = " + pm.getMediaId());
        System.out.println("Coverage " + pm.getFieldValue("Coverage"));
        System.out.println("get id ! = " + pm.id());

        pm = cd.readMediaRecord(1);
        System.out.println("2 obj = " + pm.getMediaId());

        pm = cd.readMediaRecord(2);
        System.out.println("2 obj = " + pm.getMediaId());

        pm = cd.readMediaRecord(3);
        System.out.println("2 obj = " + pm.getMediaId());

        pm = cd.readMediaRecord(4);
        System.out.println("2 obj = " + pm.getMediaId());
    }

}
