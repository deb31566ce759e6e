package com.selmevia.insight.core.domain;

import com.selmevia.insight.core.utils.SlideUtils;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents a set of locations and dimensions within the application that
 * define the position, level of detail being viewed, etc.
 */
public class SlideImageState
{
  protected static final Log log = LogFactory.getLog(SlideImageState.class);
  
  protected SlideMedia slideImage;
  /** specific size of the image viewer control that is 
   * visible to the user.  ie the size of the cursor bounding
   * box and the size of the image panel 
   */
  protected Dimension canvasDimensions = new Dimension();
  /** number of pixels from the top-left corner to the top-left corner  of mouse cursor */
  protected Point position = new Point();
  /** size at which the student ( or instructor ) 
   * has resized their image ( per image ) - only the top-left corner gets painted 
   * since ( if the box is larger than the canvas ) the top-left corner is painted at the top-left 
   * corner of the top-left JPanel and the size stipulates how much of the image ( to the right/bottom 
   * of the top-left corner ) is visible 
   */
  protected Dimension panelDimensions = new Dimension();
  /** scalefactors are needed to indicate level of detail to display. */
  protected Point2D.Double scaleFactor = new Point2D.Double();
  protected Point centerPoint = new Point();
  protected Dimension actualImageSize = new Dimension();
  protected int stackOrder;
  protected int level;


  public SlideImageState()
  {
  }
  
  //
  // ****************public interface ****************************************
  //
  public SlideImageState(SlideImage slideImage, int displayCanvasWidth, int displayCanvasHeight)
  {
    this();
    this.deriveState(slideImage, displayCanvasWidth, displayCanvasHeight);
  }
  
  /**
   * Maps the slide's workspace coordinates onto a canvas of the given size, axis by axis. For
   * example, positionX 500 in a workspaceWidth of 1000 on an 800-pixel canvas gives position.x
   * 400.
   */
  public void deriveState(SlideImage slideImage, int displayCanvasWidth, int displayCanvasHeight)
  {
    // Clearing first means an early return leaves a blank state with level -1, not values from an
    // earlier slide.
    this.reset();
    
    // A null image or a non-positive canvas size leaves the cleared state and no slide image.
    if (slideImage == null || displayCanvasWidth <= 0 || displayCanvasHeight <= 0)
    {
      return;
    }
    
    this.slideImage = slideImage;
    this.canvasDimensions.width = displayCanvasWidth;
    this.canvasDimensions.height = displayCanvasHeight;
    this.stackOrder = slideImage.getStackOrder();

    // Each value is scaled by canvas size over workspace size. A zero workspace size makes the
    // double ratio infinite or NaN, and the int cast then yields Integer.MAX_VALUE or 0.
    this.position.x = (int) Math.round( (double)slideImage.getPositionX() / (double) slideImage.workspaceWidth * (double)displayCanvasWidth);
    this.position.y = (int) Math.round( (double)slideImage.getPositionY() / (double) slideImage.workspaceHeight * (double)displayCanvasHeight);
    this.panelDimensions.width = (int) Math.round( (double) slideImage.panelWidth / (double) slideImage.workspaceWidth * (double)displayCanvasWidth );
    this.panelDimensions.height = (int) Math.round( (double) slideImage.panelHeight / (double) slideImage.workspaceHeight * (double)displayCanvasHeight );
    this.actualImageSize.width = (int) Math.round((double)slideImage.actualImageSizeWidth / (double)slideImage.workspaceWidth * (double)displayCanvasWidth);
    this.actualImageSize.height = (int) Math.round((double)slideImage.actualImageSizeHeight / (double)slideImage.workspaceHeight * (double)displayCanvasHeight);
    // The center point is scaled against the image size, not the canvas. For example, centerPointX
    // 300 of a 1200-wide image drawn 400 wide gives 100.
    this.centerPoint.x = (int) Math.round((double)slideImage.centerPointX / (double)slideImage.actualImageSizeWidth * (double)this.actualImageSize.width);
    this.centerPoint.y = (int) Math.round((double)slideImage.centerPointY / (double)slideImage.actualImageSizeHeight * (double)this.actualImageSize.height);

    // The Luna branch needs a max level above 4 and positive max sizes, which keeps its
    // scale-factor divisions off zero. Any other media falls back to reading the image itself.
    if (slideImage.getMedia() instanceof LunaMedia 
        && ((LunaMedia) slideImage.getMedia()).getMaxLevel() > 4
        && ((LunaMedia) slideImage.getMedia()).getMaxWidth() > 0 && ((LunaMedia) slideImage.getMedia()).getMaxHeight() > 0)
    {
      LunaMedia luna = (LunaMedia) slideImage.getMedia();
      // The larger original side drives the level, with width winning a tie. The client side on
      // the same axis is paired with it.
      double clientImageDimensionWithTheMaxValue = this.actualImageSize.width;
      double originalDimensionWithTheMaxValue = luna.getMaxWidth();
      
      if ( luna.getMaxHeight() > luna.getMaxWidth() )
      {
        clientImageDimensionWithTheMaxValue = this.actualImageSize.height;
        originalDimensionWithTheMaxValue = luna.getMaxHeight();  
      }
      
      // level is the base-2 logarithm of the original-to-client size ratio
      this.level = (int) Math.round(Math.log(originalDimensionWithTheMaxValue / clientImageDimensionWithTheMaxValue) / Math.log(2.0));
      // Level is rounded, so the scale factor absorbs the remainder. For example, maxWidth 3000
      // and client width 500 give a ratio of 6, level round(2.585) = 3, and scale 500 * 8 / 3000 ≈
      // 1.333.
      this.scaleFactor.x = this.actualImageSize.width * Math.pow(2.0, this.level) / luna.getMaxWidth();
      this.scaleFactor.y = this.actualImageSize.height * Math.pow(2.0, this.level) / luna.getMaxHeight();
    }
    else
    {
      // Reads the image over the network just to learn its size. Any failure, including
      // ImageIO.read returning null, is only logged at debug. Level then stays -1 and scale stays
      // 0, while the position and sizes set above are kept.
      try 
      {
        Media img = slideImage.getMedia();
        String imagePath = img.getUrlSize4();
        
        // Null counts as empty here too, so the largest available URL is used when no size-4 URL
        // is set.
        if (StringUtils.isEmpty(imagePath))
        {
          imagePath = img.getLargestUrlAvailable();
        }

        BufferedImage bimg = ImageIO.read( new URL(imagePath) );
        
        // Same level and scale arithmetic as the Luna branch, but against baseDim instead of the
        // media's max sizes.
        Dimension baseDim = SlideUtils.calculateExternalMediaBaseRatio(bimg.getWidth(), bimg.getHeight() );
        
        double clientImageDimensionWithTheMaxValue = this.actualImageSize.width;
        double originalDimensionWithTheMaxValue = baseDim.width;
        
        if ( baseDim.height > baseDim.width )
        {
          clientImageDimensionWithTheMaxValue = this.actualImageSize.height;
          originalDimensionWithTheMaxValue = baseDim.height;  
        }
        
        this.level = (int) Math.round(Math.log(originalDimensionWithTheMaxValue / clientImageDimensionWithTheMaxValue) / Math.log(2.0));
        this.scaleFactor.x = this.actualImageSize.width * Math.pow(2.0, this.level) / baseDim.width;
        this.scaleFactor.y = this.actualImageSize.height * Math.pow(2.0, this.level) / baseDim.height;
      } 
      catch ( Exception e )
      {
        log.debug("deriveState: ", e);
      }
    }
  }
  
