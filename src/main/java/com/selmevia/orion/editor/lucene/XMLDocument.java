/*
 * Builds a Lucene Document for indexing from a dom4j XML record. The static Document method adds
 * the record type and identifier as stored, unanalysed fields. It then turns each "field" element
 * anywhere in the XML into Lucene fields named by that element's name attribute. The public
 * constants give the index's key names and the type suffixes used in field names.
 */
package com.selmevia.orion.editor.lucene;

import com.selmevia.orion.editor.domain.Template;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.dom4j.Element;

public class XMLDocument {

	public static final String ID = "id";
	public static final String IID = "collection"; // TODO replace with internal collection id?
	public static final String RECORDTYPE = "type";
	public static final String ENTITY = "entity";
	public static final String STRING_SUFFIX = "_s";
	public static final String INT_SUFFIX = "_i";
	public static final String LOC_SUFFIX = "_p";
	public static final String FLOAT_SUFFIX = "_f";
	public static final String LONG_SUFFIX = "_l";
	public static final String DATE_SUFFIX = "_dt";
	public static final String RELATED_ENTITY = "relatedEntity";
	protected static int LABEL_LENGTH=100;
	private static final Logger logger = Logger.getLogger(XMLDocument.class);
	private IndexWriter writer;


	/**
	 * Make a Document object with type and id fields plus every value of each field element.
	 */
	public static Document Document(Template.entityType type, String identifier, org.dom4j.Document xmlDoc) {
		Document doc = new Document();
		doc.add(new Field(RECORDTYPE, type.toString(), Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field(ID, identifier, Field.Store.YES, Field.Index.NOT_ANALYZED));

		// The XPath matches every element named "field" at any depth, including ones nested inside
		// other field elements.
		for (Object o : xmlDoc.selectNodes("//descendant-or-self::field")) {
			Element field = (Element) o;
			String name = field.attributeValue("name");
			Template.fieldType fTypes = Template.fieldType.STRING;


			// Each "value" child becomes its own stored, unanalysed field under the same name, so
			// repeated values give a multi-valued field. A field element with no values adds
			// nothing.
			for (Object j : field.elements("value")) {
				Element k = (Element) j;
				doc.add(new Field(name, k.getText(), Field.Store.YES, Field.Index.NOT_ANALYZED));
			}


		}
		return doc;
	}


}
