/*
 * Maps a batch of supplementary-media groups to XML under the root batchSupplMedias, writing each
 * SupplMediaList as an inscribeMedia element beside a count. The count is stored as given and is
 * never derived from the list.
 */
package com.selmevia.orion.editor.domain.jaxb;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "batchSupplMedias")
public class BatchSupplMediaList {
    private int count;
    private List<SupplMediaList> mediaSupplItems;

    public BatchSupplMediaList() {
    }

    public BatchSupplMediaList(int count, List<SupplMediaList> mediaSupplItems) {
        this.count = count;
        this.mediaSupplItems = mediaSupplItems;
    }

    /**
     * Leaves the list null, so JAXB writes no inscribeMedia elements until setMediaSupplItems is
     * called.
     */
    public BatchSupplMediaList(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @XmlElement(name = "inscribeMedia")
    public List<SupplMediaList> getMediaSupplItems() {
        return mediaSupplItems;
    }

    public void setMediaSupplItems(List<SupplMediaList> mediaSupplItems) {
        this.mediaSupplItems = mediaSupplItems;
    }
}
