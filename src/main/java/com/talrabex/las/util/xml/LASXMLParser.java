/*
 * Reads an LAS XML metadata document with SAX and passes each recognised value to an Exporter,
 * which collects media, collection and field properties and pushes them out in flush. Callers set
 * the exporter, call init, call one of the parse methods and then call flush. startElement picks a
 * parsing stage from the section tag and resets the text buffer, characters fills the buffer, and
 * endElement hands the buffer to the handler for the current stage, keyed by the closing tag's
 * name. endDocument joins the ids captured along the way into the media and collection ids. Every
 * parse failure is caught inside parse, which then calls removeLastLunaMedia on the exporter.
 */
package com.talrabex.las.util.xml;

import com.talrabex.las.LASException;
import com.talrabex.las.export.ExportHandler;
import com.talrabex.las.export.Exporter;
import com.talrabex.las.export.Exporter.CollectionProperty;
import com.talrabex.las.export.Exporter.FieldProperty;
import com.talrabex.las.export.Exporter.MediaProperty;
import com.talrabex.las.util.ExceptionUtil;
import com.selmevia.insight.core.domain.MediaField;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class to parse LAS XML metadata format.
 * 
 */
public class LASXMLParser extends DefaultHandler implements XMLParser, ExportHandler {
  protected File file = null;
  protected SAXParser saxParser = null;
  /**
   * Static, so every instance shares one writer; each createParser call replaces it with a UTF-8
   * writer over standard output.
   */
  private static Writer out = null;

  protected final Log logger = LogFactory.getLog(getClass());
  /**
   * Holds the current media's mediaID text and serves only to label validation errors raised when
   * indexProperty opens.
   */
  protected String itemIdStr = null;

  /**
   * institutionIdStr, collectionIdStr, uniqueCollectionId and lunaObjectIdStr are captured during
   * parsing and joined in endDocument; any that is still null there is concatenated as the text
   * null.
   */
  protected String institutionIdStr = null;
  protected String collectionIdStr = null;
  protected String vcIdStr = null;
  /**
   * parse(File) sets this to the bare file name; parse(InputStream) leaves it unchanged.
   */
  protected String entityIdStr = null;
  protected String lunaObjectIdStr = null;

  protected String startElementName = null;
  protected String endElementName = null;
  /**
   * Holds the text collected since the most recent start tag; every startElement replaces it with
   * an empty buffer, so it is never null once parsing has begun.
   */
  protected StringBuffer currentValue = null;

  protected Exporter exporter = null;

  /**
   * Holds the last section tag opened: media, indexProperty, collectionInfo, thumb_fields,
   * sort_fields or entityList. Closing a section does not reset it, so it stays in force until
   * another section opens; before any section opens it is null and end tags are ignored.
   */
  protected String parsingStage = null;
  /**
   * Holds the last id read in collectionInfo, which pairs with the next name element; it stays -1
   * until an id parses, so a name that comes first is registered under -1.
   */
  protected int fieldId = -1;
  protected int fieldType = -1;
  /**
   * The collectionInfo, thumb_fields, sort_fields and entityList handlers all write this field, so
   * its value can carry over from one section into the next.
   */
  protected String fieldName = null;
  protected String fieldDisplayName = null;
  protected int fieldDisplayOrder = -1;

  protected String uniqueCollectionId = null;

  protected String entityTypeNameForPrimaryEntityId = null;
  
  protected String entityTypeNameForPrimaryEntityIdCandidate = null;
  
  /**
   * Non-null only between an entityTypeName that matches the exporter's primary entity type and
   * the next entityID, which it marks as the object id.
   */
  protected String entityTypeNameUnderEntityList = null;

  // *************************************************************************************************************************************************************************
  // initialization
  // *************************************************************************************************************************************************************************

  public void init() {

    initExporter();

  }

  /**
   * setExporter must be called first; with no exporter set, this call throws NullPointerException.
   */
  public void initExporter() {

    exporter.init();

  }

  public void flush()
      throws LASException {
    // export reports failure by returning false, and that becomes a LASException, so the debug
    // line below runs only after a successful export.
    boolean success = exporter.export();
    if (!success) {
      ExceptionUtil.throwLASException("error.export-to-luna-server");
    }
    logger.debug("flush(): save success: " + success);
  }

  // *************************************************************************************************************************************************************************
  // parsing code
  // *************************************************************************************************************************************************************************

