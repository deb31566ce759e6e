/*
 * Wraps one dom4j Document, held in a protected field that subclasses and setDocument fill, and
 * renders it three ways. XML comes out compact or indented through one shared writer. JSON is made
 * by re-reading that compact XML with json-lib, and CSV by walking every field element. It also
 * edits two parts of the root in place: a meta element stamped on each action, and a restrictedTo
 * list of user ids. toString(types) picks the renderer from the enum.
 */
package com.selmevia.orion.editor.support;

import com.selmevia.insight.core.domain.User;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSON;
import net.sf.json.xml.XMLSerializer;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Base of the domain objects kept as one dom4j XML document (records, media, schemas, templates,
 * categories, projects). The document is rendered as XML, JSON or CSV text.
 */
public class BaseXMLDoc
{
    /**
     * Output types; toString gives the content type sent with the rendered document.
     */
    public enum types
    {
        /**
         * Each constant carries its MIME type, and toString returns that instead of the constant
         * name.
         */
        xml("text/xml"), json("application/json"), csv("text/csv");

        private final String contentType;

        private types(String contentType)
        {
            this.contentType = contentType;
        }

        @Override
        public String toString()
        {
            return contentType;
        }
    }

    /**
     * Null until set. In that case the XML, JSON and CSV renderers return an empty string, {} and
     * an empty string.
     */
    protected Document xmlDoc = null;

    public Document getDocument()
    {
        return xmlDoc;
    }

    public void setDocument(Document doc)
    {
        this.xmlDoc = doc;
    }

    public Element getRootElement()
    {
        return xmlDoc == null ? null : xmlDoc.getRootElement();
    }

    /**
     * Stamps the meta element with who did what and when: the creator on the first action, the
     * last modifier and date on every one.
     */
    public void setMetaInfo(User user, String action)
    {
        // Does nothing without a document. The creator and created date are only added when
        // missing, so values already in the meta element are kept. A null user or username is
        // written as an empty string, and both dates of one call share one timestamp.
        Element root = getRootElement();
        if (root == null)
        {
            return;
        }
        Element meta = root.element("meta");
        if (meta == null)
        {
            meta = root.addElement("meta");
        }
        String username = (user == null || user.getUsername() == null) ? "" : user.getUsername();
        String now = CollectionTools.formatDate();
        if (meta.element(CollectionTools.CREATOR) == null)
        {
            meta.addElement(CollectionTools.CREATOR).setText(username);
        }
        if (meta.element(CollectionTools.CREATED_DATE) == null)
        {
            meta.addElement(CollectionTools.CREATED_DATE).setText(now);
        }
        setText(meta, CollectionTools.LAST_MOD_BY, username);
        setText(meta, CollectionTools.LAST_MOD_DATE, now);
        setText(meta, "action", action == null ? "" : action);
    }

    /**
     * Reuses the first child of that name or appends one, so the element stays single; null text
     * becomes empty.
     */
    protected static void setText(Element parent, String name, String text)
    {
        Element e = parent.element(name);
        if (e == null)
        {
            e = parent.addElement(name);
        }
        e.setText(text == null ? "" : text);
    }

    public String toXML()
    {
        return printXML(xmlDoc);
    }

    /**
     * The document converted by json-lib's XML serializer (attributes become "@name" keys).
     */
    public String toJSON()
    {
        if (xmlDoc == null)
        {
            return "{}";
        }
        XMLSerializer serializer = new XMLSerializer();
        // XMLSerializer parses the compact XML string, so the JSON follows printXML's output.
        JSON json = serializer.read(printXML(xmlDoc));
        return json.toString();
    }

    /**
     * One line per field: the field name and its values joined by "|".
     */
    public String toCSV()
    {
        StringBuilder sb = new StringBuilder();
        if (xmlDoc != null)
        {
            // The XPath //field matches field elements at any depth, in document order. For a
            // field named title with values A and B"C the line is "title","A|B""C".
            for (Object o : xmlDoc.selectNodes("//field"))
            {
                Element f = (Element) o;
                StringBuilder values = new StringBuilder();
                for (Object v : f.elements("value"))
                {
                    if (values.length() > 0) values.append('|');
                    values.append(((Element) v).getText());
                }
                // With no value children, or only one whose text is empty, the field's own trimmed
                // text is used.
                if (values.length() == 0) values.append(f.getTextTrim());
                sb.append(csvCell(f.attributeValue("name"))).append(',').append(csvCell(values.toString())).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Null gives an empty cell without quotes; otherwise the text is quoted, with inner quotes
     * doubled.
     */
    private static String csvCell(String s)
    {
        if (s == null) return "";
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    /**
     * Any other value, null included, gives XML.
     */
    public String toString(types type)
    {
        if (type == types.json)
        {
            return toJSON();
        }
        else if (type == types.csv)
        {
            return toCSV();
        }
        return toXML();
    }

    public static String printXML(Document doc)
    {
        return write(doc, OutputFormat.createCompactFormat());
    }

    public static String prettyPrintXML(Document doc)
    {
        return write(doc, OutputFormat.createPrettyPrint());
    }

    /**
     * A null document gives an empty string. IOException, declared by XMLWriter, is rethrown
     * unchecked so callers need no throws clause.
     */
    private static String write(Document doc, OutputFormat format)
    {
        if (doc == null)
        {
            return "";
        }
        StringWriter sw = new StringWriter();
        XMLWriter writer = new XMLWriter(sw, format);
        try
        {
            writer.write(doc);
            writer.flush();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        return sw.toString();
    }

    /**
     * Ids of the users the record or media is restricted to; empty when it is open to all.
     */
    public List<String> getRestrictedTo()
    {
        List<String> users = new ArrayList<String>();
        Element r = getRootElement().element("restrictedTo");
        if (r != null)
        {
            for (Element u : r.elements("user"))
            {
                users.add(u.getTextTrim());
            }
        }
        return users;
    }

    /**
     * Replaces the whole list. The existing restrictedTo element is detached, and for a non-empty
     * list a new one is appended at the end of the root with one user child per id. A null or
     * empty list leaves none, which getRestrictedTo reads as open to all.
     */
    public void setRestrictedTo(List<String> userIds)
    {
        Element r = getRootElement().element("restrictedTo");
        if (r != null)
        {
            r.detach();
        }
        if (userIds != null && !userIds.isEmpty())
        {
            r = getRootElement().addElement("restrictedTo");
            for (String u : userIds)
            {
                r.addElement("user").setText(u);
            }
        }
    }
}
