/*
 * Compares XML trees in two ways. findDifference merges a new record version into the current one
 * in place, tagging fields, fieldGroups and repeated media children with a change attribute. It
 * scores matched fields as sameness and recurses into fieldGroups to pair each with its
 * best-scoring counterpart of the same type, removing matched and created children from
 * newversion. findDifferenceInMedia parses two files, walks same-named elements pairwise through
 * findNodeDifference, detaches compared leaves and ignored subtrees, and prints differing leaves
 * and leftover elements to standard output.
 */
package com.selmevia.orion.editor.support;

import com.selmevia.orion.editor.repository.FileRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.util.NodeComparator;

public class XmlDiff {

    private final static Logger logger = Logger.getLogger(XmlDiff.class);
    /**
     * Element and attribute names read from the XML, plus the values written to the change
     * attribute: none, created, changed, deleted and delinked.
     */
    private final static String CHANGE_DELINKED = "delinked";
    private final static String ATTR_CHANGE = "change";
    private final static String CHANGE_NONE = "none";
    private final static String ATTR_SAMENESS = "sameness";
    private final static String CHANGE_CREATED = "created";
    private final static String CHANGE_CHANGED = "changed";
    private final static String FIELD_GROUP = "fieldGroup";
    private final static String CHANGE_DELETED = "deleted";
    private final static String ATTR_ENTITY_RELATIONSHIP = "relationship";
    private final static String ATTR_VOCAB = "vocabulary";
    private final static String ATTR_PRIMARY = "primary";
    private final static String ATTR_TYPE = "type";
    private final static String FIELD = "field";
    private final static String ATTR_ENTITYID = "entityID";
    private final static String ATTR_FIELDID = "fieldID";
    private final static String ATTR_DEPENDENT = "dependent";
    private final static String TYPE_RECORD = "record";
    private final static String ATTR_ENTITY_TYPEID = "entityTypeID";
    private final static String ATTR_LPS = "LPS";
    private final static String ATTR_FILENAME = "fileName";
    private final static String MEDIA = "media";
    private final static String ATTR_SRC = "src";
    private final static String MEDIA_ELEMENT = "mediaElement";
    private final static String INTERNAL_MEDIA_ELEMENT = "internalMediaElement";
    private final static String MEDIA_ID = "imageID";


