/*
 * Static dom4j helpers for the catalog editor's XML documents and tilde-separated identifiers. The
 * factory methods build new collection schema and template documents. The setSchema* methods later
 * replace creator, created-date and last-modified-by children at fixed positions that match the
 * layout createNewTemplate writes. Record documents are compared and hashed after cleanDoc strips
 * volatile parts, and the encrypt overloads produce Base64 MD5 digests.
 * getNextAvailableLunaCollectionId picks an unused collection id by checking the shared collection
 * list, the repository directories and stored records, and all dates are written as UTC timestamps
 * through one shared, synchronized formatter.
 */
package com.selmevia.orion.editor.support;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.util.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.tree.DefaultElement;

public class CollectionTools {
    /**
     * Separator between identifier parts; a tilde inside a record or media id would shift how the
     * patterns below split an identifier.
     */
    public static final String TRIPLET_SEPARATOR = "~";
    public static final String CREATED_DATE = "createdDate";
    public static final String CREATOR = "creator";
    public static final String LAST_MOD_DATE = "lastModDate";
    public static final String LAST_MOD_BY = "lastModBy";
    public static final String VERSION = "version";

    public static final String CREATED_DATE_DISPLAY = "Created Date";
    public static final String CREATOR_DISPLAY = "Owner";
    public static final String LAST_MOD_DATE_DISPLAY = "Last Modified Date";
    public static final String LAST_MOD_BY_DISPLAY = "Last Modified By";
    public static final String VERSION_DISPLAY = "Version";

    /**
     * Five tilde-separated groups: three non-empty collection-id parts, then a possibly empty
     * record id and media id. For example, I~3~3~12~5 gives the groups I, 3, 3, 12 and 5, and
     * I~3~3~12~ leaves the media group empty. The groups are greedy, so if an identifier has more
     * than four tildes, the first group absorbs the extras.
     */
    public static final Pattern identifierPattern = Pattern.compile("(.+)~(.+)~(.+)~(.*)~(.*)");
    /**
     * Same layout with one trailing group, used by getAuthorityId; I~3~3~12 yields 12 as the
     * fourth group.
     */
    public static final Pattern authorityIdentifierPattern = Pattern.compile("(.+)~(.+)~(.+)~(.*)");

    public CollectionTools() {
    }

    /**
     * Builds lcid~recordId~mediaId. Null record or media ids become empty strings, so the result
     * always has both separators; a null media id yields a string ending in a tilde, which
     * identifierPattern reads back as an empty media id.
     */
    public static String constructLunaMediaId(LunaCollectionId lunaCollId, String recordId, String mediaId) {
        if (recordId == null) {
            recordId = "";
        }
        if (mediaId == null) {
            mediaId = "";
        }

        return lunaCollId.toString() + TRIPLET_SEPARATOR + recordId + TRIPLET_SEPARATOR + mediaId;
    }

    /**
     * Construct an identifier for the authority record using the Luna Collection ID and the record ID.
     * @param lunaCollId
     * @param recordId
     * @return
     */
    public static String constructAuthorityId(LunaCollectionId lunaCollId, String recordId) {
        // Unlike constructLunaMediaId, a null record id gives null instead of an id with an empty
        // part.
        if (recordId == null) {
            return null;
        }

        return lunaCollId.toString() + TRIPLET_SEPARATOR + recordId;
    }

