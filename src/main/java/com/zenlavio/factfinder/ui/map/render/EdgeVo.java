package com.zenlavio.factfinder.ui.map.render;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the line segments of an edge to be drawn.
 */
public class EdgeVo
{
   /**
    * Segments stay in the order they were added.
    */
   List<SegmentVo> segments = new ArrayList<SegmentVo>();

   public void addLineSegment(int x1, int y1, int x2, int y2)
   {
      segments.add(new SegmentVo(x1, y1, x2, y2));
   }
}
