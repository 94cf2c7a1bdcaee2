/*
 * Builds a closed rectangular outline with its own square or rounded style for each corner, for
 * use as a painted or clipped shape. A single static method traces the outline from the top-left
 * corner down the left edge, along the bottom, up the right edge and back to the start, adding a
 * quadratic curve at every rounded corner.
 */
package com.zenlavio.factfinder.ui.components;

import java.awt.Shape;
import java.awt.geom.Path2D;

/**
 * Builds rectangle outlines whose corners can each be square or rounded
 */
public class ShapeMaker {
  public enum CornerStyle {SQUARE, ROUNDED};

  /**
   * The third and fourth arguments are the width and height added to the origin, not absolute
   * corners; for example origin (10,20) with 100 and 50 gives corners (10,20) and (110,70).
   */
  public static Shape createRoundedRect(int origx, int origy, int max_x, int max_y,
    double radius,
    CornerStyle topLeftStyle, 
    CornerStyle bottomLeftStyle,
    CornerStyle bottomRightStyle, 
    CornerStyle topRightStyle) {
    int min_x = origx;
    int min_y = origy;
    int max_x2 = origx + max_x;
    int max_y2 = origy + max_y;
    // Even-odd winding is used, which only matters if more subpaths are appended to the returned
    // path.
    Path2D.Double tabPath = new Path2D.Double(Path2D.WIND_EVEN_ODD);
    tabPath.reset();
    switch(topLeftStyle) {
    case SQUARE :
      tabPath.moveTo(min_x, min_y);
      break;
    case ROUNDED :
      // A rounded corner starts the path radius along the top edge and curves to radius down the
      // left edge; with origin (10,20) and radius 8 that is (18,20) curving through control point
      // (10,20) to (10,28).
      tabPath.moveTo(min_x+radius, min_y);
      tabPath.quadTo(min_x, min_y, min_x, min_y+radius);
      break;
    default:
      break;
    }
    switch(bottomLeftStyle) {
    case SQUARE:
      tabPath.lineTo(min_x, max_y2);
      break;
    case ROUNDED:
      tabPath.lineTo(min_x, max_y2-radius);
      tabPath.quadTo(min_x, max_y2, min_x+radius, max_y2);
      break;
    default:
      break;
    }
    switch(bottomRightStyle) {
    case SQUARE :
      tabPath.lineTo(max_x2, max_y2);
      break;
    case ROUNDED :
      tabPath.lineTo(max_x2-radius, max_y2);
      tabPath.quadTo(max_x2, max_y2, max_x2, max_y2-radius);
      break;
    default:
      break;
    }
    switch(topRightStyle) {
    case SQUARE:
      tabPath.lineTo(max_x2, min_y);
      break;
    case ROUNDED:
      tabPath.lineTo(max_x2, min_y+radius);
      tabPath.quadTo(max_x2, min_y, max_x2-radius, min_y);
      break;
    default:
      break;
    }
    // Closing joins the top-right end point back to the top-left start, which draws the top edge.
    tabPath.closePath();
    return tabPath;
  }

}
