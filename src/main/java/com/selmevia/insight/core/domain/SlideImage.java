/*
 * Slide media that also records an image's center point and its actual width and height, all ints
 * that start at 0.
 */
package com.selmevia.insight.core.domain;

public class SlideImage extends SlideMedia {

  protected int centerPointX;
  protected int centerPointY;
  protected int actualImageSizeWidth;
  protected int actualImageSizeHeight;

  public SlideImage() {
  }
  
  public int getCenterPointX() {
    return centerPointX;
  }

  public void setCenterPointX(int centerPointX) {
    this.centerPointX = centerPointX;
  }

  public int getCenterPointY() {
    return centerPointY;
  }

  public void setCenterPointY(int centerPointY) {
    this.centerPointY = centerPointY;
  }

  public int getActualImageSizeHeight() {
    return actualImageSizeHeight;
  }

  public void setActualImageSizeHeight(int actualImageSizeHeight) {
    this.actualImageSizeHeight = actualImageSizeHeight;
  }

  public int getActualImageSizeWidth() {
    return actualImageSizeWidth;
  }

  public void setActualImageSizeWidth(int actualImageSizeWidth) {
    this.actualImageSizeWidth = actualImageSizeWidth;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    // Equal only to another SlideImage with the same id; null and other SlideMedia types are never
    // equal.
    if(obj instanceof SlideImage && this.id == ((SlideImage)obj).id)
    {
      return true;
    }
    return false;
  }

}
