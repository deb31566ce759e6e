/*
 * JAXB wrapper for one group of supplementary media: a list of MediaBatchElement items written as
 * supplMedia elements under the root supplMedias, plus a count and a parent name. The count and
 * the name are both kept exactly as passed in, with no check against the list.
 */
package com.selmevia.orion.editor.domain.jaxb;

import com.selmevia.inscribe.domain.MediaBatchElement;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "supplMedias")
public class SupplMediaList {

    private int count;
    private String parentName;

    private List<MediaBatchElement> batchElements;

    public SupplMediaList(int count, String parentName, List<MediaBatchElement> batchElements) {
        this.count = count;
        this.parentName = parentName;
        this.batchElements = batchElements;
    }

    /**
     * Lets JAXB create the object when unmarshalling; all fields start as zero or null.
     */
    public SupplMediaList() {
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @XmlElement(name = "supplMedia")
    public List<MediaBatchElement> getBatchElements() {
        return batchElements;
    }

    public void setBatchElements(List<MediaBatchElement> batchElements) {
        this.batchElements = batchElements;
    }

    public String getParentName() {
        return parentName;
    }


    public void setParentName(String parentName) {
        this.parentName = parentName;
    }
}
