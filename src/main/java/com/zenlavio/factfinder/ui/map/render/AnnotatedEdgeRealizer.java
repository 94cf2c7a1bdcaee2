/*
 * Draws an edge that can carry up to three annotations over the base edge: a failure decorator, a
 * pair of short parallel dashes for pending-read growth, and a small clock at the edge midpoint
 * for a stalled transaction. For the dashes, the code walks from the first point through the bends
 * to the last point until it reaches 20% of the edge length. It builds one dash there with
 * createPendingReadPath and strokes it twice, once on each side of the edge.
 */
package com.zenlavio.factfinder.ui.map.render;

import A.I.GB;
import A.I.o;
import A.I.y;

import com.zenlavio.factfinder.ui.map.attraction.AttractionManager;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.Annotation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

public class AnnotatedEdgeRealizer extends ABlueEdgeRealizer {
    public AnnotatedEdgeRealizer(YFilesModelMapper yFilesModelMapper, o realizer) {
        super(yFilesModelMapper, realizer);
    }

    @Override
    public o createCopy(o realizer2) {
        // The copy from super.createCopy is wrapped in a new AnnotatedEdgeRealizer that shares the
        // same mapper, so the copy also draws these annotations.
        return new AnnotatedEdgeRealizer(yFilesModelMapper, super.createCopy(realizer2));
    }

    @Override
    public void paint(Graphics2D g) {
        super.paint(g);
    }

    @Override
    protected void drawAnnotations(Graphics2D g) {
        // Draw Annotations
        if (drawFailureDecorator) {
            drawFailureDecorator(g);
        }
        // The pending-read and stall annotations need both the static AttractionManager switch,
        // which every edge shares, and this edge's own flag. The failure decorator depends only on
        // its flag.
        if (AttractionManager.showPendingReads && drawPendingReadGrowth) {
            drawPendingReadDecorator(g);
        }
        if (AttractionManager.showStallClocks && drawHungTransaction) {
            drawStallClock(g);
        }
    }

    private void drawPendingReadDecorator(Graphics2D g2d) {
        GeneralPath decorator = null;
        // The color and translations set below go on this copy so they never reach the caller's
        // graphics.
        Graphics2D decoratorGraphics = (Graphics2D) g2d.create();
        // The dash starts at 20% of the edge length
        double placement = getEdgeLength() * 0.2;
        Point2D.Double start = new Point2D.Double();
        Point2D.Double end = new Point2D.Double();
        // Set once a segment is longer than the placement still left. From then on, placement
        // stops shrinking, and any later segment with room for a full dash takes it at that same
        // offset.
        boolean searchFromStart = false;
        GB bend;
        start = getFirstPoint();
        double lineLength;
        // Each element of bends ends the current segment, and its B() and E() give the end point.
        // Example: an edge length of 200 gives a placement of 40. A first segment of 30 leaves 10.
        // A next segment of 50 has 50 - 10 = 40 ≥ 20, so the dash runs from 10 to 30 units into
        // it. If that segment were only 25 long, it would be passed over, and the dash would start
        // 10 units into the following segment.
        for (y bendCursor = bends.¥(); bendCursor.C();) {
            bend = bendCursor.L();
            end.setLocation(bend.B(), bend.E());
            lineLength = start.distance(end);
            if (lineLength > placement || searchFromStart) {
                searchFromStart = true;
                if (lineLength - placement >= PENDING_READ_LENGTH) {
                    decorator = createPendingReadPath(placement, start, end, lineLength);
                    break;
                }
            }
            else {
                placement -= lineLength;
            }
            start.setLocation(end);
            bendCursor.B();
        }
        // No bend segment took the dash, so the last segment, ending at the last point, is tried.
        // Once searchFromStart is set, this segment is used even if it is shorter than a full
        // dash.
        if (decorator == null) {
            end.setLocation(getLastPoint());
            lineLength = start.distance(end);
            if (lineLength > placement || searchFromStart) {
                decorator = createPendingReadPath(placement, start, end, lineLength);
            }
            else {
                // Here the dash point lies past the last point. The end is reset to the second
                // bend, the only bend, or start itself before the path is built.
                if (bends.size() > 1) {
                    bend = (GB) bends.get(1);
                    end.setLocation(bend.B(), bend.E());
                }
                else if (bends.size() == 1) {
                    bend = (GB) bends.get(0);
                    end.setLocation(bend.B(), bend.E());
                }
                else {
                    end.setLocation(start.getX(), start.getY());
                }
                decorator = createPendingReadPath(placement, start, end, start.distance(end));
            }
        }

        double dx = end.getX() - start.getX();
        double dy = end.getY() - start.getY();
        decoratorGraphics.setColor(new Color(PENDING_READ_COLOR.getRed(), PENDING_READ_COLOR.getGreen(), PENDING_READ_COLOR.getBlue(), getLineColor().getAlpha()));

        // Draw the dash offset to one side of the edge
        Graphics2D g2dOffset2 = (Graphics2D) decoratorGraphics.create();
        // These are the x and y sizes of a PENDING_READ_BUFFER-long step square to the segment.
        // With dx equal to dy, each is sqrt(16/2), about 2.83. Axis-aligned segments take fixed
        // PENDING_READ_BUFFER shifts below, because the ratios divide by zero there.
        double offsetY = Math.sqrt((PENDING_READ_BUFFER * PENDING_READ_BUFFER) / ((dy * dy / (dx * dx)) + 1));
        double offsetX = Math.sqrt((PENDING_READ_BUFFER * PENDING_READ_BUFFER) / ((dx * dx / (dy * dy)) + 1));

        // The shift is square to the final start-to-end segment, the one the dash was built on.
        // For dx > 0 and dy > 0 it is (+offsetX, -offsetY). g2dOffset2 was created before this
        // translate, so it keeps the unshifted origin.
        if (dx == 0) {
            decoratorGraphics.translate(PENDING_READ_BUFFER, 0);
        }
        else if (dy == 0) {
            decoratorGraphics.translate(0, PENDING_READ_BUFFER);
        }
        else {
            decoratorGraphics.translate((dx == 0) ? PENDING_READ_BUFFER : ((dy > 0) ? offsetX : -offsetX), (dy == 0) ? -PENDING_READ_BUFFER : ((dx > 0) ? -offsetY : offsetY));
        }

        decoratorGraphics.draw(decorator);

        // Draw the mirror dash
        if (dx == 0) {
            g2dOffset2.translate(-PENDING_READ_BUFFER, 0);
        }
        else if (dy == 0) {
            g2dOffset2.translate(0, -PENDING_READ_BUFFER);
        }
        else {
            g2dOffset2.translate((dx == 0) ? -PENDING_READ_BUFFER : ((dy > 0) ? -offsetX : offsetX), (dy == 0) ? PENDING_READ_BUFFER : ((dx > 0) ? offsetY : -offsetY));
        }
        // The mirror shift set above is the negation of the first in every case, so the two dashes
        // sit on opposite sides, each PENDING_READ_BUFFER from the edge line.
        g2dOffset2.draw(decorator);
        g2dOffset2.dispose();
        decoratorGraphics.dispose();
    }

