/*
 * Flattens a marc4j record into one map keyed by tag. The leader is stored under "leader" and each
 * control field's data under its tag. Each data field becomes a map from subfield code to value,
 * with repeated codes joined by "; ", and a repeated tag becomes a list of such maps. The
 * constructor fills the map once; getMarcValues reads it by "tag" or "tag$code" paths, and
 * getFieldValueMap hands out the same map instance.
 */
package com.selmevia.orion.editor.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.marc4j.marc.ControlField;
import org.marc4j.marc.DataField;
import org.marc4j.marc.Subfield;

public class SimpleMarcRecord {

    public static final String RECORD = "record";
    public static final String LEADER = "leader";
    public static final String CONTROL_FIELD = "controlfield";
    public static final String DATA_FIELD = "datafield";
    public static final String SUBFIELD = "subfield";
    public static final String TAG = "tag";
    public static final String CODE = "code";
    public static final String DELIMITER = "; ";

    /**
     * Values are a String for the leader and control fields, a HashMap for a data field seen once,
     * or a List of HashMaps for a tag seen more than once.
     */
    private HashMap<String, Object> fieldValueMap;

    public SimpleMarcRecord(org.marc4j.marc.Record marcRecord) {
        fieldValueMap = new HashMap<String, Object>();

        String leaderValue = marcRecord.getLeader().marshal();

        fieldValueMap.put(LEADER, leaderValue);

        List<ControlField> controlFields = marcRecord.getControlFields();
        List<DataField> dataFields = marcRecord.getDataFields();

        //control field work
        for (ControlField cf : controlFields) {
            String tag = cf.getTag().toString();

            // Control fields with a blank tag are dropped rather than stored under an empty key.
            if (StringUtils.isNotBlank(tag)) {
                fieldValueMap.put(tag, cf.getData());
            }
        }

        //data field 
        for (DataField df : dataFields) {
            String dataFieldTag = df.getTag();

            if (StringUtils.isNotBlank(dataFieldTag)) {

                List<Subfield> subFields = df.getSubfields();

                HashMap<String, Object> subFieldMap = new HashMap<String, Object>();

                for (Subfield sf : subFields) {
                    // The subfield code char becomes a one-character key, so a space code is blank
                    // and skipped below.
                    String subFieldTag = String.valueOf(sf.getCode());

                    if (StringUtils.isNotBlank(subFieldTag)) {

                        // Two "a" subfields with data "x" and "y" in one field end up as the
                        // single value "x; y".
                        if (subFieldMap.containsKey(subFieldTag)) {
                            //do we have this already? we will have to append it.
                            subFieldMap.put(subFieldTag, (String) subFieldMap.get(subFieldTag) + (DELIMITER + sf.getData()));
                        } else {
                            subFieldMap.put(subFieldTag, sf.getData());
                        }
                    }
                }

                // For three 650 fields, the first stores map m1, the second replaces it with the
                // list [m1, m2], and the third appends m3.
                Object thisFieldList = fieldValueMap.get(dataFieldTag);

                if (thisFieldList == null) {
                    //this is a new data field
                    fieldValueMap.put(dataFieldTag, subFieldMap);
                } else if (thisFieldList instanceof HashMap) {
                    //transitioning from 1 field to a list, keeping the existing map object as the first entry
                    List<HashMap<String, Object>> dataFieldList = new ArrayList<HashMap<String, Object>>();
                    dataFieldList.add((HashMap<String, Object>) thisFieldList);
                    dataFieldList.add(subFieldMap);

                    fieldValueMap.put(dataFieldTag, dataFieldList);
                } else if (thisFieldList instanceof List) {
                    ((List<HashMap<String, Object>>) thisFieldList).add(subFieldMap);
                    fieldValueMap.put(dataFieldTag, thisFieldList);
                }

            }

        }
    }

    /**
     * Splitting on "$" makes "245$a" look up "245" and return its "a" subfield value, or a list of
     * values when the tag repeats. A tag with two or more "$" returns null.
     */
    public Object getMarcValues(String tag) {
        String[] marcCode = tag.split("\\$");
        if (marcCode.length == 1) {
            // Without "$" the raw entry is returned as stored, whether a String, map or list.
            return fieldValueMap.get(marcCode[0]);
        }
        if (marcCode.length == 2) {
            Object field = fieldValueMap.get(marcCode[0]);
            if (field instanceof HashMap) {
                return ((HashMap<String, Object>) field).get(marcCode[1]);
            } else if (field instanceof List) {
                // Occurrences lacking the code are skipped, so the list may be shorter than the
                // number of fields, or empty.
                List<Object> values = new ArrayList<Object>();
                for (HashMap<String, Object> subFieldMap : (List<HashMap<String, Object>>) field) {
                    Object value = subFieldMap.get(marcCode[1]);
                    if (value != null) {
                        values.add(value);
                    }
                }
                return values;
            }
            // A control field's String value, or an unknown tag, has no subfields, so a coded
            // lookup on it yields null.
            return null;
        }

        return null;
    }

    public HashMap<String, Object> getFieldValueMap() {
        return fieldValueMap;
    }
}