    /**
     * Returns current itself, annotated, and leaves newversion stripped of every child it matched
     * or moved. Nested fieldGroups are scored on copies, so losing candidates leave both trees
     * untouched.
     */
    public Element findDifference(Element current, Element newversion) {
        for (Element cel : current.elements(FIELD)) {
            for (Element nel : newversion.elements(FIELD)) {
                // A field matches only while it is unmarked, so each current field pairs with at
                // most the first new field of the same type with equal trimmed text. Detaching
                // that new field keeps later current fields from pairing with it.
                if (cel.attributeValue(ATTR_CHANGE) == null && cel.attributeValue(ATTR_TYPE).equals(nel.attributeValue(ATTR_TYPE)) && cel.getText().trim().equals(nel.getText().trim())) {
                    // delete fields that have not changed
                    nel.detach();
                    cel.addAttribute(ATTR_CHANGE, CHANGE_NONE);
                }
            }
            // A current field with no partner is treated as removed in the new version.
            if (cel.attributeValue(ATTR_CHANGE) == null) {
                cel.addAttribute(ATTR_CHANGE, CHANGE_DELETED);
            }
        }
        for (Element nel : newversion.elements(FIELD)) {
            // these are the new fields that are being added
            current.addElement(FIELD).addAttribute(ATTR_TYPE, nel.attributeValue(ATTR_TYPE)).addAttribute(ATTR_CHANGE, CHANGE_CREATED).setText(nel.getText().trim());
            nel.detach();
        }
        if (current.element(MEDIA) != null) {
            Vector<String> seenImgs = new Vector<String>();
            try {
                // A media child whose filename attribute repeats an earlier sibling's is marked
                // deleted, so the first one is kept. Children without that attribute count as
                // null, so a second such child is marked too.
                for (Element cel : current.element(MEDIA).elements()) {
                    if (seenImgs.contains(cel.attributeValue("filename"))) {
                        cel.addAttribute(ATTR_CHANGE, CHANGE_DELETED);
                    } else {
                        seenImgs.add(cel.attributeValue("filename"));
                    }
                }
            } catch (Exception e) {
                // A failure here is logged and the diff goes on with whatever media marks were
                // already set.
                logger.error("Error", e);
            }
        }
        for (Element cel : current.elements(FIELD_GROUP)) {
            int count = 0;
            int ideal = -1;
            int bestSameness = 0;
            Element idealmatch = null;
            // Each unmarked candidate of the same type is diffed on copies, and the highest
            // positive sameness wins. Ties keep the earliest because the test is strictly greater:
            // scores 0, 2, 2 pick index 1.
            for (Element nel : newversion.elements(FIELD_GROUP)) {
                if (cel.attributeValue(ATTR_CHANGE) == null && cel.attributeValue(ATTR_TYPE).equals(nel.attributeValue(ATTR_TYPE))) {
                    Element nc = findDifference(cel.createCopy(), nel.createCopy());
                    if (nc.attributeValue(ATTR_SAMENESS) != null && Integer.valueOf(nc.attributeValue(ATTR_SAMENESS)) > 0) {
                        if (Integer.valueOf(nc.attributeValue(ATTR_SAMENESS)) > bestSameness) {
                            bestSameness = Integer.valueOf(nc.attributeValue(ATTR_SAMENESS));
                            ideal = count;
                            idealmatch = nc;
                        }
                    }
                }
                // count advances for every candidate, other types included, so ideal indexes the
                // full fieldGroup list that is read again at the detach below.
                count++;
            }
            if (ideal != -1 && idealmatch != null) {
                // The scored copy replaces the original and is appended at the end of current, so
                // matched groups move after the other children.
                cel.detach();
                current.add(idealmatch);
                newversion.elements(FIELD_GROUP).get(ideal).detach();
            } else {
                // With no positive match, a group whose relationship is anything other than
                // vocabulary or primary is deleted; a group with no relationship, or with one of
                // those two, is delinked. A group that already has a change attribute never
                // matches and ends up here.
                if (cel.attributeValue(ATTR_ENTITY_RELATIONSHIP) != null && (!cel.attributeValue(ATTR_ENTITY_RELATIONSHIP).equals(ATTR_VOCAB)) && (!cel.attributeValue(ATTR_ENTITY_RELATIONSHIP).equals(ATTR_PRIMARY))) {
                    cel.addAttribute(ATTR_CHANGE, CHANGE_DELETED);
                } else {
                    cel.addAttribute(ATTR_CHANGE, CHANGE_DELINKED);
                }
            }
        }
        // Leftover new groups are moved whole, unlike fields, keeping all their attributes and
        // children.
        for (Element nel : newversion.elements(FIELD_GROUP)) {
            nel.detach();
            nel.addAttribute(ATTR_CHANGE, CHANGE_CREATED);
            current.add(nel);
        }
        // Counts unchanged fields plus any sameness already on fields; fieldGroup scores are not
        // added.
        int sameness = 0;
        for (Element cel : current.elements(FIELD)) {
            if (cel.attributeValue(ATTR_SAMENESS) != null) {
                sameness += Integer.valueOf(cel.attributeValue(ATTR_SAMENESS));
            }
            if (cel.attributeValue(ATTR_CHANGE).equals(CHANGE_NONE)) {
                sameness++;
            }
        }
        current.addAttribute(ATTR_SAMENESS, String.valueOf(sameness));
        // The size counts every child, media and fieldGroups included. Three fields with two
        // matching, plus one new field, give four children against sameness 2, so changed. Two
        // fields that both match give 2 <= 2, so none. An empty current gives 0 <= 0, so none.
        if (current.elements().size() <= sameness) {
            current.addAttribute(ATTR_CHANGE, CHANGE_NONE);
        } else if (sameness == 0) {
            current.addAttribute(ATTR_CHANGE, CHANGE_CREATED);
        } else {
            current.addAttribute(ATTR_CHANGE, CHANGE_CHANGED);
        }
        return current;
    }

