/*
 * One string key/value pair for JAXB, which creates it through the private constructor and then
 * sets the public fields.
 */
package com.selmevia.insight.core.domain.xml;

import javax.xml.bind.annotation.XmlElement;

public class StringMapElements
{
   private StringMapElements() {
   } //Required by JAXB

   @XmlElement public String key;
   @XmlElement public String value;

   public StringMapElements(String key, String value)
   {
       this.key = key;
       this.value = value;
   }
}
