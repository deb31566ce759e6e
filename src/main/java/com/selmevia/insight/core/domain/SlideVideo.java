package com.selmevia.insight.core.domain;

/**
 * Represents a video within the context of a slide in a presentation
 */
public class SlideVideo extends SlideMedia
{

  protected double startTime;

  @Override
  public boolean equals(Object o)
  {
    // Equality depends only on type and id; startTime is not compared.
    if (o instanceof SlideVideo && this.id == ((SlideVideo)o).id )
    {
      return true;
    }
    return false;
  }

  public double getStartTime()
  {
    return startTime;
  }

  public void setStartTime(double seek)
  {
    this.startTime = seek;
  }
}
