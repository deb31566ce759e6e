/*
 * Stores the editor's collections, schemas, templates, items and uploaded files as XML files below
 * a root folder. Item paths go through collectionDir, which prefers a collection's own base path,
 * and itemDir, which resolves the pairtree folder and, when creating it, writes the id to id.txt
 * so getIds can find ids by walking the tree. XML goes through read, which yields null for an
 * absent file, and write, which replaces a document only after its full text is in a temporary
 * file. Saving keeps the old current.xml as the next vN.xml, and events and listVersions number
 * the current document one past the highest vN.
 */
package com.selmevia.orion.editor.repository;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.repository.paths.PairTreePathAlgorithm;
import com.selmevia.orion.editor.support.BaseXMLDoc;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.support.FileManagerDAO;
import com.selmevia.orion.editor.support.RepositoryDAO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The editor's repository on the file system. Below the repository folder (or a collection's own
 * base folder) each collection has a folder named by its id holding "schema.xml" (earlier
 * versions as "schema.N.xml"), "parts/" (categories and other named parts) and "exports/"; each
 * record, authority, project and media has a pairtree folder below the folder of its type
 * holding "current.xml", earlier versions "vN.xml", "deleted.xml" once deleted, "draft.xml",
 * "events.log", "id.txt" and relationship and media mapping documents. Templates are
 * "templates/NAME.xml" below the repository folder. Uploaded files (data files to import and
 * the like) are kept in the collection's "files/data/" folder, or "files/TYPE/" when filed under
 * an entity type.
 */
public class FileRepository implements RepositoryDAO, FileManagerDAO
{
    private static final Logger logger = Logger.getLogger(FileRepository.class);

    /**
     * deleteRecord moves current.xml to deleted.xml, so an item counts as live exactly when its
     * folder holds CURRENT; getIds, getRecord and listVersions all rely on this.
     */
    private static final String CURRENT = "current.xml";
    private static final String DELETED = "deleted.xml";
    private static final String DRAFT = "draft.xml";
    private static final String EVENTS = "events.log";
    private static final String ID_FILE = "id.txt";
    private static final String MEDIA_MAPPING = "mediaMapping.xml";
    private static final String SCHEMA = "schema.xml";
    private static final int PAIRTREE_LENGTH = 2;

    /**
     * Root of the repository, defaulting to a folder editor-repository in the JVM temp directory;
     * collectionDir, templatesDir and the listing methods read it on every call, so a later
     * setRepositoryPath applies to all following calls.
     */
    private String repositoryPath = System.getProperty("java.io.tmpdir") + File.separator + "editor-repository";

    public FileRepository()
    {
    }

    public FileRepository(String repositoryPath)
    {
        this.repositoryPath = repositoryPath;
    }

    public void setRepositoryPath(String repositoryPath)
    {
        this.repositoryPath = repositoryPath;
    }

    public String getRepositoryPath()
    {
        return repositoryPath;
    }