  public void createParser() {

    // Runs once per parse, before the parser is built, so the exporter is prepared afresh for each
    // document.
    exporter.initAtParse();

    SAXParserFactory factory = SAXParserFactory.newInstance();
    // do not resolve external entities or DTDs
    try {
      // These features turn off expansion of external general and parameter entities and the
      // loading of external DTDs. If the factory rejects one, the rest of this try is skipped and
      // parsing continues with the factory defaults.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }
    catch (Exception e) {
      logger.debug("createParser(): could not disable external entities: " + e.getMessage());
    }
    try {
      // An unsupported encoding name would throw UnsupportedEncodingException, a kind of
      // IOException, which the last catch below receives.
      out = new OutputStreamWriter(System.out, "UTF8");
      saxParser = factory.newSAXParser();
    }
    catch (org.xml.sax.SAXException sxe) {
      // Prints the wrapped cause when there is one, because it carries the underlying error.
      Exception x = sxe;
      if (sxe.getException() != null) {
        x = sxe.getException();
      }
      x.printStackTrace();
    }
    catch (javax.xml.parsers.ParserConfigurationException pce) {
      // Creation failures are only printed, and saxParser keeps its previous value, which is null
      // on a first call. The parse that follows then fails inside its own try and lands in the
      // generic catch.
      pce.printStackTrace();
    }
    catch (java.io.IOException ioe) {
      ioe.printStackTrace();
    }
  }

  public void parse(String filePath) {

    parse(new File(filePath));

  }

  public void parse(InputStream input) {

    // A new parser is built for each input, but this instance stays the handler, so the stage and
    // id fields carry over from any earlier document parsed by the same object.
    createParser();
    try {
      saxParser.parse(input, this);
    }
    catch (org.xml.sax.SAXParseException spe) {

      // Every catch calls removeLastLunaMedia first. parse itself always returns normally, so
      // callers learn of a failure only through the log and the exporter's state.
      exporter.removeLastLunaMedia();

      logger.error("parse(..): line " + spe.getLineNumber() + ", uri " + spe.getSystemId());
      logger.error(spe.getMessage());
      Exception x = spe;
      if (spe.getException() != null) {
        x = spe.getException();
      }
      x.printStackTrace();
    }
    catch (org.xml.sax.SAXException se) {

      // SAXParseException is a subclass of SAXException, so it has to be caught above. This branch
      // receives the errors thrown from startElement, such as a failed media validation.
      exporter.removeLastLunaMedia();

      logger.debug("parse(File): Luna Media has bee removed due to: " + se.getMessage());
    }
    catch (java.io.IOException ioe) {

      exporter.removeLastLunaMedia();

      ioe.printStackTrace();
    }
    catch (Exception e) {

      exporter.removeLastLunaMedia();

      e.printStackTrace();
    }
  }

  public void parse(File file) {

    // Stores the file's name, without its directory, before parsing starts.
    entityIdStr = file.getName();
    createParser();
    try {
      saxParser.parse(file, this);
    }
    catch (org.xml.sax.SAXParseException spe) {

      exporter.removeLastLunaMedia();

      logger.error("parse(..): line " + spe.getLineNumber() + ", uri " + spe.getSystemId());
      logger.error(spe.getMessage());
      Exception x = spe;
      if (spe.getException() != null) {
        x = spe.getException();
      }
      x.printStackTrace();
    }
    catch (org.xml.sax.SAXException se) {

      exporter.removeLastLunaMedia();

      logger.debug("parse(File): Luna Media has bee removed due to: " + se.getMessage());
    }
    catch (java.io.IOException ioe) {

      exporter.removeLastLunaMedia();

      ioe.printStackTrace();
    }
    catch (Exception e) {

      exporter.removeLastLunaMedia();

      e.printStackTrace();
    }
  }

  // Start of sax code for parsing
  @Override
  public void setDocumentLocator(org.xml.sax.Locator l) {
  }

  @Override
  public void startDocument()
      throws org.xml.sax.SAXException {
  }

  @Override
  public void endDocument()
      throws org.xml.sax.SAXException {

    // The media id part includes the object id and ends with a delimiter, while the collection id
    // stops after uniqueCollectionId. With delimiter "|", institution 7, collection 3, unique id
    // U1 and object 42, this gives "7|3|U1|42|" and "7|3|U1".
    String delimiter = exporter.getLunaDelimiter();
    String lunaMediaIdPart = institutionIdStr + delimiter + collectionIdStr + delimiter + uniqueCollectionId + delimiter + lunaObjectIdStr + delimiter;
    // Runs once after the whole document, so these ids come from whichever institutionID,
    // collectionID, uniqueCollectionId and matching entityID elements were seen last.
    exporter.addMediaProperty(MediaProperty.id, lunaMediaIdPart);

    String id = institutionIdStr + delimiter + collectionIdStr + delimiter + uniqueCollectionId;
    exporter.addCollectionProperty(CollectionProperty.id, id);

  }

  @Override
  public void startElement(String namespaceURI, String lName,
                           String qName, Attributes attrs)
      throws org.xml.sax.SAXException {

    startElementName = lName;
    if ("".equals(startElementName)) startElementName = qName; // fall back to the qualified name when no local name is given
    // Because of this reset, a parent's end tag sees the text collected since its last child
    // opened, not the parent's whole content.
    currentValue = new StringBuffer();
    if ("media".equals(startElementName)) {
      parsingStage = "media";
      itemIdStr = null; // set by this media's mediaID; a media without one reports none, not the last media's
      // A new media is created at each media start tag, before any of its child elements are read.
      exporter.createNewLunaMedia();
    }
    else if ("indexProperty".equals(startElementName)) {
      try {
        // Validation runs when indexProperty opens, after the media elements before it. A failure
        // becomes a SAXException tagged with the item id, which stops parsing and is handled in
        // parse.
        exporter.validateMedia();
      }
      catch (Exception e) {
        throw (new org.xml.sax.SAXException(e.getMessage() + " Item ID: " + itemIdStr));
      }
      parsingStage = "indexProperty";
    }
    else if ("collectionInfo".equals(startElementName)) {
      parsingStage = "collectionInfo";
    }
    else if ("thumb_fields".equals(startElementName)) {
      parsingStage = "thumb_fields";
    }
    else if ("sort_fields".equals(startElementName)) {
      parsingStage = "sort_fields";
    }
    else if ("entityList".equals(startElementName)) {
      parsingStage = "entityList";
    }
  }

  @Override
  public void endElement(String namespaceURI, String sName, String qName)
      throws org.xml.sax.SAXException {

    endElementName = sName;
    if ("".equals(endElementName)) endElementName = qName; // fall back to the qualified name when no local name is given

    // Dispatch goes by the current stage, not by the closing tag's parent. Any end tag inside a
    // section, including the section's own closing tag, reaches that section's handler, which
    // ignores names it does not know.
    if ("media".equals(parsingStage)) {
      exportMediaInfo();
    }
    else if ("indexProperty".equals(parsingStage)) {
      exportIndexProperties();
    }
    else if ("collectionInfo".equals(parsingStage)) {
      // Both handlers see every collectionInfo end tag; their element names do not overlap, so at
      // most one of them acts on each tag.
      exportCollectionProperties();
      exportFieldDefCache();
    }
    else if ("thumb_fields".equals(parsingStage)) {
      addThumbnailField();
    }
    else if ("sort_fields".equals(parsingStage)) {
      addSortField();
    }
    else if ("entityList".equals(parsingStage)) {
      exportFieldValues();
    }

  }

  @Override
  public void characters(char[] buf, int offset, int len)
      throws org.xml.sax.SAXException {

    String s = new String(buf, offset, len);

    // whitespace-only chunks are skipped
    if (!s.trim().equals("")) {
      // SAX may split one text node over several calls, so chunks are appended. Chunks with text
      // keep their surrounding spaces, but a chunk of spaces alone is dropped: "New York"
      // delivered as "New", " ", "York" is stored as "NewYork".
      currentValue.append(s);
    }

  }

  @Override
  public void ignorableWhitespace(char[] buf, int offset, int len)
      throws org.xml.sax.SAXException {
  }

  @Override
  public void processingInstruction(String target, String data)
      throws org.xml.sax.SAXException {
  }

  // End of sax code for parsing

  public void setExporter(Exporter exporter) {
    this.exporter = exporter;
  }

  public Exporter getExporter() {
    return exporter;
  }

  protected void exportMediaInfo() {

    if ("mediaID".equals(endElementName)) {
      // The raw mediaID is kept for error messages, and the same text is passed on as the media's
      // temp_id.
      itemIdStr = currentValue.toString();
      exporter.addMediaProperty(MediaProperty.temp_id, currentValue.toString());
    }
    else if ("url".equals(endElementName)) {
      exporter.addMediaProperty(MediaProperty.url, currentValue.toString());
    }
    else if ("mediaType".equals(endElementName)) {
      exporter.addMediaProperty(MediaProperty.mediaType, currentValue.toString());
    }
  }

  /**
   * indexProperty section
   */
  protected void exportIndexProperties() {
    // Names not listed here are ignored. title is stored on the media, the four W4 tags and
    // summary go to addFieldProperty with the element text, and the rest become collection
    // properties.
    if ("userGroup".equals(endElementName)) {
      exporter.addCollectionProperty(CollectionProperty.groupName, currentValue.toString());
    }

    else if ("theme".equals(endElementName)) {
      exporter.addCollectionProperty(CollectionProperty.theme, currentValue.toString());
    }

    else if ("headerGraphicUrl".equals(endElementName)) {
      exporter.addCollectionProperty(CollectionProperty.headerGraphicUrl, currentValue.toString());
    }

    else if ("accessLevel".equals(endElementName)) {
      exporter.addCollectionProperty(CollectionProperty.accessLevel, currentValue.toString());
    }

    else if ("what".equals(endElementName)) {
      exporter.addFieldProperty(currentValue.toString(), MediaField.W4Type.WHAT);
    }
    else if ("who".equals(endElementName)) {
      exporter.addFieldProperty(currentValue.toString(), MediaField.W4Type.WHO);
    }
    else if ("where".equals(endElementName)) {
      exporter.addFieldProperty(currentValue.toString(), MediaField.W4Type.WHERE);
    }
    else if ("when".equals(endElementName)) {
      exporter.addFieldProperty(currentValue.toString(), MediaField.W4Type.WHEN);
    }
    else if ("title".equals(endElementName)) {
      exporter.addMediaProperty(MediaProperty.displayTitle, currentValue.toString());
    }
    else if ("summary".equals(endElementName)) {
      exporter.addFieldProperty(currentValue.toString(), FieldProperty.summaryDescriptionField);
    }
  }

  /**
   * collectionInfo section
   */
  protected void exportCollectionProperties() {
    if ("serverAddress".equals(endElementName)) {
      exporter.addCollectionProperty(CollectionProperty.serverAddress, currentValue.toString());
    }
    else if ("serverPort".equals(endElementName)) {
      exporter.addCollectionProperty(CollectionProperty.serverPort, currentValue.toString());
    }
    else if ("serverId".equals(endElementName)) {
      exporter.addCollectionProperty(CollectionProperty.serverId, currentValue.toString());
    }
    else if ("uniqueCollectionId".equals(endElementName)) {
      // Also kept locally because endDocument uses it in both ids it builds.
      uniqueCollectionId = currentValue.toString();
      exporter.addCollectionProperty(CollectionProperty.uniqueCollectionId, uniqueCollectionId);
    }

    else if ("collectionName".equals(endElementName)) {
      exporter.addCollectionProperty(CollectionProperty.collectionName, currentValue.toString());
    }
    else if ("standardCollectionName".equals(endElementName)) {
      exporter.addCollectionProperty(CollectionProperty.standardCollectionName, currentValue.toString());
    }
    else if ("userID".equals(endElementName)) {
      exporter.addCollectionProperty(CollectionProperty.userId, currentValue.toString());
    }
    else if ("userName".equals(endElementName)) {
      exporter.addCollectionProperty(CollectionProperty.userName, currentValue.toString());
    }
    else if ("userGroupCodeKey".equals(endElementName)) {
      exporter.addCollectionProperty(CollectionProperty.userGroupCodeKey, currentValue.toString());
    }
    else if ("profileID".equals(endElementName)) {
      exporter.addCollectionProperty(CollectionProperty.profileId, currentValue.toString());
    }
    else if ("sessionCodeKey".equals(endElementName)) {
      exporter.addCollectionProperty(CollectionProperty.sessionCodeKey, currentValue.toString());
    }
    else if ("sessionGroupName".equals(endElementName)) {
      exporter.addCollectionProperty(CollectionProperty.sessionGroupName, currentValue.toString());
    }
    else if ("introductionText".equals(endElementName)) {
      exporter.addCollectionProperty(CollectionProperty.introductionText, currentValue.toString());
    }
  }

  /**
   * fieldDefCache section
   */
  protected void exportFieldDefCache() {
    if ("id".equals(endElementName)) {
      try {
        // A non-numeric id is only printed, and fieldId keeps its previous value, so the next name
        // is registered under the earlier id. For <id>5</id><name>Creator</name>, the call is
        // addFieldDef(5, "Creator").
        this.fieldId = Integer.parseInt(currentValue.toString());
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    else if ("name".equals(endElementName)) {
      fieldName = currentValue.toString();
      exporter.addFieldDef(fieldId, fieldName);
    }
  }

  /**
   * thumb_fields section
   */
  protected void addThumbnailField() {
    if ("name".equals(endElementName)) {
      fieldName = currentValue.toString();
      exporter.addThumbnailFieldName(fieldName);
    }

  }

  /**
   * sort_fields section
   */
  protected void addSortField() {
    if ("name".equals(endElementName)) {
      fieldName = currentValue.toString();
      exporter.addSortFieldName(fieldName);
    }

  }

  protected void exportFieldValues() {
    // Several collection properties are accepted here as well as under indexProperty or
    // collectionInfo, so a repeated element is passed to the exporter again.
    if ("serverAddress".equals(endElementName)) {
      exporter.addCollectionProperty(CollectionProperty.serverAddress, currentValue.toString());
    }
    else if ("serverPort".equals(endElementName)) {
      exporter.addCollectionProperty(CollectionProperty.serverPort, currentValue.toString());
    }
    else if ("userID".equals(endElementName)) {
      exporter.addCollectionProperty(CollectionProperty.userId, currentValue.toString());
    }
    else if ("userName".equals(endElementName)) {
      exporter.addCollectionProperty(CollectionProperty.userName, currentValue.toString());
    }
    else if ("serverId".equals(endElementName)) {
      exporter.addCollectionProperty(CollectionProperty.serverId, currentValue.toString());
    }
    else if ("userGroup".equals(endElementName)) {
      exporter.addCollectionProperty(CollectionProperty.groupName, currentValue.toString());
    }

    else if ("theme".equals(endElementName)) {
      exporter.addCollectionProperty(CollectionProperty.theme, currentValue.toString());
    }
    else if ("userGroupCodeKey".equals(endElementName)) {
      exporter.addCollectionProperty(CollectionProperty.userGroupCodeKey, currentValue.toString());
    }
    else if ("sessionGroupName".equals(endElementName)) {
      exporter.addCollectionProperty(CollectionProperty.sessionGroupName, currentValue.toString());
    }
    else if ("introductionText".equals(endElementName)) {
      exporter.addCollectionProperty(CollectionProperty.introductionText, currentValue.toString());
    }

    else if ("institutionID".equals(endElementName)) {
      // institutionID, collectionID and vcID are also kept locally; the first two feed the ids
      // built in endDocument.
      institutionIdStr = currentValue.toString();
      exporter.addCollectionProperty(CollectionProperty.institutionId, currentValue.toString());
    }
    else if ("collectionID".equals(endElementName)) {
      collectionIdStr = currentValue.toString();
      exporter.addCollectionProperty(CollectionProperty.collectionId, currentValue.toString());
    }
    else if ("collectionName".equals(endElementName)) {
      exporter.addCollectionProperty(CollectionProperty.collectionName, currentValue.toString());
    }
    else if ("vcID".equals(endElementName)) {
      vcIdStr = currentValue.toString();
      exporter.addCollectionProperty(CollectionProperty.vcId, currentValue.toString());
    }

    else if ("entityTypeName".equals(endElementName)) {
      if (currentValue != null) {
        String strValue = currentValue.toString();
        // Only a type name equal to the exporter's primary entity type arms the next entityID; any
        // other type name leaves the flag unchanged.
        if (strValue.equals(exporter.getEntityTypeNameForPrimaryEntityId())) {
          entityTypeNameUnderEntityList = currentValue.toString();
        }
      }
    }

    else if (entityTypeNameUnderEntityList != null && "entityID".equals(endElementName)) {
      // the entityID following the primary entity type name becomes the object id
      lunaObjectIdStr = currentValue.toString();
      exporter.addMediaProperty(MediaProperty.objectId, currentValue.toString());
      // Clearing the flag means only the first entityID after a matching type name is taken as the
      // object id.
      entityTypeNameUnderEntityList = null;
    }

    else if ("fieldName".equals(endElementName)) {
      // fieldName stays set until the next fieldName, so each value after it is emitted under that
      // name: <fieldName>Title</fieldName><value>A</value><value>B</value> emits (Title, A) and
      // then (Title, B).
      fieldName = currentValue.toString();
    }
    else if ("value".equals(endElementName)) {
      exporter.emitFieldValue(fieldName, currentValue.toString());
    }

  }

}
