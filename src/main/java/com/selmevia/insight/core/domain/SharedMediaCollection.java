/*
 * Extends MediaCollection with one string property and maps the class to the XML root element
 * sharedMediaCollection, which JAXB uses when it marshals or unmarshals instances.
 */
package com.selmevia.insight.core.domain;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Media collection that also carries the name of its institution.
 */
@XmlRootElement(name = "sharedMediaCollection")  
public class SharedMediaCollection extends MediaCollection {

    protected String institutionName;
    private static final long serialVersionUID = 8244652064002727996L;
    
    public SharedMediaCollection() {
    }
    
    public String getInstitutionName() {
        return institutionName;
    }

    public void setInstitutionName(String institutionName) {
        this.institutionName = institutionName;
    }

}