    /**
     * Replaces the description of the first entities/entity element, storing the XML-escaped text;
     * a null document or empty text leaves everything untouched. The document must contain an
     * entities/entity element, otherwise entity is null and the later calls fail.
     */
    public static void setTemplateDescription(Document d, String description) {
        if (d == null || StringUtils.isEmpty(description)) {
            return;
        }
        Element entity = (Element) d.selectSingleNode("//descendant-or-self::"
                + "entities/entity");
        List<Element> elements = entity.elements();
        // The leading // makes this search document-wide rather than limited to entity, so it
        // finds the first description anywhere; remove below only detaches it if it is a direct
        // child of entity.
        Element desc = (Element) entity.selectSingleNode("//descendant-or-self::"
                + "description");

        if (desc != null) {
            entity.remove(desc);
        }
        Element newDesc = new DefaultElement("description");
        newDesc.setText(description == null ? "" : StringEscapeUtils.escapeXml(description));
        entity = (Element) d.selectSingleNode("//descendant-or-self::"
                + "entities/entity");
        elements = entity.elements();
        // The list from elements() is backed by the element, so inserting at index 1 makes the new
        // description the second child. For an entity built by createNewTemplate (display_name,
        // is_primary, description, field), the result is display_name, description, is_primary,
        // field. An entity with no child elements makes this index out of range.
        elements.add(1, newDesc);
    }

    /**
     * Moves or creates the createdDate element as the third child of the root, keeping
     * savedCreatedDate when it is given and otherwise stamping the current UTC time.
     */
    public static void setSchemaCreatedDate(Document d, String savedCreatedDate) {
        if (d == null) {
            return;
        }
        // The search is document-wide, so a createdDate nested anywhere is removed, while the
        // replacement always goes directly under the root.
        Element createdDate = (Element) d.selectSingleNode("//descendant-or-self::"
                + CollectionTools.CREATED_DATE);
        if (createdDate != null) {
            createdDate.detach();
        }
        Element root = d.getRootElement();
        List<Element> elements = root.elements();
        createdDate = new DefaultElement(CollectionTools.CREATED_DATE);
        createdDate.setText(savedCreatedDate == null ? CollectionTools.formatDate() : savedCreatedDate);
        // Index 2 matches the createNewTemplate layout. After createdDate is removed from version,
        // creator, createdDate, lastModBy, lastModDate, entities, this puts it back between
        // creator and lastModBy. In a createNewSchema document (id, createdDate, lastModDate,
        // version, ...), it lands after lastModDate instead. A root with fewer than two remaining
        // children makes the index out of range.
        elements.add(2, createdDate);

    }

    /**
     * Same detach-and-reinsert steps as setSchemaCreatedDate, placing creator second, as
     * createNewTemplate does; an empty username leaves the document unchanged.
     */
    public static void setSchemaCreator(Document d, String username) {
        if (d == null || StringUtils.isEmpty(username)) {
            return;
        }
        Element creator = (Element) d.selectSingleNode("//descendant-or-self::"
                + CollectionTools.CREATOR);
        if (creator != null) {
            creator.detach();
        }
        Element root = d.getRootElement();
        List<Element> elements = root.elements();
        creator = new DefaultElement(CollectionTools.CREATOR);
        creator.setText(username);
        elements.add(1, creator);
    }

    /**
     * Places lastModBy fourth, after version, creator and createdDate in the createNewTemplate
     * layout; the root needs at least three other children, or the insert is out of range.
     */
    public static void setSchemaModBy(Document d, String username) {
        if (d == null || StringUtils.isEmpty(username)) {
            return;
        }
        Element lastModBy = (Element) d.selectSingleNode("//descendant-or-self::"
                + CollectionTools.LAST_MOD_BY);
        if (lastModBy != null) {
            lastModBy.detach();
        }
        Element root = d.getRootElement();
        List<Element> elements = root.elements();
        lastModBy = new DefaultElement(CollectionTools.LAST_MOD_BY);
        lastModBy.setText(username);
        elements.add(3, lastModBy);
    }

