/*
 * Holds one search hit: a document number plus a map of attribute values that putAttribute fills,
 * where a field added more than once becomes a list of strings. The display name is read from
 * whichever attributes are named in displayAttributeNames, and the description from the attribute
 * named by descriptionField. Equality, hashing and toString all go through getIdentity, the value
 * of the identity attribute, so two results match when that value is equal, whatever their
 * document numbers.
 */
package com.selmevia.insight.core.domain.search.lucene;

import com.selmevia.insight.core.domain.search.Result;
import com.selmevia.insight.core.lucene.LuceneDocumentFactory;
import com.selmevia.insight.core.utils.ParsingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.util.CollectionUtils;

public class LuceneResult implements Result {
        /**
         * Document number given at construction; the no-argument constructor uses 0, and equals
         * and hashCode ignore it.
         */
        protected int docId;
        /**
         * Each value is either a single String or a List of Strings, as built up by putAttribute.
         */
        protected Map<String, Object> attributes;
        /**
         * Starts as an empty list, so getDisplayName returns "" until names are set.
         */
        protected List<String> displayAttributeNames;
        protected String descriptionField;
        
        public LuceneResult(int docId) {
                setDocId(docId);
                attributes = new HashMap<String, Object>();
                displayAttributeNames = new ArrayList<String>();
        }
        
        public LuceneResult() {
                this(0);
        }
        
        @Override
        public Object getIdentity() {
                // Reads the attribute named by the factory's id attribute, which can differ from
                // the literal "id" key used by getId.
                return attributes.get(LuceneDocumentFactory.LuceneAttribute.id.getAttributeName());
        }
        
        public Object getId() {
                return attributes == null ? null : attributes.get("id");
        }
        
        @Override
        public String getDisplayName() {
                // The lookup by display names is delegated to ParsingUtils.getIgnoreCase; a String
                // result is returned as is, a List is joined with ", " (for example ["Smith",
                // "Jones"] gives "Smith, Jones"), and no match or any other type gives "".
                Object obj = ParsingUtils.getIgnoreCase(attributes, displayAttributeNames);
                String toReturn = "";
                if (obj instanceof String) {
                        return (String) obj;
                }
                else if (obj instanceof List) {
                        List<String> list = (List<String>) obj;
                        for (String s : list) {
                                if (toReturn.length() > 0) {
                                        toReturn += ", ";
                                }
                                toReturn += s;
                        }
                }
                return toReturn;
        }
        
        @Override
        public String getDescription() {
                // An unset descriptionField or a missing attribute gives ""; a multi-valued
                // attribute is joined with ", ".
                if (attributes.containsKey(descriptionField)) {
                        Object value = attributes.get(descriptionField);
                        if (value instanceof List) {
                                return String.join(", ", (List<String>) value);
                        }
                        return (String) value;
                }
                else {
                        return "";
                }
        }
        
        public String getDescriptionField() {
                return descriptionField;
        }
        
        public void setDescriptionField(String descriptionField) {
                this.descriptionField = descriptionField;
        }
        
        public int getDocId() {
                return docId;
        }
        
        public void setDocId(int docId) {
                this.docId = docId;
        }
        
        public void putAttribute(String field, String value) {
                // The first value for a field is stored as a plain String; a second one turns it
                // into a list, for example putting "x" then "y" stores ["x", "y"], and a third "z"
                // is appended to that list.
                if (!attributes.containsKey(field)) {
                        attributes.put(field, value);
                } else {
                  Object existingVal = attributes.get(field);
                  if (existingVal instanceof List)
                  {
                    ((List)existingVal).add(value);
                    attributes.put(field, existingVal);
                  }
                  else if (existingVal instanceof String){
                      List<String> l = new ArrayList<String>();
                      l.add((String)existingVal);
                      l.add(value);
                      attributes.put(field, l);
                  }
                }
        }

        public void removeAttribute(String field) {
          if (attributes != null)
          {
            attributes.remove(field);
          }
        }
        
        public Map getAttributes() {
                return attributes;
        }
        
        /**
         * @return the attribute names used for the display name
         */
        public List<String> getDisplayAttributeNames() {
                return displayAttributeNames;
        }
        
        /**
         * @param displayAttributeNames the attribute names to set; ignored if null
         */
        public void setDisplayAttributeNames(List<String> displayAttributeNames) {
                // A null argument keeps the current list rather than replacing it, so
                // getDisplayName never sees a null list through this setter.
                if (displayAttributeNames != null) {
                        this.displayAttributeNames = displayAttributeNames;
                }
        }
        
        public void setDisplayAttributeNames(String[] displayAttributeNames) {
                if (displayAttributeNames != null) {
                        // Spring's arrayToList turns the array into a list, which the List
                        // overload then stores.
                        setDisplayAttributeNames((List<String>) CollectionUtils.arrayToList(displayAttributeNames));
                }
        }
        
        @Override
        public boolean equals(Object o) {
                if (o instanceof LuceneResult) {
                        // Two results with null identities also count as equal.
                        if (Objects.equals(getIdentity(), ((LuceneResult) o).getIdentity())) {
                                return true;
                        }
                }
                return false;
        }
        
        @Override
        public int hashCode() {
                // Built from the same identity value as equals, so equal results hash alike.
                return Objects.hashCode(getIdentity());
        }
        
        @Override
        public String toString() {
                return "LuceneResult[" + getIdentity() + "]";
        }
        
}