    /**
     * The content of a file, as text.
     */
    public String readFile(String fileName) throws IOException
    {
        // The name is used as given, relative to the working directory unless absolute, not
        // resolved against repositoryPath; the text is decoded as UTF-8.
        return FileUtils.readFileToString(new File(fileName), StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ places

    private File collectionDir(LunaCollectionId collectionId)
    {
        // A collection lives in a folder named by its id, below the base path the collection
        // service reports for it when that is not blank, otherwise below repositoryPath; e.g. id X
        // with no base path gives repositoryPath/X.
        String base = repositoryPath;
        Map<String, Collection> all = CollectionService.getAllCollections();
        // A null map from the service, or no entry for this id, falls back to repositoryPath.
        Collection c = all == null ? null : all.get(collectionId.toString());
        if (c != null && StringUtils.isNotBlank(c.getRepositoryBasePath()))
        {
            base = c.getRepositoryBasePath();
        }
        return new File(base, collectionId.toString());
    }

    private File itemDir(LunaCollectionId collectionId, Template.entityType type, String id, boolean create) throws IOException
    {
        try
        {
            // formatToPath receives the collection folder, PAIRTREE_LENGTH, the entity type's
            // string form and the id, and is asked to create the folders only when create is true.
            File dir = PairTreePathAlgorithm.formatToPath(collectionDir(collectionId).getPath(), PAIRTREE_LENGTH, String.valueOf(type), id, create);
            if (create)
            {
                // id.txt is written only when it is absent; getIds finds items by this file and
                // returns its text, so any folder created through here can later be listed once it
                // holds current.xml.
                File idFile = new File(dir, ID_FILE);
                if (!idFile.exists())
                {
                    FileUtils.writeStringToFile(idFile, id, StandardCharsets.UTF_8);
                }
            }
            return dir;
        }
        catch (IOException e)
        {
            // IOException passes through unchanged; anything else thrown while resolving the path
            // is wrapped, so callers only ever see IOException.
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }
    }

    private File templatesDir()
    {
        return new File(repositoryPath, "templates");
    }

    private File partDir(LunaCollectionId collectionId, String partName)
    {
        return new File(new File(collectionDir(collectionId), "parts"), partName);
    }

    private static Document read(File f) throws IOException
    {
        // A missing file, or a directory, yields null rather than an exception; getRecord,
        // getSchema and others pass that null on to their callers.
        if (!f.isFile())
        {
            return null;
        }
        try
        {
            return new SAXReader().read(f);
        }
        catch (DocumentException e)
        {
            // Parse errors become IOException naming the file, so callers handle one exception
            // type for both I/O and malformed XML.
            throw new IOException("Unreadable document " + f, e);
        }
    }

    private static void write(File f, Document doc) throws IOException
    {
        // Parent folders are created first, so writing into a new item, document or template
        // folder needs no prior mkdirs.
        f.getParentFile().mkdirs();
        // The document is written to NAME.tmp beside the target and then moved over it, so the
        // target is replaced only once the whole text is on disk; a failure while writing leaves
        // the previous document in place.
        File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
        FileUtils.writeStringToFile(tmp, BaseXMLDoc.prettyPrintXML(doc), StandardCharsets.UTF_8);
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static int lastVersion(File dir)
    {
        // Highest N among files named exactly vN.xml; e.g. v1.xml, v3.xml and current.xml give 3.
        // A missing folder (list returns null) or a folder without versions gives 0.
        int max = 0;
        String[] names = dir.list();
        if (names != null)
        {
            for (String n : names)
            {
                if (n.matches("v\\d+\\.xml"))
                {
                    // substring drops the leading v and the four characters of .xml, e.g. v12.xml
                    // becomes 12.
                    max = Math.max(max, Integer.parseInt(n.substring(1, n.length() - 4)));
                }
            }
        }
        return max;
    }

    // ------------------------------------------------------------------ records

    public Document getRecord(LunaCollectionId collectionId, Template.entityType entityType, String id, String bid, User user, boolean load)
            throws Exception
    {
        // Reads current.xml without creating the item folder; a deleted or never saved item yields
        // null.
        return read(new File(itemDir(collectionId, entityType, id, false), CURRENT));
    }

    public Document getRecord(LunaCollectionId collectionId, Template.entityType entityType, String id, String bid, User user) throws Exception
    {
        return getRecord(collectionId, entityType, id, bid, user, true);
    }

    /**
     * Version numbers start at 1; the latest version (or -1) is the current document.
     */
    public Document getRecord(LunaCollectionId collectionId, Template.entityType entityType, String id, String bid, User user, int versionNumber)
            throws Exception
    {
        // Negative numbers and numbers above the highest vN read current.xml; with v1 and v2
        // stored, -1 or 3 give the current document and 2 gives v2.xml, matching the numbers
        // listVersions reports.
        File dir = itemDir(collectionId, entityType, id, false);
        if (versionNumber < 0 || versionNumber > lastVersion(dir))
        {
            return read(new File(dir, CURRENT));
        }
        // In-range numbers are read as vN.xml, so a number with no such file, such as 0 or a gap,
        // gives null.
        return read(new File(dir, "v" + versionNumber + ".xml"));
    }

    public void saveRecord(LunaCollectionId collectionId, Template.entityType entityType, String id, Document record, User user, boolean commit)
            throws Exception
    {
        saveRecord(collectionId, entityType, id, record, user, commit, false);
    }

    /**
     * Keeps the current document as the next version, writes the new one and notes the event.
     */
    public synchronized void saveRecord(LunaCollectionId collectionId, Template.entityType entityType, String id, Document record, User user,
            boolean commit, boolean lock) throws Exception
    {
        // create is true so the first save makes the folder and id.txt; a new item needs no
        // separate setup.
        File dir = itemDir(collectionId, entityType, id, true);
        File current = new File(dir, CURRENT);
        // The previous document is copied to v(last+1).xml before being overwritten: the first
        // save writes only current.xml, the second copies it to v1.xml, the third to v2.xml.
        if (current.isFile())
        {
            Files.copy(current.toPath(), new File(dir, "v" + (lastVersion(dir) + 1) + ".xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        write(current, record);
        // The draft is removed only after the write succeeds; if writing throws, the draft stays.
        new File(dir, DRAFT).delete();
        // Logged after the write, so the event's version number (lastVersion+1) is the number this
        // document gets in listVersions; a commit is logged as committed, anything else as saved.
        logEvent(collectionId, entityType, id, commit ? "committed" : "saved", user);
    }

    public void saveRecordMediaMapping(LunaCollectionId collectionId, String id, Document record) throws Exception
    {
        // Creates the record folder if needed; the mapping keeps no versions and is overwritten on
        // each call.
        write(new File(itemDir(collectionId, Template.entityType.Record, id, true), MEDIA_MAPPING), record);
    }

    public void deleteRecordMediaMapping(LunaCollectionId collectionId, String id) throws Exception
    {
        // A missing folder or file is ignored: File.delete returns false and that result is
        // dropped.
        new File(itemDir(collectionId, Template.entityType.Record, id, false), MEDIA_MAPPING).delete();
    }

    /**
     * Copies the status of the given document into the stored one.
     */
    public synchronized void saveStatus(LunaCollectionId collectionId, Template.entityType entityType, String id, Document record) throws Exception
    {
        // Unlike saveRecord, the change is written in place: no version is kept and no event is
        // logged.
        File current = new File(itemDir(collectionId, entityType, id, false), CURRENT);
        Document stored = read(current);
        if (stored == null)
        {
            throw new FileNotFoundException(entityType + " " + id + " of " + collectionId);
        }
        // If the given document has no status element, replaceChild removes the stored status and
        // adds nothing.
        replaceChild(stored.getRootElement(), "status", record.getRootElement().element("status"));
        write(current, stored);
    }

    public synchronized void saveRecordMeta(LunaCollectionId collectionId, Template.entityType entityType, String id, Element meta) throws Exception
    {
        File current = new File(itemDir(collectionId, entityType, id, false), CURRENT);
        Document stored = read(current);
        if (stored == null)
        {
            throw new FileNotFoundException(entityType + " " + id + " of " + collectionId);
        }
        // A null meta removes the stored meta element.
        replaceChild(stored.getRootElement(), "meta", meta);
        write(current, stored);
    }

    /**
     * The replacement goes in as a copy, so the caller's document keeps its own element, and it is
     * appended as the parent's last child, so its position among the siblings can change.
     */
    private static void replaceChild(Element parent, String name, Element replacement)
    {
        Element old = parent.element(name);
        if (old != null)
        {
            old.detach();
        }
        if (replacement != null)
        {
            parent.add(replacement.createCopy());
        }
    }

    public void saveDocument(LunaCollectionId collectionId, Template.entityType entityType, Document doc, String name)
    {
        try
        {
            // Stored as documents/TYPE/NAME.xml in the collection folder, outside any pairtree
            // folder; the name is used as given.
            write(new File(new File(new File(collectionDir(collectionId), "documents"), String.valueOf(entityType)), name + ".xml"), doc);
        }
        catch (IOException e)
        {
            logger.error("Could not save document " + name, e);
            // Rethrown unchecked because this method declares no exceptions.
            throw new UncheckedIOException(e);
        }
    }

    public boolean deleteDraft(LunaCollectionId collectionId, Template.entityType entityType, String id) throws Exception
    {
        // True only when a draft existed and was removed.
        return new File(itemDir(collectionId, entityType, id, false), DRAFT).delete();
    }

    public synchronized boolean deleteRecord(LunaCollectionId collectionId, Template.entityType entityType, String id, User user) throws Exception
    {
        File dir = itemDir(collectionId, entityType, id, false);
        File current = new File(dir, CURRENT);
        // Nothing to delete (never saved or already deleted) returns false and logs no event.
        if (!current.isFile())
        {
            return false;
        }
        // Every vN.xml and the event log stay; only current.xml is renamed, which hides the item
        // from getIds and getRecord and lets unDeleteRecord bring it back.
        Files.move(current.toPath(), new File(dir, DELETED).toPath(), StandardCopyOption.REPLACE_EXISTING);
        logEvent(collectionId, entityType, id, "deleted", user);
        return true;
    }

    public synchronized Document unDeleteRecord(LunaCollectionId collectionId, Template.entityType entityType, String id, User user) throws Exception
    {
        File dir = itemDir(collectionId, entityType, id, false);
        File deleted = new File(dir, DELETED);
        if (!deleted.isFile())
        {
            return null;
        }
        // Restoring overwrites any current.xml written for this item since the delete.
        Files.move(deleted.toPath(), new File(dir, CURRENT).toPath(), StandardCopyOption.REPLACE_EXISTING);
        logEvent(collectionId, entityType, id, "undeleted", user);
        // The restored document is read back from disk rather than kept from the move.
        return read(new File(dir, CURRENT));
    }

    /**
     * One "version" element per stored version (number, date), the current one last.
     */
    public java.util.Collection<Element> listVersions(Template.entityType entityType, LunaCollectionId collectionId, String id, User user)
            throws FileNotFoundException
    {
        File dir;
        try
        {
            // Path errors become FileNotFoundException, the only checked exception this method
            // declares.
            dir = itemDir(collectionId, entityType, id, false);
        }
        catch (IOException e)
        {
            throw new FileNotFoundException(e.getMessage());
        }
        // A deleted item has no current.xml and so has no version list.
        if (!new File(dir, CURRENT).isFile())
        {
            throw new FileNotFoundException(entityType + " " + id + " of " + collectionId);
        }
        List<Element> versions = new ArrayList<Element>();
        int last = lastVersion(dir);
        // Numbers run from 1 to last+1, last+1 being the current document; e.g. v1, v2 and current
        // give 1, 2 and 3. A missing vN.xml is skipped without shifting the numbers after it.
        for (int i = 1; i <= last + 1; i++)
        {
            File f = i <= last ? new File(dir, "v" + i + ".xml") : new File(dir, CURRENT);
            if (f.isFile())
            {
                Element v = DocumentHelper.createElement("version");
                v.addAttribute("number", String.valueOf(i));
                // The date is the file's last-modified time, formatted by
                // CollectionTools.formatDate.
                v.addAttribute("date", CollectionTools.formatDate(new java.util.Date(f.lastModified())));
                versions.add(v);
            }
        }
        return versions;
    }

    public String generateId(LunaCollectionId collectionId, Template.entityType entityType) throws Exception
    {
        // Ids come from the collection service's counter for this collection and type, not from
        // the folders on disk.
        return String.valueOf(CollectionService.generateNextEntityId(collectionId, entityType.toString()));
    }

    public boolean clearMaxEntityId(LunaCollectionId collectionId)
    {
        boolean cleared = true;
        for (Template.entityType t : Template.entityType.values())
        {
            // setMaxEntityId is called before the &&, so every entity type is reset even after one
            // fails; the result is true only if all resets succeeded.
            cleared = CollectionService.setMaxEntityId(collectionId, t.toString(), 0) && cleared;
        }
        return cleared;
    }

    public void logEvent(LunaCollectionId collectionId, Template.entityType entityType, String id, String message, User user)
    {
        try
        {
            // Creates the item folder if needed, so an event can be logged before the item's first
            // save.
            File dir = itemDir(collectionId, entityType, id, true);
            // One line of date, user name (empty when unknown), lastVersion+1 and message,
            // tab-separated; newlines in the message become spaces so each event stays on one
            // line.
            String line = CollectionTools.formatDate() + "\t" + (user == null || user.getUsername() == null ? "" : user.getUsername()) + "\t"
                    + (lastVersion(dir) + 1) + "\t" + (message == null ? "" : message.replace('\n', ' ')) + "\n";
            // CREATE with APPEND adds to the log, creating it on the first event and never
            // truncating it.
            Files.write(new File(dir, EVENTS).toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        catch (IOException e)
        {
            // Failures are logged and swallowed, so an event that cannot be written never aborts
            // the save, delete or restore that logged it.
            logger.error("Could not log event for " + entityType + " " + id, e);
        }
    }

    /**
     * The logged events (date, user, version, message, tab-separated), of one version or all
     * (version null), whose message starts with eventType when one is given.
     */
    public List<String> getEvents(LunaCollectionId collectionId, Template.entityType entityType, String id, String version, String eventType)
    {
        List<String> events = new ArrayList<String>();
        try
        {
            File f = new File(itemDir(collectionId, entityType, id, false), EVENTS);
            if (f.isFile())
            {
                for (String line : FileUtils.readLines(f, StandardCharsets.UTF_8))
                {
                    // The limit of 4 keeps any tab inside the message in parts[3]; lines with
                    // fewer than four fields are skipped.
                    String[] parts = line.split("\t", 4);
                    if (parts.length < 4)
                    {
                        continue;
                    }
                    // The version is compared as text with the logged number, e.g. "2" matches
                    // events logged while v1.xml was the highest version; eventType is a prefix,
                    // so "relationships" matches "relationships people saved".
                    if ((version == null || version.equals(parts[2])) && (eventType == null || parts[3].startsWith(eventType)))
                    {
                        events.add(line);
                    }
                }
            }
        }
        catch (IOException e)
        {
            // Read errors are logged and whatever was collected so far is returned.
            logger.error("Could not read events of " + entityType + " " + id, e);
        }
        return events;
    }

    /**
     * The ids of the items of a type that are not deleted.
     */
    public List<String> getIds(LunaCollectionId collectionId, Template.entityType itemType)
    {
        List<String> ids = new ArrayList<String>();
        // Item folders sit below COLLECTION/TYPE, TYPE being the entity type's string form, the
        // same name itemDir passes to the pairtree path.
        File typeDir = new File(collectionDir(collectionId), String.valueOf(itemType));
        if (typeDir.isDirectory())
        {
            // Walks the whole tree under the type folder, every subfolder included, for files
            // named id.txt.
            for (File idFile : FileUtils.listFiles(typeDir, new org.apache.commons.io.filefilter.NameFileFilter(ID_FILE),
                    org.apache.commons.io.filefilter.TrueFileFilter.INSTANCE))
            {
                // Only folders with current.xml count, so deleted items and folders made by
                // logEvent or mapping writes without a saved record are left out.
                if (new File(idFile.getParentFile(), CURRENT).isFile())
                {
                    try
                    {
                        // Ids are the trimmed text of id.txt, in the order of the file walk, not
                        // sorted.
                        ids.add(FileUtils.readFileToString(idFile, StandardCharsets.UTF_8).trim());
                    }
                    catch (IOException e)
                    {
                        logger.error("Unreadable " + idFile, e);
                    }
                }
            }
        }
        return ids;
    }

    public MediaVo getMedia(LunaCollectionId collectionId, String id, boolean deleted)
    {
        try
        {
            File dir = itemDir(collectionId, Template.entityType.Media, id, false);
            Document doc = read(new File(dir, CURRENT));
            // deleted.xml is read only when current.xml is missing and deleted is true.
            if (doc == null && deleted)
            {
                doc = read(new File(dir, DELETED));
            }
            return doc == null ? null : new MediaVo(id, doc);
        }
        catch (IOException e)
        {
            logger.error("Could not read media " + id + " of " + collectionId, e);
            return null;
        }
    }

    /**
     * Names of the fields the collection's media documents hold.
     */
    public List<String> getMediaFields(LunaCollectionId collectionId)
    {
        // The LinkedHashSet drops repeated names while keeping the order in which they are first
        // met.
        Set<String> names = new LinkedHashSet<String>();
        for (String id : getIds(collectionId, Template.entityType.Media))
        {
            // Each live media document is read and parsed again, so cost grows with the number of
            // media items.
            MediaVo m = getMedia(collectionId, id, false);
            if (m != null)
            {
                // //field matches field elements at any depth; those without a name attribute are
                // ignored.
                for (Object o : m.getDocument().selectNodes("//field"))
                {
                    String name = ((Element) o).attributeValue("name");
                    if (name != null)
                    {
                        names.add(name);
                    }
                }
            }
        }
        return new ArrayList<String>(names);
    }

    // ------------------------------------------------------------------ relationships and parts

    public Document getRelationships(LunaCollectionId collectionId, Template.entityType entityType, String id, String version, User user)
            throws Exception
    {
        File dir = itemDir(collectionId, entityType, id, false);
        // The result always has a relationships root, left empty when the folder or its
        // relationship files are missing.
        Document doc = DocumentHelper.createDocument(DocumentHelper.createElement("relationships"));
        File[] files = dir.listFiles((d, n) -> n.startsWith("relationships-") && n.endsWith(".xml"));
        if (files != null)
        {
            for (File f : files)
            {
                Document part = read(f);
                if (part != null)
                {
                    Element e = doc.getRootElement().addElement("part");
                    // The part name is the file name between relationships- and .xml, e.g.
                    // relationships-people.xml gives people; it is the cleaned name, not the one
                    // passed to saveRelationships.
                    e.addAttribute("name", f.getName().substring("relationships-".length(), f.getName().length() - 4));
                    e.add(part.getRootElement().createCopy());
                }
            }
        }
        return doc;
    }

    public void saveRelationships(LunaCollectionId collectionId, Template.entityType entityType, String id, String part, Document doc, User user)
            throws Exception
    {
        // The part name is cleaned for the file name while the event message keeps it as given.
        write(new File(itemDir(collectionId, entityType, id, true), "relationships-" + cleanPart(part) + ".xml"), doc);
        logEvent(collectionId, entityType, id, "relationships " + part + " saved", user);
    }

    private static String cleanPart(String part)
    {
        // Characters other than letters, digits, dot, underscore and hyphen become underscores,
        // e.g. a/b c becomes a_b_c, so path separators never reach the file name; null becomes
        // default.
        return part == null ? "default" : part.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * A named part of the collection (e.g. a category) as XML text, or null.
     */
    public String getPart(LunaCollectionId collectionId, Template.entityType entityType, String id, String fieldName, User user, String partName)
            throws Exception
    {
        // Both part name and id are cleaned, giving parts/PART/ID.xml in the collection folder;
        // the text is returned unparsed.
        File f = new File(partDir(collectionId, cleanPart(partName)), cleanPart(id) + ".xml");
        return f.isFile() ? FileUtils.readFileToString(f, StandardCharsets.UTF_8) : null;
    }

    public java.util.Collection<String> listCategories(LunaCollectionId collectionId)
    {
        Set<String> names = new TreeSet<String>();
        // Category names are the .xml file names in parts/category without their extension, sorted
        // by the TreeSet; a missing folder gives an empty set.
        String[] files = partDir(collectionId, "category").list();
        if (files != null)
        {
            for (String n : files)
            {
                if (n.endsWith(".xml"))
                {
                    names.add(n.substring(0, n.length() - 4));
                }
            }
        }
        return names;
    }

    // ------------------------------------------------------------------ collections and schemas

    public java.util.Collection<LunaCollectionId> listCollections()
    {
        // Rebuilt from disk and the collection service on every call.
        return getAllCollectionRepositoryPath().keySet();
    }

    public Map<LunaCollectionId, String> getAllCollectionRepositoryPath()
    {
        Map<LunaCollectionId, String> paths = new HashMap<LunaCollectionId, String>();
        // Three sources are merged, later ones overwriting earlier: the default collection, each
        // folder directly below repositoryPath holding schema.xml, and each collection the service
        // knows, whose path comes from collectionDir so a configured base path wins over a folder
        // found below the root.
        paths.put(Collection.DEFAULT_LCID, collectionDir(Collection.DEFAULT_LCID).getPath());
        File[] dirs = new File(repositoryPath).listFiles();
        if (dirs != null)
        {
            for (File d : dirs)
            {
                if (d.isDirectory() && new File(d, SCHEMA).isFile())
                {
                    try
                    {
                        // A folder name the LunaCollectionId constructor rejects with a
                        // RuntimeException is skipped as not a collection.
                        paths.put(new LunaCollectionId(d.getName()), d.getPath());
                    }
                    catch (RuntimeException e)
                    {
                        logger.debug("Not a collection folder: " + d);
                    }
                }
            }
        }
        Map<String, Collection> all = CollectionService.getAllCollections();
        if (all != null)
        {
            for (Collection c : all.values())
            {
                paths.put(c.getId(), collectionDir(c.getId()).getPath());
            }
        }
        return paths;
    }

    public String getCollectionName(LunaCollectionId collectionId)
    {
        Schema s = getSchema(collectionId);
        // Null when the collection has no readable schema.
        return s == null ? null : s.getCollectionName();
    }

    public boolean initialize(Collection newCollection) throws Exception
    {
        return initialize(newCollection, null);
    }

    public boolean initialize(Collection newCollection, Schema schema) throws Exception
    {
        return initialize(newCollection.getId(), schema);
    }

    /**
     * Creates the collection's folder and stores its schema (a new empty one when none is given).
     */
    public boolean initialize(LunaCollectionId newCollectionId, Schema schema) throws Exception
    {
        File dir = collectionDir(newCollectionId);
        // False only when the folder is absent and cannot be made; an existing folder is reused.
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            return false;
        }
        new File(dir, "parts").mkdirs();
        new File(dir, "exports").mkdirs();
        if (schema == null)
        {
            schema = new Schema(newCollectionId, CollectionTools.createNewSchema(newCollectionId));
        }
        // Writes schema.xml directly, replacing any existing one without keeping it as a numbered
        // version, unlike writeCollectionSchema.
        write(new File(dir, SCHEMA), schema.getDocument());
        return true;
    }

    public Schema getSchema(LunaCollectionId cid)
    {
        return getSchema(cid, -1);
    }

    /**
     * The schema of the given version (-1 or the latest: the current one).
     */
    public Schema getSchema(LunaCollectionId cid, int version)
    {
        File dir = collectionDir(cid);
        try
        {
            File f = new File(dir, "schema." + version + ".xml");
            // -1, or a number with no schema.N.xml, falls back to schema.xml; e.g. version 4 with
            // only schema.1.xml to schema.3.xml reads the current schema.
            Document doc = version >= 0 && f.isFile() ? read(f) : read(new File(dir, SCHEMA));
            return doc == null ? null : new Schema(cid, doc);
        }
        catch (IOException e)
        {
            // Read errors give null, the same as a missing schema.
            logger.error("Could not read the schema of " + cid, e);
            return null;
        }
    }

    /**
     * Keeps the current schema as its numbered version, then stores the new one.
     */
    public synchronized void writeCollectionSchema(LunaCollectionId collectionId, Schema schema) throws Exception
    {
        File dir = collectionDir(collectionId);
        File current = new File(dir, SCHEMA);
        if (current.isFile())
        {
            // Takes the first free number from 1, e.g. with schema.1.xml and schema.2.xml present
            // the current schema is kept as schema.3.xml; the number is free, so Files.copy runs
            // without REPLACE_EXISTING.
            int n = 1;
            while (new File(dir, "schema." + n + ".xml").exists())
            {
                n++;
            }
            Files.copy(current.toPath(), new File(dir, "schema." + n + ".xml").toPath());
        }
        write(current, schema.getDocument());
    }

    public void purgeCollection(LunaCollectionId collectionId)
    {
        try
        {
            // Removes the collection folder with its items, versions, parts, exports and files,
            // below the configured base path when there is one; templates live outside it and
            // stay. Failures are logged, not thrown.
            FileUtils.deleteDirectory(collectionDir(collectionId));
        }
        catch (IOException e)
        {
            logger.error("Could not remove the folder of " + collectionId, e);
        }
    }

    // ------------------------------------------------------------------ templates

    public Set<String> listTemplateNames()
    {
        Set<String> names = new TreeSet<String>();
        // Template names are the .xml file names without extension, sorted; a missing folder gives
        // an empty set.
        String[] files = templatesDir().list();
        if (files != null)
        {
            for (String n : files)
            {
                if (n.endsWith(".xml"))
                {
                    names.add(n.substring(0, n.length() - 4));
                }
            }
        }
        return names;
    }

    public Template getTemplate(String name)
    {
        // A blank name gives null without touching the disk.
        if (StringUtils.isBlank(name))
        {
            return null;
        }
        try
        {
            Document doc = read(new File(templatesDir(), name + ".xml"));
            return doc == null ? null : new Template(doc);
        }
        catch (IOException e)
        {
            logger.error("Could not read template " + name, e);
            return null;
        }
    }

    public void writeTemplate(String name, Document doc) throws Exception
    {
        write(new File(templatesDir(), name + ".xml"), doc);
    }

    /**
     * Checks that the stored template reads as a template.
     */
    public void loadTemplate(String name) throws Exception
    {
        Document doc = read(new File(templatesDir(), name + ".xml"));
        // Throws when the file is missing or the parsed Template reports no primary entity name;
        // on success nothing is kept or returned.
        if (doc == null || new Template(doc).getPrimaryEntityName() == null)
        {
            throw new FileNotFoundException("No usable template " + name);
        }
    }

    public boolean deleteTemplate(String name) throws Exception
    {
        // True only when the file existed and was removed.
        return new File(templatesDir(), name + ".xml").delete();
    }

    /**
     * Copies the templates (*.xml) of the given folder into the repository; existing ones are
     * kept unless the folder name is prefixed with "!" (replace them).
     */
    public void initializeTemplates(String override) throws Exception
    {
        // The templates folder is made even when no source folder is given.
        templatesDir().mkdirs();
        if (StringUtils.isBlank(override))
        {
            return;
        }
        // E.g. "!/path/t" copies from /path/t and overwrites existing templates, while "/path/t"
        // copies only names not yet present.
        boolean replace = override.startsWith("!");
        File source = new File(replace ? override.substring(1) : override);
        File[] files = source.listFiles((d, n) -> n.endsWith(".xml"));
        // listFiles gives null when the source is not a readable folder, and then nothing is
        // copied.
        if (files == null)
        {
            return;
        }
        for (File f : files)
        {
            File target = new File(templatesDir(), f.getName());
            if (replace || !target.exists())
            {
                Files.copy(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // ------------------------------------------------------------------ exports

    /**
     * The file of an export: "exports/N/NAME" in the collection's folder (NAME "export" + the
     * extension when only an extension is given).
     */
    public File getExportFile(LunaCollectionId collectionId, long cnt, String extension)
    {
        // The folder is created as a side effect, so asking for the file readies exports/N.
        File dir = new File(new File(collectionDir(collectionId), "exports"), String.valueOf(cnt));
        dir.mkdirs();
        // null gives export, ".csv" gives export.csv, and "data.csv" is used as the whole name.
        String name = extension == null ? "export" : extension.startsWith(".") ? "export" + extension : extension;
        return new File(dir, name);
    }

    public void deleteExportDir(LunaCollectionId collectionId, long cnt)
    {
        try
        {
            // Removes export N with all its files; failures are logged, not thrown.
            FileUtils.deleteDirectory(new File(new File(collectionDir(collectionId), "exports"), String.valueOf(cnt)));
        }
        catch (IOException e)
        {
            logger.error("Could not remove export " + cnt + " of " + collectionId, e);
        }
    }

    /**
     * Nothing to release: the only state is repositoryPath, and everything else lives on disk.
     */
    public void shutdown()
    {
    }

    // ------------------------------------------------------------------ uploaded files

    private static final String DATA_FILES = "data";

    private File filesDir(LunaCollectionId collectionId, String type)
    {
        // A blank type gives files/data; any other type is cleaned by cleanPart, e.g. a type
        // string Record gives files/Record.
        return new File(new File(collectionDir(collectionId), "files"), StringUtils.isBlank(type) ? DATA_FILES : cleanPart(type));
    }

    /**
     * The text of a stored file.
     */
    public String getFile(LunaCollectionId collectionId, String entityName, String key) throws IOException
    {
        // Only the last element of key is used as the file name, so a key such as x/../a.txt reads
        // a.txt in the type's folder; a blank entityName reads from files/data.
        return FileUtils.readFileToString(new File(filesDir(collectionId, entityName), new File(key).getName()), StandardCharsets.UTF_8);
    }

    /**
     * The collections that hold stored files (the given one only, when one is given).
     */
    public java.util.Collection<LunaCollectionId> listFiles(LunaCollectionId collectionId)
    {
        List<LunaCollectionId> ids = new ArrayList<LunaCollectionId>();
        // With no collection given, every collection from listCollections is checked; a collection
        // counts only when its files folder exists.
        java.util.Collection<LunaCollectionId> candidates = collectionId == null ? listCollections() : java.util.Collections.singletonList(collectionId);
        for (LunaCollectionId id : candidates)
        {
            if (new File(collectionDir(id), "files").isDirectory())
            {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Where a stored file is: "files/TYPE/NAME", or "files/data/NAME" without a type (a call
     * giving only one name means the file name).
     */
    public String getFullPath(LunaCollectionId collectionId, String type, String filename)
    {
        // A call with a null filename treats type as the file name, e.g. (c, "a.csv", null) gives
        // files/data/a.csv.
        if (filename == null)
        {
            filename = type;
            type = null;
        }
        return new File(filesDir(collectionId, type), new File(filename).getName()).getPath();
    }

    public void saveFile(LunaCollectionId collectionId, File file)
    {
        saveFile(collectionId, null, file);
    }

    public void saveFile(LunaCollectionId collectionId, Template.entityType type, File file)
    {
        // A null type files the upload under files/data.
        File dir = filesDir(collectionId, type == null ? null : type.toString());
        dir.mkdirs();
        try
        {
            // The source is copied under its own name, replacing a stored file of the same name.
            Files.copy(file.toPath(), new File(dir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            logger.error("Could not store " + file + " for " + collectionId, e);
            // Rethrown unchecked because this method declares no exceptions.
            throw new UncheckedIOException(e);
        }
    }

    public void initializeManager(LunaCollectionId collectionId)
    {
        // Makes files/data for the collection, the folder uploads go to when no type is given.
        filesDir(collectionId, null).mkdirs();
    }

    public void initializeManager()
    {
        // Creates only the root and the templates folder; collection folders are made by
        // initialize.
        new File(repositoryPath).mkdirs();
        templatesDir().mkdirs();
    }
}
