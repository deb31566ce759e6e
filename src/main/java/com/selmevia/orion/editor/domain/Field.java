/*
 * Describes one form field of a template and converts it between three forms: the XML field
 * element it is read from, an XML element rebuilt by getElement, and a JSON object for the record
 * editor form. The XML constructor copies flags and texts and fills two string maps, validation
 * and mappings. The required flag is stored inside validation, so the validation branch of
 * toJSONFormObject runs for every field read from XML. toJSONFormObject picks a widget type from
 * the multi-valued flag, the text box type, a category named in validation and, for autocomplete
 * or authority fields, the current subject's permissions, then adds autocomplete data source
 * settings.
 */
package com.selmevia.orion.editor.domain;

import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.web.MessageManager;
import com.selmevia.orion.editor.web.WebMessageManager;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Field
{
    private static final Logger log = Logger.getLogger(Field.class);

    /**
     * Replaced by a fresh element on each getElement call.
     */
    Element e = DocumentHelper.createElement("field");

    String name;

    private String display;
    private Template.fieldType fieldType;
    private Template.textBoxType textBoxType;

    /**
     * Child element names of the XML validation element mapped to their trimmed text, plus the
     * is_required entry written by required().
     */
    private HashMap<String, String> validation = new HashMap<String, String>();
    /**
     * Child element names of the XML mappings element mapped to trimmed text; toJSONFormObject
     * reads regexp, min_length, max_length, greater_than and less_than from it.
     */
    private HashMap<String, String> mappings = new HashMap<String, String>();
    private String comment;
    private boolean isTitle;      // the most basic info about the item: title, themuin, annotation
    private boolean isLUNAViewerEnabled; // is this field displayed within LUNAViewer
    private boolean isLUNAViewerSearchable;
    private boolean isLUNAViewerSortable;
    private boolean autocomplete; // should this have a server backed autocomplete input
    private boolean multiValued;
    private String defaultValue;

    private String entityName;

    /**
     * The fType attribute is required: it is trimmed and upper-cased, so " integer " matches
     * INTEGER, and a missing attribute or an unknown name throws. Flags read with Boolean.valueOf
     * are true only for the text true in any case; a missing element gives false.
     */
    public Field(String entityName, Element e)
    {
        setEntityName(entityName);
        setName(e.attributeValue("name"));
        setFieldType(Template.fieldType.valueOf(e.attributeValue("fType").trim().toUpperCase()));
        setTextBoxType(e.elementText("text_box_type"));
        setDisplay(e.elementText("display_name"));
        setComment(e.elementText("description"));
        setIsTitle(Boolean.valueOf(e.elementText("is_title")));
        setIsLUNAViewerEnabled(Boolean.valueOf(e.elementText("display")));
        setIsLUNASearchable(Boolean.valueOf(e.elementText("searchable")));
        setIsLUNASortable(Boolean.valueOf(e.elementText("sortable")));
        setMultiValued(Boolean.valueOf(e.elementText("is_multivalued")));

        if (e.element("validation") != null)
        {
            for (Element v : e.element("validation").elements())
            {
                validation.put(v.getName(), v.getTextTrim());
            }
        }

        // Runs after the validation loop, so it overwrites any is_required child of validation
        // with the value of the separate is_required element.
        required(Boolean.valueOf(e.elementText("is_required")));

        if (e.element("mappings") != null)
        {
            for (Element m : e.element("mappings").elements())
            {
                mappings.put(m.getName(), m.getTextTrim());
            }
        }
    }

    /**
     * Leaves validation and mappings empty, so toJSONFormObject skips its validation branch unless
     * required() or setValidation adds entries.
     */
    public Field(String entityName, String field, String display, Template.fieldType type)
    {
        this.display = display;
        this.fieldType = type;
        if (validation == null)
        {
            validation = new HashMap<String, String>();
        }
        this.entityName = entityName;
        this.name = field;
    }

    public String getDisplay()
    {
        return display;
    }

    public void setDisplay(String display)
    {
        this.display = display;
    }

    /**
     * Builds a new element from the current state on each call. It writes name, fType,
     * display_name, description, is_title, autocomplete, validation and mappings, and the required
     * flag travels inside validation.
     */
    public Element getElement()
    {
        e = DocumentHelper.createElement("field");
        e.addAttribute("name", this.getName());
        e.addAttribute("fType", getFieldType().toString());
        e.addElement("display_name").setText(this.getDisplay());
        e.addElement("description").setText(this.getComment());
        e.addElement("is_title").setText(Boolean.toString(isTitle));
        e.addElement("autocomplete").setText(Boolean.toString(autocomplete));
        Element val = e.addElement("validation");
        Element map = e.addElement("mappings");


        if (e.element("validation") != null)
        {
            for (String v : this.validation.keySet())
            {
                val.addElement(v).setText(this.validation.get(v));
            }
        }
        if (e.element("mappings") != null)
        {
            for (String m : this.mappings.keySet())
            {
                map.addElement(m).setText(this.mappings.get(m));
            }
        }

        return e;
    }

    /**
     * Converts a field object to JSON Object suitable for rendering form field
     */
    public JSONObject toJSONFormObject(Editor editor, Schema schema, boolean isAuthorityField, boolean isGroupEdit, User user, HttpServletRequest request)
    {
        JSONObject jsf = new JSONObject();

        jsf.accumulate("label", this.getDisplay());
        // The @id field keeps its raw name; every other name goes through Template.cleanName.
        jsf.accumulate("name", name.equals("@id") ? this.getName() : this.getName(true));

        JSONObject multiValuedField = null;

        // Multi-valued fields become a list whose per-item widget is described by elementType.
        // multiValuedField is non-null exactly when isMultiValued() is true, and the later put
        // into it relies on that.
        if (this.isMultiValued())
        {
            jsf.accumulate("type", "list");
            jsf.accumulate("useButtons", "true");
            jsf.accumulate("startOpen", true);
            jsf.accumulate("sortable", true);
            jsf.accumulate("multiValued", true);

            multiValuedField = new JSONObject();

            if (textBoxType == Template.textBoxType.AUTOCOMPLETEVALUELIST)
            {
                multiValuedField.accumulate("type", "autocompleteInvisible");
                jsf.accumulate("showValueList", true);
                // The list-all message takes the maximum-count message as its argument.
                jsf.accumulate("listAllMsg", WebMessageManager.getMessage(
                        MessageManager.MessageKeys.RECORD_EDITOR_FIELD_LIST_ALL_MSG,
                        WebMessageManager.getMessage(MessageManager.MessageKeys.RECORD_EDITOR_FIELD_LIST_ALL_MAX, request),
                        request));
            }
            else
            {
                multiValuedField.accumulate("type", getTextBoxType().toLowerCase());
            }

            jsf.accumulate("elementType", multiValuedField);
        }
        else if (!isAutocomplete())
        {
            // Single-valued autocomplete fields get no type here; the autocomplete block below
            // sets it.
            jsf.accumulate("type", getTextBoxType().toLowerCase());
        }

        jsf.accumulate("showMsg", true);

        String description = null;

        if (!StringUtils.isEmpty(this.getComment()))
        {
            description = this.getComment();
        }

        if (!name.equals("@id"))
        {
            if (this.validation.size() > 0)
            {
                // Group edits never mark a field required. The required message is prefixed to the
                // description and the integer hint appended, so both can surround the field's own
                // comment.
                if (this.isRequired() && !isGroupEdit)
                {
                    jsf.accumulate("required", this.isRequired());
                    description = WebMessageManager.getMessage(MessageManager.MessageKeys.RECORD_EDITOR_FIELD_MESSAGE_REQUIRED, request) + (StringUtils.isEmpty(description) ? "" : description);
                }
                if (this.getFieldType() == fieldType.INTEGER)
                {
                    description = (StringUtils.isEmpty(description) ? "" : description) + WebMessageManager.getMessage(MessageManager.MessageKeys.RECORD_EDITOR_FIELD_MESSAGE_NUMBER, request);
                }

                if (this.validation.containsKey("category"))
                {
                    Category cat;
                    try
                    {
                        cat = editor.getCategory(schema.getLunaCollectionId(), this.validation.get("category"), user, -1);
                        // The type is replaced only after the category loads; if getCategory
                        // throws, the error is logged and the earlier type stays.
                        jsf.remove("type");
                        
                        // A list category becomes a select of its values and a hierarchy becomes a
                        // menu of nested items; both take the string from Category.toJSON.
                        if (cat.getType() != Category.type.HIERARCHY)
                        {
                            jsf.accumulate("type", "select");
                            jsf.accumulate("selectValues", cat.toJSON());
                        }
                        else
                        {
                            jsf.accumulate("type", "menu");
                            jsf.accumulate("menuItems", cat.toJSON());
                        }
                    }
                    catch (Exception ex)
                    {
                        log.error(ex);
                    }
                }

                // The description is emitted only inside this branch, so with an empty validation
                // map neither the comment nor the messages reach the form.
                if (!StringUtils.isEmpty(description))
                {
                    jsf.accumulate("description", description);
                }

                // Mapping keys are renamed for the form: greater_than becomes min and less_than
                // becomes max.
                if (this.mappings.containsKey("regexp"))
                {
                    jsf.accumulate("regexp", this.mappings.get("regexp"));
                }
                if (this.mappings.containsKey("min_length"))
                {
                    jsf.accumulate("minLength", this.mappings.get("min_length"));
                }
                if (this.mappings.containsKey("max_length"))
                {
                    jsf.accumulate("maxLength", this.mappings.get("max_length"));
                }
                if (this.mappings.containsKey("greater_than"))
                {
                    jsf.accumulate("min", this.mappings.get("greater_than"));
                }

                if (this.mappings.containsKey("less_than"))
                {
                    jsf.accumulate("max", this.mappings.get("less_than"));
                }
            }

            // this generates the necessary YUI to do autocomplete
            if (this.isAutocomplete() || isAuthorityField)
            {
                // Empty when there is no entity name, otherwise a slash followed by the name.
                String epart = "";
                if (this.entityName != null)
                {
                    epart = "/" + this.entityName;
                }

                // An existing EXPANDING type is kept; a missing or other type is replaced by an
                // autocomplete variant.
                if (jsf.get("type") == null || !jsf.getString("type").equals(textBoxType.EXPANDING.getTextBoxType()))
                {
                    String type = null;
                    if (isAuthorityField)
                    {
                        if (isMultiValued())
                        {
                            type = "autocompleteGroupList";
                            // Without edit:authority permission on this collection, the list can't
                            // be reordered and has no add button.
                            if (!SecurityUtils.getSubject().isPermitted("edit:authority:" + schema.getLunaCollectionId()))
                            {
                                jsf.put("sortable", false);
                                jsf.put("hideAddButton", true);
                            }
                        }
                        else
                        {
                            if (textBoxType == textBoxType.EXPANDING)
                            {
                                type = "autocompleteGroupText";
                            }
                            else
                            {
                                type = "autocompleteGroup";
                            }
                        }

                        // Authority fields also get a URL for loading the linked record group,
                        // built from the collection id and the entity part.
                        jsf.accumulate("groupDataUrl", "/editor/e/" + schema.getLunaCollectionId() + "/record/get/" + epart + "/");
                    }
                    else
                    {
                        if (isMultiValued())
                        {
                            type = "list";
                        }
                        else
                        {
                            if (textBoxType == textBoxType.AUTOCOMPLETEVALUELIST)
                            {
                                type = "autocompleteInvisible";
                                jsf.accumulate("showValueList", true);

                                jsf.accumulate("listAllMsg", WebMessageManager.getMessage(
                                        MessageManager.MessageKeys.RECORD_EDITOR_FIELD_LIST_ALL_MSG,
                                        WebMessageManager.getMessage(MessageManager.MessageKeys.RECORD_EDITOR_FIELD_LIST_ALL_MAX, request),
                                        request));
                            }
                            else
                            {
                                type = "autocomplete";
                            }
                        }
                    }
                    // put, not accumulate, replaces the type here: in json-lib, accumulate on an
                    // existing key would turn the value into an array.
                    if (isMultiValued())
                    {
                        multiValuedField.put("type", type);
                    }
                    jsf.put("type", type);
                }

                // The data source is a JavaScript expression string set off by %%RQ%% markers. For
                // example, collection C1 and field title on a non-authority field give %%RQ%%new
                // YAHOO.util.ScriptNodeDataSource('/editor/e/autosuggest/C1/title')%%RQ%%.
                StringBuilder dataSource = new StringBuilder("%%RQ%%");
                dataSource.append("new YAHOO.util.ScriptNodeDataSource('");
                dataSource.append("/editor/e");
                dataSource.append("/autosuggest").append("/").append(schema.getLunaCollectionId());
                if (isAuthorityField)
                {
                    dataSource.append(epart).append("/");
                }

                dataSource.append("/").append(this.name).append("')");
                dataSource.append("%%RQ%%");

                // element() sets the key and replaces any earlier value.
                jsf.element("datasource", dataSource.toString());


                jsf.element("returnValue", "function(oResultItem) { var post = oResultItem[0]; return post;}");

                JSONObject jsr = new JSONObject();
                jsr.accumulate("scriptCallbackParam", "callback");

                // Each result row exposes fields t and c from the results list; returnValue and
                // formatResult both use item 0, the first schema field t.
                JSONObject jss = new JSONObject();
                JSONArray flds = new JSONArray();
                flds.add("t");
                flds.add("c");
                jss.accumulate("fields", flds);
                jss.accumulate("resultsList", "results");
                jsr.accumulate("responseSchema", jss);
                jsf.element("datasourceParameters", jsr);

                JSONObject jsa = new JSONObject();

                if (isAuthorityField)
                {
                    // Without create:authority permission the user must pick an existing
                    // suggestion; with it, a message offers to create a new authority.
                    if (!SecurityUtils.getSubject().isPermitted("create:authority:" + schema.getLunaCollectionId()))
                    {
                        jsa.accumulate("forceSelection", true);
                    }
                    else
                    {
                        jsa.accumulate("newOptionMsg", WebMessageManager.getMessage(MessageManager.MessageKeys.RECORD_EDITOR_NEW_AUTHORITY, request));
                    }
                }

                // Suggestions are requested only after two characters, with ?prefix= plus the
                // typed text appended to the data source URL, and at most 50 are shown.
                jsa.accumulate("minQueryLength", 2);
                jsa.accumulate("maxResultsDisplayed", 50);
                jsa.accumulate("generateRequest", "function(sQuery) { return \"?prefix=\"+sQuery}");
                jsa.accumulate("formatResult", "function(oResultItem, sQuery) { return oResultItem[0];}");

                jsf.accumulate("autoComp", jsa);
            }

            // Defaults apply only to fields other than @id.
            if (!StringUtils.isEmpty(this.getDefaultValue()))
            {
                jsf.accumulate("value", this.getDefaultValue());
            }
        }

        return jsf;
    }

    public Template.fieldType getFieldType()
    {
        return fieldType;
    }

    public void setFieldType(Template.fieldType fieldType)
    {
        this.fieldType = fieldType;
    }

    /**
     * Falls back to the field type name when no text box type is set, so an INTEGER field without
     * text_box_type gives INTEGER, which toJSONFormObject lower-cases to integer.
     */
    public String getTextBoxType()
    {
        if (textBoxType == null || textBoxType.getTextBoxType() == null)
        {
            return this.fieldType.toString();
        }

        return textBoxType.getTextBoxType();
    }

    /**
     * Null or empty input leaves the current type unchanged; other text is trimmed and
     * upper-cased, and an unknown name throws IllegalArgumentException.
     */
    public void setTextBoxType(String textboxTypeStr)
    {
        if (StringUtils.isNotEmpty(textboxTypeStr))
        {
            textBoxType = Template.textBoxType.valueOf(textboxTypeStr.trim().toUpperCase());
        }
    }


    public String getName()
    {
        return getName(false);
    }

    public String getName(boolean clean)
    {
        if (clean)
        {
            return Template.cleanName(this.name);
        }
        else
        {
            return this.name;
        }
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Stores the flag as the text true or false under is_required in validation, so getElement
     * writes it into XML and isRequired reads it back.
     */
    public void required(boolean b)
    {
        this.validation.put("is_required", Boolean.toString(b));
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public boolean isIsTitle()
    {
        return isTitle;
    }

    public void setIsTitle(boolean isTitle)
    {
        this.isTitle = isTitle;
    }

    public boolean isIsLUNAViewerEnabled()
    {
        return isLUNAViewerEnabled;
    }

    public void setIsLUNAViewerEnabled(boolean isLUNAViewerEnabled)
    {
        this.isLUNAViewerEnabled = isLUNAViewerEnabled;
    }

    public boolean isIsLUNASearchable()
    {
        return isLUNAViewerSearchable;
    }

    public void setIsLUNASearchable(boolean isLUNASearchable)
    {
        this.isLUNAViewerSearchable = isLUNASearchable;
    }

    public boolean isIsLUNASortable()
    {
        return isLUNAViewerSortable;
    }

    public void setIsLUNASortable(boolean isLUNASortable)
    {
        this.isLUNAViewerSortable = isLUNASortable;
    }

    public HashMap<String, String> getValidation()
    {
        return validation;
    }

    public void setValidation(HashMap<String, String> validation)
    {
        this.validation = validation;
    }

    /**
     * False when the map is null or has no is_required entry.
     */
    public boolean isRequired()
    {
        if (validation != null && validation.containsKey("is_required"))
        {
            return Boolean.parseBoolean(validation.get("is_required"));
        }
        return false;
    }

    /**
     * Both autocomplete variants count; a null text box type gives false.
     */
    public boolean isAutocomplete()
    {
        return (textBoxType == textBoxType.AUTOCOMPLETE || textBoxType == textBoxType.AUTOCOMPLETEVALUELIST);
    }

    public boolean isAutocompleteValueList()
    {
        return (textBoxType == textBoxType.AUTOCOMPLETEVALUELIST);
    }

    public HashMap<String, String> getMappings()
    {
        return mappings;
    }

    public void setMappings(HashMap<String, String> mappings)
    {
        this.mappings = mappings;
    }

    public String getDefaultValue()
    {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    public String getEntityName()
    {
        return this.entityName;
    }

    public void setEntityName(String name)
    {
        this.entityName = name;
    }

    public boolean isMultiValued()
    {
        return multiValued;
    }

    public void setMultiValued(boolean multiValued)
    {
        this.multiValued = multiValued;
    }
}