    private void drawStallClock(Graphics2D g1) {
        Point2D.Double center = getPointByLength(getEdgeLength() / 2.0d);
        if (center != null) {
            // A graphics created with a rectangle is translated to, and clipped by, a 15x15 box
            // whose corner is 5 up and left of the centre. A centre of (100, 40) gives the box
            // (95, 35) to (110, 50). If getPointByLength returns null, nothing is drawn.
            Graphics2D g2d = (Graphics2D) g1.create((int) (center.getX() - 5.0), (int) (center.getY() - 5.0),
                    15, 15);
            g2d.setColor(getLineColor());
            Annotation.drawSingleClock(g2d);
            g2d.dispose();
        }
    }

    private static final Color PENDING_READ_COLOR = ZenlaVioColors.DARK_STATUS_RED;
    /**
     * This is the dash length, and inside the bend loop it is also the least room a segment must
     * have after placement to take the dash.
     */
    private static final int PENDING_READ_LENGTH = 20;
    private static final int PENDING_READ_BUFFER = 4;

    /**
     * The dash starts placement/lineLength of the way from start to end and runs
     * PENDING_READ_LENGTH further in the same direction, so it can pass end. Example: start (0,
     * 0), end (100, 0) and placement 10 give a dash from (10, 0) to (30, 0).
     */
    private GeneralPath createPendingReadPath(double placement, Point2D.Double start, Point2D.Double end, double lineLength) {
        GeneralPath decorator = new GeneralPath();
        double x1 = start.getX() + (end.getX() - start.getX()) * (placement / lineLength);
        double y1 = start.getY() + (end.getY() - start.getY()) * (placement / lineLength);
        Point2D.Double pendingStart = new Point2D.Double(x1, y1);
        decorator.moveTo((float) pendingStart.getX(), (float) pendingStart.getY());
        double x2 = x1 + ((end.getX() - start.getX()) * (PENDING_READ_LENGTH / lineLength));
        double y2 = y1 + ((end.getY() - start.getY()) * (PENDING_READ_LENGTH / lineLength));
        decorator.lineTo((float) x2, (float) y2);
        return decorator;
    }
}
