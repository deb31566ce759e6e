/*
 * One key with its list of strings for JAXB, which creates it through the private no-argument
 * constructor and then fills the two public fields.
 */
package com.selmevia.insight.core.domain.xml;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;

public class OaiFieldMapElements
{
   private OaiFieldMapElements() {
   } //Required by JAXB

   @XmlElement public String key;
   @XmlElement public ArrayList<String> value;

   public OaiFieldMapElements(String key, ArrayList<String> value)
   {
       this.key = key;
       this.value = value;
   }
}