    /**
     * Builds a collection schema: a namespaced collection root carrying its id, creation and
     * modification timestamps, version 1, a collectionInfo block with the three id parts, and an
     * empty entities element. The two timestamps come from separate formatDate calls, so they can
     * differ if a second boundary passes between them.
     */
    public static Document createNewSchema(LunaCollectionId lunaCollectionId) {
        DocumentFactory documentFactory = new DocumentFactory();

        Namespace ns = documentFactory.createNamespace("p",
                "http://www.selmevia.com/xsd");
        Element root = documentFactory.createElement(QName.get("collection", ns));
        root.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        root.addAttribute(QName.get("schemaLocation", "xsi",
                "http://www.w3.org/2001/XMLSchema-instance"),
                "http://www.selmevia.com/xsd "
                        + "http://www.selmevia.com" + "" + "/xsd/catalog-template-1.0.xsd");
        root.addElement("id").setText(lunaCollectionId.toString());
        root.addElement(CollectionTools.CREATED_DATE).setText(CollectionTools.formatDate());
        root.addElement(CollectionTools.LAST_MOD_DATE).setText(CollectionTools.formatDate());
        root.addElement(CollectionTools.VERSION).setText("1");

        Element collectionInfo = DocumentHelper.createElement("collectionInfo");
        collectionInfo.addElement("uniqueCollectionId").setText(
                String.valueOf(lunaCollectionId.getUniqueCollectionId()));
        collectionInfo.addElement("collectionId").setText(lunaCollectionId.getCollectionId());
        collectionInfo.addElement("institutionId").setText(lunaCollectionId.getInstitutionId());
        root.add(collectionInfo);

        root.addElement("entities");

        Document d = DocumentHelper.createDocument(root);
        d.setXMLEncoding("UTF-8");

        return d;
    }

    /**
     * Builds an HTML fragment listing the creator, created date, last modifier, last modified date
     * and version, and skips any that are blank. Because toReturn starts with the opening div, the
     * non-blank test is always true. The creator entry is therefore the only one written without a
     * leading line break, so when the creator is blank the fragment begins with a break. d must
     * not be null, since each getter dereferences it.
     */
    public static String getXmlInfo(Document d) {
        String toReturn = "<div style='text-align:left;'>";
        if (StringUtils.isNotBlank(getCreator(d))) {
            toReturn += "<b>" + CREATOR_DISPLAY + ":</b><br/>" + getCreator(d);

        }
        if (StringUtils.isNotBlank(getCreatedDate(d))) {
            toReturn += (StringUtils.isNotBlank(toReturn) ? "<br/>" : "") + "<b>"
                    + CREATED_DATE_DISPLAY + ":</b><br/>" + getCreatedDate(d);
        }
        if (StringUtils.isNotBlank(getLastModBy(d))) {

            toReturn += (StringUtils.isNotBlank(toReturn) ? "<br/>" : "") + "<b>"
                    + LAST_MOD_BY_DISPLAY + ":</b><br/>" + getLastModBy(d);

        }
        if (StringUtils.isNotBlank(getLastModDate(d))) {
            toReturn += (StringUtils.isNotBlank(toReturn) ? "<br/>" : "") + "<b>"
                    + LAST_MOD_DATE_DISPLAY + ":</b><br/>" + getLastModDate(d);
        }
        if (StringUtils.isNotBlank(getVersion(d))) {
            toReturn += (StringUtils.isNotBlank(toReturn) ? "<br/>" : "") + "<b>" + VERSION_DISPLAY
                    + ":</b><br/>" + getVersion(d);
        }
        toReturn += "</div>";
        return toReturn;
    }

    /**
     * Returns the text of the first createdDate element anywhere in the document, or an empty
     * string when there is none; d must not be null. The getters below follow the same rule for
     * their own element names.
     */
    public static String getCreatedDate(Document d) {
        Element e = (Element) d.selectSingleNode("//descendant-or-self::"
                + CollectionTools.CREATED_DATE);
        return e == null ? "" : e.getText();
    }

    public static String getCreator(Document d) {
        Element e = (Element) d.selectSingleNode("//descendant-or-self::"
                + CollectionTools.CREATOR);
        return e == null ? "" : e.getText();
    }

    public static String getLastModDate(Document d) {
        Element e = (Element) d.selectSingleNode("//descendant-or-self::"
                + CollectionTools.LAST_MOD_DATE);
        return e == null ? "" : e.getText();
    }

