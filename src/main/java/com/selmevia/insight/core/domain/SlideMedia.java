/*
 * Abstract base that subclasses extend for their own kind of slide item; every shared member has a
 * plain getter and setter with no checks. Positions and panel sizes only make sense next to
 * workspaceWidth and workspaceHeight, which record the workspace they were measured in.
 */
package com.selmevia.insight.core.domain;

import java.io.Serializable;

/**
 * A media placed on a slide: its position, stacking order and panel size, measured in a workspace
 * of workspaceWidth x workspaceHeight. The media itself is looked up by mediaId and is not stored.
 * Ordered by stackOrder, bottom first.
 */
public abstract class SlideMedia implements Comparable<SlideMedia>, Serializable {

  protected int id;
  protected int slideId;
  protected String mediaId;
  protected int positionX;
  protected int positionY;
  protected int stackOrder;
  protected int panelWidth;
  protected int panelHeight;
  protected int workspaceWidth;
  protected int workspaceHeight;
  /**
   * Transient, so the loaded Media is dropped when the object is serialized, and getMedia returns
   * null afterwards until setMedia runs again.
   */
  protected transient Media media;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getSlideId() {
    return slideId;
  }

  public void setSlideId(int slideId) {
    this.slideId = slideId;
  }

  public String getMediaId() {
    return mediaId;
  }

  public void setMediaId(String mediaId) {
    this.mediaId = mediaId;
  }

  public int getPositionX() {
    return positionX;
  }

  public void setPositionX(int positionX) {
    this.positionX = positionX;
  }

  public int getPositionY() {
    return positionY;
  }

  public void setPositionY(int positionY) {
    this.positionY = positionY;
  }

  public int getStackOrder() {
    return stackOrder;
  }

  public void setStackOrder(int stackOrder) {
    this.stackOrder = stackOrder;
  }

  public int getPanelWidth() {
    return panelWidth;
  }

  public void setPanelWidth(int panelWidth) {
    this.panelWidth = panelWidth;
  }

  public int getPanelHeight() {
    return panelHeight;
  }

  public void setPanelHeight(int panelHeight) {
    this.panelHeight = panelHeight;
  }

  public int getWorkspaceWidth() {
    return workspaceWidth;
  }

  public void setWorkspaceWidth(int workspaceWidth) {
    this.workspaceWidth = workspaceWidth;
  }

  public int getWorkspaceHeight() {
    return workspaceHeight;
  }

  public void setWorkspaceHeight(int workspaceHeight) {
    this.workspaceHeight = workspaceHeight;
  }

  public Media getMedia() {
    return media;
  }

  public void setMedia(Media media) {
    this.media = media;
  }

  /**
   * Integer.compare cannot overflow, so 3 against 7 gives a negative result even for values near
   * the int limits. Equal stack orders compare as 0.
   */
  public int compareTo(SlideMedia other) {
    return Integer.compare(stackOrder, other.stackOrder);
  }
}
