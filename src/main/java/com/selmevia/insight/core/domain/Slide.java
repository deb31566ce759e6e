/*
 * One slide of a presentation, holding its description, position and the media shown on it.
 * Identity rests on id alone: equals, hashCode and the tie case of compareTo use it, while
 * compareTo otherwise orders slides by displayOrder.
 */
package com.selmevia.insight.core.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Slide implements Comparable, Serializable {

  protected int id;
  protected int presentationId;
  protected String description;
  protected int displayOrder;
  
  protected List<SlideMedia> slideImages = new ArrayList<SlideMedia>(); 
  

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getPresentationId()
  {
    return presentationId;
  }
  
  public void setPresentationId(int presentationId)
  {
    this.presentationId = presentationId;
  }
  
  public List<SlideMedia> getSlideImages()
  {
    // Returns the slide's own list, not a copy, so changes made through it affect the slide.
    return this.getSlideMedia();
  }
  
  private List<SlideMedia> getSlideMedia()
  {
    return slideImages;
  }
  
  public void add(SlideMedia sm)
  {
    // Null is ignored; the slide's current id is copied onto the media before it is stored, so the
    // slide's id should be set first.
    if (sm != null)
    {
      sm.setSlideId(this.getId());
      this.slideImages.add(sm);
    }
  }
  
  public void addAll(Collection<SlideMedia> sm)
  {
    // Unlike add, these media are appended without their slide id being set.
    if (sm != null)
      this.slideImages.addAll(sm);
  }
  
  public int getDisplayOrder()
  {
    return displayOrder;
  }
  
  public void setDisplayOrder(int displayOrder)
  {
    this.displayOrder = displayOrder;
  }
  
  public boolean equals(Object obj)
  {
    if(obj instanceof Slide && this.id == ((Slide)obj).id)
    {
      return true;
    }
    return false;
  }
  
  public int hashCode()
  {
    return id;
  }
  
  public int compareTo(Object obj)
  {
    // Slides compare by displayOrder, then by id when orders tie, e.g. order 2 id 5 against order
    // 2 id 3 gives 1; anything that is not a Slide gives -1.
    if(obj instanceof Slide)
    {
      Slide slide = (Slide)obj;
      
      //both slides have the same id so they are definitely the same
      if(this.id == slide.id)
      {
          return 0;
      }
      else if(displayOrder > slide.displayOrder)
      {
          return 1;
      }
      else if(displayOrder < slide.displayOrder)
      {
          return -1;
      }
      else if(this.displayOrder == slide.displayOrder)
      { //Both have the same displayOrder, so order by id
          if(this.id > slide.id)
          {
        	  return 1;
          }
          else
          {
        	  return -1;
          }
      }
    }
    return -1;
  }
  
  public String toString()
  {
    return "Slide[" + id	+ "]: " + displayOrder + " - " + description;
  }

}
