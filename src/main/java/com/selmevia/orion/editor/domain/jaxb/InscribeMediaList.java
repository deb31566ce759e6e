/*
 * JAXB wrapper that writes a list of InscribeMedia under the root inscribeMedias, each as an
 * inscribeMedia element, together with a count.
 */
package com.selmevia.orion.editor.domain.jaxb;

import com.selmevia.orion.editor.domain.InscribeMedia;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "inscribeMedias")
public class InscribeMediaList {
    private int count;
    private List<InscribeMedia> medias;

    public InscribeMediaList() {
    }

    /**
     * Count is taken from the list size once, here; a later setMedias does not change it, and a
     * null list throws NullPointerException.
     */
    public InscribeMediaList(List<InscribeMedia> medias) {
        this.medias = medias;
        this.count = medias.size();
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @XmlElement(name = "inscribeMedia")
    public List<InscribeMedia> getMedias() {
        return medias;
    }

    public void setMedias(List<InscribeMedia> medias) {
        this.medias = medias;
    }

}