    public static String getLastModBy(Document d) {
        Element e = (Element) d.selectSingleNode("//descendant-or-self::"
                + CollectionTools.LAST_MOD_BY);
        return e == null ? "" : e.getText();
    }

    public static String getVersion(Document d) {
        Element e = (Element) d.selectSingleNode("//descendant-or-self::"
                + CollectionTools.VERSION);
        return e == null ? "" : e.getText();
    }

    /**
     * Creates a template with one primary Record entity named after the template and a single
     * optional, searchable, sortable filename string field at order 1. The root children come in
     * the order version, creator, createdDate, lastModBy, lastModDate, entities, which the
     * setSchema* methods rely on when they reinsert elements by index.
     */
    public static Document createNewTemplate(String templateName, String templateDescription, String username) {
        DocumentFactory documentFactory = new DocumentFactory();

        Namespace ns = documentFactory.createNamespace("p",
                "http://www.selmevia.com/xsd");
        Element root = documentFactory.createElement(QName.get("template", ns));
        root.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        root.addAttribute(QName.get("schemaLocation", "xsi",
                "http://www.w3.org/2001/XMLSchema-instance"),
                "http://www.selmevia.com/xsd "
                        + "http://www.selmevia.com" + "" + "/xsd/catalog-template-1.0.xsd");
        root.addElement(CollectionTools.VERSION).setText("1");
        root.addElement(CollectionTools.CREATOR).setText(username);
        root.addElement(CollectionTools.CREATED_DATE).setText(CollectionTools.formatDate());
        root.addElement(CollectionTools.LAST_MOD_BY).setText(username);
        root.addElement(CollectionTools.LAST_MOD_DATE).setText(CollectionTools.formatDate());

        Element entities = DocumentHelper.createElement("entities");

        Element entity = DocumentHelper.createElement("entity");
        entity.addAttribute("eType", Template.entityType.Record.toString());
        // The name attribute holds Template.cleanName of the name, while display_name keeps the
        // original text, XML-escaped.
        entity.addAttribute("name", Template.cleanName(templateName));
        entity.addElement("display_name").setText(StringEscapeUtils.escapeXml(templateName));
        entity.addElement("is_primary").setText("true");
        entity.addElement("description").setText(templateDescription == null ? "" : StringEscapeUtils
                .escapeXml(templateDescription));

        Element field = DocumentHelper.createElement("field");
        field.addAttribute("fType", Template.fieldType.STRING.toString());
        field.addAttribute("name", "filename");
        field.addAttribute("order", "1");
        field.addElement("display").setText("true");
        field.addElement("display_name").setText("Filename");
        field.addElement("is_required").setText("false");
        field.addElement("searchable").setText("true");
        field.addElement("sortable").setText("true");
        field.addElement("text_box_type").setText(Template.textBoxType.SINGLE.toString());
        entity.add(field);

        entities.add(entity);

        root.add(entities);

        Document d = DocumentHelper.createDocument(root);
        d.setXMLEncoding("UTF-8");

        return d;
    }

    /**
     * Wraps an existing entities element in a fresh template root with version 1 and current
     * timestamps, but with no creator or lastModBy elements.
     */
    public static Document getFullTemplateDoc(Element entities) {
        DocumentFactory documentFactory = new DocumentFactory();

        Namespace ns = documentFactory.createNamespace("p",
                "http://www.selmevia.com/xsd");
        Element root = documentFactory.createElement(QName.get("template", ns));
        root.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        root.addAttribute(QName.get("schemaLocation", "xsi",
                "http://www.w3.org/2001/XMLSchema-instance"),
                "http://www.selmevia.com/xsd "
                        + "http://www.selmevia.com" + "" + "/xsd/catalog-template-1.0.xsd");
        root.addElement(CollectionTools.VERSION).setText("1");
        root.addElement(CollectionTools.CREATED_DATE).setText(CollectionTools.formatDate());
        root.addElement(CollectionTools.LAST_MOD_DATE).setText(CollectionTools.formatDate());

        root.add(entities);

        Document d = DocumentHelper.createDocument(root);
        d.setXMLEncoding("UTF-8");

        return d;
    }

