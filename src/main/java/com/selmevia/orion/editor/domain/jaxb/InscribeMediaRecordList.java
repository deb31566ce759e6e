/*
 * JAXB wrapper that writes InscribeMediaRecord items under the root inscribeMediaRecords, one
 * inscribeMediaRecord element each, with a count beside them. The no-argument constructor lets
 * JAXB build it when reading XML back.
 */
package com.selmevia.orion.editor.domain.jaxb;

import com.selmevia.orion.editor.domain.InscribeMediaRecord;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "inscribeMediaRecords")
public class InscribeMediaRecordList {
    private int count;

    private List<InscribeMediaRecord> inscribeMediaRecords;

    public InscribeMediaRecordList() {
    }

    /**
     * Count is fixed from the list size at construction, and replacing the list through the setter
     * leaves it unchanged. A null list throws NullPointerException.
     */
    public InscribeMediaRecordList(List<InscribeMediaRecord> inscribeMediaRecords) {
        this.inscribeMediaRecords = inscribeMediaRecords;
        this.count = inscribeMediaRecords.size();
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @XmlElement(name = "inscribeMediaRecord")
    public List<InscribeMediaRecord> getInscribeMediaRecords() {
        return inscribeMediaRecords;
    }

    public void setInscribeMediaRecords(List<InscribeMediaRecord> inscribeMediaRecords) {
        this.inscribeMediaRecords = inscribeMediaRecords;
    }

}
