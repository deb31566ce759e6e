/*
 * Subclass of MediaField adding no state; both constructors pass their arguments straight to the
 * matching parent constructor.
 */
package com.selmevia.insight.core.domain;

public class SharedMediaField extends MediaField {
  
  private static final long serialVersionUID = 4970225994974704986L;
  
  public SharedMediaField(int id, int type, String name, String displayName,
          int displayOrder) {
      super(id, type, name, displayName, displayOrder);
  }

  public SharedMediaField()
  {
    super();
  }
  
  
}