    public static void compareRecords(Document oldRec, Document newRec) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    // Computes a simple approximate "edit distance" between two strings.
    public float Distance(String s1, String s2, int maxOffset) {
        if (StringUtils.isEmpty(s1)) {
            return StringUtils.isEmpty(s2) ? 0 : s2.length();
        }
        if (StringUtils.isEmpty(s2)) {
            return s1.length();
        }

        // c is a cursor shared by both strings, offset1 and offset2 shift the comparison in s1 or
        // s2 after a resynchronisation, and lcs counts matching positions.
        int c = 0;

        int offset1 = 0;
        int offset2 = 0;

        int lcs = 0;

        while ((c + offset1 < s1.length())
                && (c + offset2 < s2.length())) {

            if (s1.charAt(c + offset1) != s2.charAt(c + offset2)) {
                offset1 = 0;
                offset2 = 0;

                // On a mismatch both offsets reset. The loop then looks up to maxOffset positions
                // ahead, in s1 and then in s2, for the character at c of the other string, and the
                // first hit sets that string's offset. If nothing is found, both offsets stay 0,
                // and a maxOffset of zero or less skips the search.
                for (int i = 0; i < maxOffset; i++) {
                    if ((c + i < s1.length())
                            && (s1.charAt(c + i) == s2.charAt(c))) {
                        offset1 = i;
                        break;
                    }

                    if ((c + i < s2.length())
                            && (s1.charAt(c) == s2.charAt(c + i))) {
                        offset2 = i;
                        break;
                    }
                }
            } else {
                lcs++;
            }

            c++;
        }
        // Integer mean length minus matches, returned as a float. Example with maxOffset 5: for
        // abcd and abd, a and b match, then c and d mismatch. d is found one step ahead in s1, so
        // offset1 becomes 1, and the loop ends as c plus offset1 reaches 4. The result is (4+3)/2
        // - 2 = 3 - 2 = 1.
        return ((s1.length() + s2.length()) / 2) - lcs;
    }

    public static String encrypt(String plaintext) {
        // XML comments (non-greedy, across line breaks) and outer whitespace are stripped first,
        // so texts that differ only in these give the same digest; plaintext must not be null.
        plaintext = StringUtils.trim(plaintext.replaceAll("(?s)<!--.*?-->", ""));
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
        }
        try {
            md.update(plaintext.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
        // An MD5 digest is 16 bytes, which Base64 turns into 24 characters; that is below the MIME
        // line length, so no line break is inserted.
        byte raw[] = md.digest();
        return new String(Base64.getMimeEncoder().encode(raw), StandardCharsets.UTF_8);
    }

    /**
     * Hashes an element without its id. A clone is processed so the caller's element is not
     * changed: it goes through XmlUtil.removeIdAttribute, and any id attribute still on the copy
     * is detached before printing and hashing.
     */
    public static String encrypt(Element el) throws IOException {
        Element el_ = (Element) el.clone();
        XmlUtil.removeIdAttribute(el_);
        if (el_.attributeValue("id") != null) {
            el_.attribute("id").detach();
        }
        return encrypt(BaseXMLDoc.printXML(DocumentHelper.createDocument(el_)));
    }

    public static String encrypt(Document d) throws IOException {
        // Works on a cleaned clone, so the caller's document is not changed. The hash covers only
        // the first child of entityList, detached into its own document without its id; an empty
        // entityList hashes an empty document. The root must have an entityList child, or
        // entityList is null here.
        Document d_ = cleanDoc((Document) d.clone());
        Document dnew = null;
        Element entityList = d_.getRootElement().element("entityList");
        if (!entityList.elements().isEmpty()) {
            Element e = d_.getRootElement().element("entityList").elements().get(0);
            e.detach();
            if (e.attributeValue("id") != null) {
                e.attribute("id").detach();
            }
            XmlUtil.removeIdAttribute(e);
            dnew = DocumentHelper.createDocument(e);
        } else {
            dnew = DocumentHelper.createDocument();
        }
        return encrypt(BaseXMLDoc.printXML(dnew));
    }

    /**
     * Streams the file through MD5 in 8192-byte chunks, so the file is never held in memory whole.
     * If the file cannot be opened or read, the exception is printed and null is returned, while a
     * failure while closing the stream is thrown to the caller.
     */
    public static String encrypt(File mfile) throws IOException {
        InputStream is = null;
        String hash = null;

        byte[] buffer = new byte[8192];
        int read;
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            is = new FileInputStream(mfile);
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] raw = digest.digest();
            hash = new String(Base64.getMimeEncoder().encode(raw), StandardCharsets.UTF_8);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return hash;
    }