    /**
     * Reads both files through FileRepository, parses them and compares from the roots while
     * skipping the listed names. It then prints the name of each root child still attached in
     * either document.
     */
    public void findDifferenceInMedia(String filename1, String filename2) throws Exception {
        FileRepository fileRepository = new FileRepository();
        Document xml1 = DocumentHelper.parseText(fileRepository.readFile(filename1));
        Document xml2 = DocumentHelper.parseText(fileRepository.readFile(filename2));
        // Elements with these names are detached from both sides without being compared, at any
        // depth.
        List<String> ignoreElements = new ArrayList<String>();
        ignoreElements.add("mediaInfo");
        ignoreElements.add("mediaId");
        ignoreElements.add("batchId");
        ignoreElements.add("lpsDir");
        ignoreElements.add("fileName");
        ignoreElements.add("status");
        findNodeDifference(xml1.getRootElement(), xml2.getRootElement(), ignoreElements);
        List<Element> extraElementsInXml1 = xml1.getRootElement().elements();
        List<Element> extraElementsInXml2 = xml2.getRootElement().elements();
        if(extraElementsInXml1.size() > 0){
            for(Element extraElement : extraElementsInXml1){
                System.out.println(extraElement.getName());
            }
        }
        if(extraElementsInXml2.size() > 0){
            for(Element extraElement : extraElementsInXml2){
                System.out.println(extraElement.getName());
            }
        }
    }

    /**
     * Recurses only into pairs of same-named children, comparing every xml1 child with every
     * same-named xml2 child. Children with no same-named counterpart stay attached.
     */
    private void findNodeDifference(Element xml1, Element xml2, List<String> ignoreElements) {
        List<Element> xml1Elements = xml1.elements();
        List<Element> xml2Elements = xml2.elements();
        NodeComparator xmlComparator = new NodeComparator();
        if(ignoreElements.contains(xml1.getName())){
            xml1.detach();
            xml2.detach();
            return;
        }
        // Two leaves are detached before comparing, so a compared leaf drops out of the leftover
        // listing. NodeComparator returns nonzero when they differ, and the changed mark then
        // lands on the detached xml1 element, outside the parsed document.
        if (xml1Elements.size() == 0 && xml2Elements.size() == 0) {
            xml1.detach();
            xml2.detach();
            if(xmlComparator.compare(xml1, xml2) != 0){
                xml1.addAttribute(ATTR_CHANGE, CHANGE_CHANGED);
                System.out.println("\t" + xml1.getName()+ "***" + xml2.getText());
            }
            return;
        } else {
            // If only xml2 has children they are printed but not descended into; if only xml1 has
            // children nothing is printed, because no xml2 child can match.
            if(xml1Elements.size() == 0){
                System.out.println("\t" + xml2.getName()+ "***" + xml2Elements);
            }
            for (Element xml1Node : xml1Elements) {
                for (Element xml2Node : xml2Elements) {
                    if (xml1Node.getName().equals(xml2Node.getName())) {
                        findNodeDifference(xml1Node, xml2Node, ignoreElements);
                    }
                }
            }
        }
    }

    /**
     * Runs the media comparison on two fixed file paths and writes the results to standard output.
     */
    public static void main(String[] args) throws Exception {
        String xmlFile1 = "\\\\fileserver.example\\data1.officeshare.Users\\sampleuser\\inscribe-editor\\repository\\Public~0~NA\\Media\\100240\\record.xml";
        String xmlFile2 = "\\\\fileserver.example\\data1.officeshare.Users\\sampleuser\\inscribe-editor\\repository\\Public~0~NA\\Media\\100240\\record_uncommited.xml";
        XmlDiff xmlDiffTest = new XmlDiff();
        xmlDiffTest.findDifferenceInMedia(xmlFile1, xmlFile2);
    }
}