  /**
   * Level -1 marks a state with nothing derived. actualImageSize and stackOrder are not touched
   * here.
   */
  public void reset()
  {
    this.slideImage = null;
    this.canvasDimensions.width = 0;
    this.canvasDimensions.height = 0;
    this.position.x = 0;
    this.position.y = 0;
    this.panelDimensions.width = 0;
    this.panelDimensions.height = 0;
    this.scaleFactor.x = 0.0;
    this.scaleFactor.y = 0.0;
    this.centerPoint.x = 0;
    this.centerPoint.y = 0;
    this.level = -1;
  }
  
  //
  // ****************Accesors ********************************
  //

  /**
   * Gets the dimensions of the canvas for this state. In general a state is valid only when applied 
   * to slide views with canvas dimensions equal to the canvas dimensions of the state.
   * 
   */
  public Dimension getCanvasDimensions()
  {
    return canvasDimensions;
  }

  /**
   * Stores the caller's object itself, so a later deriveState or reset writes into that same
   * object.
   */
  public void setCanvasDimensions(Dimension d)
  {
    this.canvasDimensions = d;
  }

  public Dimension getPanelDimensions()
  {
    return this.panelDimensions;
  }

  public void setPanelDimensions(Dimension dimensions)
  {
    this.panelDimensions = dimensions;
  }

  public int getLevel()
  {
    return level;
  }

  public void setLevel(int level)
  {
    this.level = level;
  }

  public Point getCenterPoint()
  {
    return this.centerPoint;
  }

  public void setCenterPoint(Point pan)
  {
    this.centerPoint = pan;
  }

  public Point getPosition()
  {
    return position;
  }

  public void setPosition(Point position)
  {
    this.position = position;
  }

  public Point2D.Double getScaleFactor()
  {
    return scaleFactor;
  }

  public void setScaleFactor(Point2D.Double scaleFactor)
  {
    this.scaleFactor = scaleFactor;
  }

  public SlideMedia getSlideImage()
  {
    return slideImage;
  }

  public void setSlideImage(SlideMedia image)
  {
    this.slideImage = image;
  }

  public Dimension getActualImageSize()
  {
    return actualImageSize;
  }

  public void setActualImageSize(Dimension actualImageSize)
  {
    this.actualImageSize = actualImageSize;
  }

  public int getStackOrder()
  {
    return stackOrder;
  }

  public void setStackOrder(int stackOrder)
  {
    this.stackOrder = stackOrder;
  }
}