    public static String encrypt(StringBuffer plaintext) {
        return encrypt(plaintext.toString());
    }

    /**
     * Removes the root's meta, itemID and status children and the id attribute of the first entity
     * under entityList. It changes d itself and returns it, so callers here pass clones. Each
     * removal has its own try, so a missing element, which surfaces as a NullPointerException,
     * skips just that step.
     */
    public static Document cleanDoc(Document d) {
        try {
            d.getRootElement().element("meta").detach();
        } catch (Exception e) {
        }
        try {
            d.getRootElement().element("itemID").detach();
        } catch (Exception e) {
        }
        try {
            d.getRootElement().element("entityList").element("entity").attribute("id").detach();
        } catch (Exception e) {
        }
        try {
            d.getRootElement().element("status").detach();
        } catch (Exception e) {
        }
        return d;
    }

    /**
     * Compares the printed forms of cleaned clones of both documents, with comments and outer
     * whitespace removed, so records that differ only in the parts cleanDoc strips count as equal.
     */
    public static boolean recordsDifferent(Document oldRec, Document newRec) {
        Document o_ = cleanDoc((Document) oldRec.clone());
        Document n_ = cleanDoc((Document) newRec.clone());

        String o = StringUtils.trim(BaseXMLDoc.printXML(o_).replaceAll("(?s)<!--.*?-->", ""));
        String n = StringUtils.trim(BaseXMLDoc.printXML(n_).replaceAll("(?s)<!--.*?-->", ""));

        if (n.equals(o)) {
            return false;
        }

        return true;
    }

    private static final Logger logger = Logger.getLogger(CollectionTools.class);

