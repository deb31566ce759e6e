/*
 * Wraps one SharedMediaCollection reference that can be read and replaced; the no-argument
 * constructor leaves it null until setSharedMediaCollection is called, and the other constructor
 * stores the given object without copying.
 */
package com.selmevia.insight.core.domain;

/**
 * Content Distribution Descriptor. Container for a shared media collection.
 */
public class ContentDistributionDescriptor {

  
  protected SharedMediaCollection sharedMediaCollection;
  
  public ContentDistributionDescriptor(SharedMediaCollection sharedMediaCollection) {
    setSharedMediaCollection(sharedMediaCollection);
  }
  
  public ContentDistributionDescriptor() {
    this(null);
  }

  public SharedMediaCollection getSharedMediaCollection() {
    return sharedMediaCollection;
  }

  public void setSharedMediaCollection(SharedMediaCollection sharedMediaCollection) {
    this.sharedMediaCollection = sharedMediaCollection;
  }
}