    /**
     * @param schema the collection schema
     * @param lunaCollectionId the collection identifier to compare with
     * @return False if the schema's collection id or institution id matches the given identifier,
     *         or if the schema cannot be read; True otherwise
     */
    public static boolean validateSchema(Document schema, LunaCollectionId lunaCollectionId) throws Exception {
        // Since either match returns false, true comes back only when both the collection id and
        // the institution id differ from the given identifier. A missing collectionInfo or child
        // element raises an exception that is caught and also gives false.
        try {
            if (schema.getRootElement().element("collectionInfo").elementText("collectionId")
                    .equals(String.valueOf(lunaCollectionId.getCollectionId()))
                    || schema.getRootElement().element("collectionInfo").elementText("institutionId")
                    .equals(lunaCollectionId.getInstitutionId())) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * @param template to validate against
     * @return True if the template's name matches {@code templateName}, False otherwise
     */
    public static boolean validateTemplate(Document template, String templateName) throws Exception {
        try {
            // A missing template_name child gives null, and the resulting exception is caught and
            // treated as no match.
            if (template.getRootElement().elementText("template_name").equals(templateName)) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    public static boolean validateRecord(BaseXMLDoc schema, BaseXMLDoc record) throws Exception {

        return validateRecord(schema.getDocument(), record.getDocument());
    }

    public static boolean validateRecord(Document schema, Document record) throws Exception {
        return true;
    }

    /**
     * SimpleDateFormat keeps mutable state, so each use of the shared formatter is serialised on
     * it. The zone is set to UTC each time because the pattern writes Z as a literal rather than
     * the real offset.
     */
    public static String formatDate(Date date) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        synchronized (formatter) {
            formatter.setTimeZone(tz);
            return formatter.format(date);
        }
    }

    public static String formatDate() {
        return formatDate(new Date());
    }

    /**
     * Reads date as milliseconds since the epoch, so 1000 gives 1970-01-01T00:00:01Z; null or
     * non-numeric text falls back to the epoch itself, 1970-01-01T00:00:00Z.
     */
    public static String formatDate(String date) {
        try {
            return formatDate(new Date(Long.parseLong(date)));
        } catch (Exception e) {
            return formatDate(new Date(0));
        }
    }

    /**
     * Shared across threads; formatDate(Date) locks on it and sets UTC before each use.
     */
    public static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /**
     * This method will determine what the next acceptable Luna Collection Id is for use and ensures that it does
     * not already exist. Candidates start above the highest id known for the institution and are searched
     * up to 1000.
     *
     * @param institutionId                  Institution for which the collection ID is being generated
     * @param collectionRepositoryPath       the collection to repository path mapping
     * @return The LunaCollectionId to use in the operation, or null if nothing found
     */
    public static LunaCollectionId getNextAvailableLunaCollectionId(String institutionId,
                                                                    Map<LunaCollectionId, String> collectionRepositoryPath) {
        if (StringUtils.isBlank(institutionId)) {
            return null;
        }

        int threshold = 1000;

        // Stays 0 when there are no known collections, so the search then starts at 0.
        int nextId = 0; // generate from db values

        //get the list of all collections
        Hashtable<String, Collection> allCollections = CollectionService.getAllCollections();


        if (allCollections != null && allCollections.size() > 0) {

            // the max collectionId for each institution
            Map<String, Integer> iidToMaxCid = new HashMap<String, Integer>();

            // the max unique collection id for each institution
            Map<String, Integer> iidToMaxUid = new HashMap<String, Integer>();

            // loop over the data, storing the maximum collection id
            for (String lunaCollectionId : allCollections.keySet()) {
                LunaCollectionId lcid = new LunaCollectionId(lunaCollectionId);

                // update max of cId field
                if (iidToMaxCid.containsKey(lcid.getInstitutionId())) {
                    // Collection ids are parsed as integers, so a non-numeric id throws a
                    // NumberFormatException out of this method.
                    if (Integer.parseInt(lcid.getCollectionId()) > iidToMaxCid.get(lcid.getInstitutionId())) {
                        iidToMaxCid.put(lcid.getInstitutionId(), Integer.parseInt(lcid.getCollectionId()));
                    }
                } else {
                    iidToMaxCid.put(lcid.getInstitutionId(), Integer.parseInt(lcid.getCollectionId()));
                }

                // update max of unique collection id field
                if (iidToMaxUid.containsKey(lcid.getInstitutionId())) {
                    if (lcid.getUniqueCollectionId() > iidToMaxUid.get(lcid.getInstitutionId())) {
                        iidToMaxUid.put(lcid.getInstitutionId(), lcid.getUniqueCollectionId());
                    }
                } else {
                    iidToMaxUid.put(lcid.getInstitutionId(), lcid.getUniqueCollectionId());
                }
            }

            // Starts one above the larger of the institution's highest collection id and highest
            // unique id, so both parts of the new id are unused for that institution. For example,
            // maxima of 5 and 7 give 8, and an institution with no collections starts at 1.
            nextId = Math.max(iidToMaxUid.containsKey(institutionId) ? iidToMaxUid.get(institutionId) : 0,
                    iidToMaxCid.containsKey(institutionId) ? iidToMaxCid.get(institutionId) : 0) + 1;

        }

        // Tries institutionId~n~n for increasing n and takes the first candidate whose directory
        // is absent and whose max Record entity id is 0 or less. The body runs before the bound is
        // checked, so a start above 1000 still tries one candidate; null means no candidate was
        // free.
        do {
            // must ensure that a collection dir for both the nodeId and collection id does not exist
            // ensure that no records exists for the collection
            if (!isCollectionDirectoryExists(new LunaCollectionId(institutionId + "~" + nextId + "~" + nextId), collectionRepositoryPath)
                    && CollectionService.getMaxEntityId(new LunaCollectionId(institutionId + "~" + nextId + "~" + nextId), Template.entityType.Record.toString()) <= 0) {

                return new LunaCollectionId(institutionId + "~" + nextId + "~" + nextId);
            }
        } while (++nextId <= threshold);

        return null;

    }

    /**
     * Calculate if a collection directory already exisits.
     * The {@code collectionId} and {@code nodeId} are just a tuple for the
     * ability to map the  collection root to a specific physical
     * directrory.  Therefore the value must be constrained to avoid
     * collisions.
     *
     * @param lunaCollectionId The collection identifier to check against
     * @param collectionRepositoryPath The collection to path mapping
     *
     * @return True if the collection exists, false otherwise
     */
    private static boolean isCollectionDirectoryExists(LunaCollectionId lunaCollectionId,
                                                       Map<LunaCollectionId, String> collectionRepositoryPath) {

        // ensure that the directory does not exist
        String collPath = collectionRepositoryPath.get(lunaCollectionId);
        // An unmapped collection's path is the default collection's path cut just before
        // DEFAULT~0~0, with this collection's id appended; a default path of /data/DEFAULT~0~0
        // gives /data/ followed by the id.
        if ( collPath == null ) {
        	// unmapped collection, derive its path from the default collection's path
        	collPath = collectionRepositoryPath.get(Collection.DEFAULT_LCID);
        	collPath = StringUtils.substring(collPath, 
        			0, StringUtils.indexOf(collPath, "DEFAULT~0~0"));
        	collPath += lunaCollectionId.toString();
        }
        File repo = new File(collPath);
        if (repo != null && repo.exists()) {
            return true;
        }
        return false;
    }


    // record id is part of the identifier
    // identifier = lcid~recordId~mediaId
    // parsing out record id and media id
    public static String getRecordId(String identifier) {
        // Returns the fourth group of identifierPattern, for example 12 from I~3~3~12~5, or null
        // when the identifier does not match.
        String[] s = extractIds(identifier);
        return s[3];
    }

    public static String getMediaId(String identifier) {
        String[] s = extractIds(identifier);
        // Fifth group, 5 in the same example; it may be empty.
        return s[4];
    }
    
    /**
     * Parses with the four-group authorityIdentifierPattern and returns the last group, for
     * example 12 from I~3~3~12, or null when nothing matches.
     */
    public static String getAuthorityId(String identifier) {
    	String[] ids = new String[4]; // only store authority bits
        Matcher matcher = authorityIdentifierPattern.matcher(identifier);

        try {
            if (matcher.find()) {
                ids[0] = matcher.group(1);
                ids[1] = matcher.group(2);
                ids[2] = matcher.group(3);
                ids[3] = matcher.group(4);
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        return ids[3];	
    }

    /**
     * Fills a five-slot array from identifierPattern's groups; when nothing matches, every slot
     * stays null, and the callers return that null as it is.
     */
    private static String[] extractIds(String identifier) {
        String[] ids = new String[5];
        Matcher matcher = identifierPattern.matcher(identifier);

        try {
            if (matcher.find()) {
                ids[0] = matcher.group(1);
                ids[1] = matcher.group(2);
                ids[2] = matcher.group(3);
                ids[3] = matcher.group(4);
                ids[4] = matcher.group(5);
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        return ids;
    }
}
