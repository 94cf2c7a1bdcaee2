/*
 * Paints a connection edge between boxes on the map and gives subclasses the geometry they need to
 * place annotations along it. takeBoxToBoxEdgeSnapshot copies status from a BoxToBoxEdge into the
 * line color, line type and protected flags, so it must run before paint for the drawing to
 * reflect that edge's state. paint draws a glow when the mapped edge or any of its composite links
 * is selected, then the base edge, then the subclass annotations, and appends the edge's segments
 * to MapData while JSON export is on. getFirstPoint, getLastPoint, getEdgeLength and
 * getPointByLength treat the edge as straight segments from the first point through each bend to
 * the last point, with side choosing which side of a box an endpoint falls on.
 */
package com.zenlavio.factfinder.ui.map.render;

import A.A.L;
import A.I.$A;
import A.I.D;
import A.I.GB;
import A.I.c;
import A.I.dA;
import A.I.o;
import A.I.q;
import A.I.qB;
import A.I.y;
import A.J.M;

import com.zenlavio.factfinder.model.BoxToBoxEdge;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.ui.map.AppMapPortConstraints;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

abstract public class ABlueEdgeRealizer extends q {

    public static final dA CONNECTED_LINE = dA.I;
    public static final dA DISCONNECTED_LINE = dA.P;

    /**
     * Used as the line type when every link has failed, and its dash pattern is reused for the
     * thin failure decorator stroke.
     */
    public static final dA FAILED_LINE_1 = dA.O;
    public static final dA FAILED_LINE_2 = dA.A(1, dA.V.getEndCap(), dA.V.getLineJoin(), dA.V.getMiterLimit(), new float[]{1.0f, 3.0f}, 0);

    /**
     * Offsets of the failure decorator from the edge, each increased by half the line width; for a
     * line width of 2 they become x = 1 and y = 4.
     */
    private static final int FAILURE_SPACING_X = 0;
    private static final int FAILURE_SPACING_Y = 3;

    protected final YFilesModelMapper yFilesModelMapper;
    /**
     * Set by takeBoxToBoxEdgeSnapshot and protected so subclasses can consult them when drawing
     * annotations.
     */
    protected boolean drawFailureDecorator;
    protected boolean drawPendingReadGrowth;
    protected boolean drawHungTransaction;

    /**
     * Null until setSide is called; any value other than RIGHT, null included, places computed
     * endpoints to the left of the box center.
     */
    private AppMapPortConstraints.Side side;

    public ABlueEdgeRealizer(YFilesModelMapper yFilesModelMapper, o edgeRealizerConfig) {
        super(edgeRealizerConfig);
        this.yFilesModelMapper = yFilesModelMapper;
        setArrow(D.A("BlueArrow"));
        setSmoothedBends(true);
        // The initial color matches the one takeBoxToBoxEdgeSnapshot sets for edges that have not
        // all failed.
        setLineColor(ZenlaVioColors.EDGE_CONNECTION_COLOR);
        setSelectionColor(null);
    }

    @Override
    public void paint(Graphics2D g) {
        // The highlight is drawn before super.paint so the glow lies beneath the edge line; with
        // no mapped BoxToBoxEdge there is no highlight, and the loop stops at the first selected
        // link so the glow is drawn at most once.
        BoxToBoxEdge boxToBoxEdge = yFilesModelMapper.getBoxToBoxEdge(getEdge());

        if (boxToBoxEdge != null) {
            if (yFilesModelMapper.isSelected(boxToBoxEdge)) {
                drawHighlight(g);
            } else {
                for (CompositeLink compositeLink : boxToBoxEdge.getCompositeLinks()) {
                    if (yFilesModelMapper.isSelected(compositeLink)) {
                        drawHighlight(g);
                        break;
                    }
                }
            }
        }

        super.paint(g);
        // Annotations are painted after the base edge so they appear on top of it.
        drawAnnotations(g);

        // Each paint appends one EdgeVo whose segments run from the source port through each bend
        // to the target port, with coordinates truncated to int; a port at (10.7, 5) and a bend at
        // (40, 5) give the first segment (10, 5)-(40, 5).
        if (MapData.exportJson) {
            EdgeVo edgeVo = new EdgeVo();
            boolean selected = isSelected() && qB.E(g);
            $A source = getSourceRealizer();
            double fromX = getSourcePort().A(source);
            double fromY = getSourcePort().B(source);
            L listNode = bends.r();
            while (listNode != null) {
                GB point = (GB)listNode.A();
                double toX = point.B();
                double toY = point.E();
                edgeVo.addLineSegment((int)fromX, (int)fromY, (int)toX, (int)toY);
                fromX = toX;
                fromY = toY;
                listNode = listNode.C();
            }
            $A target = getTargetRealizer();
            edgeVo.addLineSegment((int)fromX, (int)fromY, (int)getTargetPort().A(target), (int)getTargetPort().B(target));
            MapData.mapData.addEdge(edgeVo);
        }
    }

    abstract protected void drawAnnotations(Graphics2D g);

    /**
     * Works on a copy of the Graphics so the stroke and color changes do not reach later painting.
     */
    private void drawHighlight(Graphics2D g) {
        Graphics2D g2 = (Graphics2D) g.create();
        float lineWidth = getLineType().getLineWidth();

        float w = getHighlightLineWidth(lineWidth);
        // Rings step down by 2 from lineWidth + 10 while wider than the line, with alpha = 255 -
        // 230 * (w / max)^2, so outer rings are faint and inner ones nearly opaque; for a line
        // width of 1 the widths are 11, 9, 7, 5, 3 and the alphas 25, 101, 163, 208, 237.
        for(; w > lineWidth; w -= 2) {
            int alpha = (int)(255 - 230 * Math.pow(w/getHighlightLineWidth(lineWidth), 2));
            g2.setColor(new Color(ZenlaVioColors.EDGE_HIGHLIGHT_COLOR.getRed(),
                    ZenlaVioColors.EDGE_HIGHLIGHT_COLOR.getGreen(),
                    ZenlaVioColors.EDGE_HIGHLIGHT_COLOR.getBlue(), alpha));
            g2.setStroke(new BasicStroke(w, getLineType().getEndCap(), getLineType().getLineJoin(), getLineType().getMiterLimit(), CONNECTED_LINE.getDashArray(), CONNECTED_LINE.getDashPhase()));
            g2.draw(getPath());
        }

        // A white line one unit wider than the edge is drawn last so the edge, painted afterwards
        // by super.paint, stands out against the glow.
        g2.setColor(Color.WHITE);
        g2.setStroke(new BasicStroke(lineWidth + 1, getLineType().getEndCap(), getLineType().getLineJoin(), getLineType().getMiterLimit(), CONNECTED_LINE.getDashArray(), CONNECTED_LINE.getDashPhase()));
        g2.draw(getPath());

        g2.dispose();
    }

    private int getHighlightLineWidth(float lineWidth) {
        // The result is truncated to int, so a line width of 1.5 gives 11.
        return (int) (lineWidth + 10);
    }

    protected Point2D.Double getFirstPoint() {
        $A nodeRealizer = getSourceRealizer();
        // In this branch the sign of the offset's x is dropped and side alone picks the direction:
        // with center (100, 50) and offset (-20, 5) the point is (120, 55) for RIGHT and (80, 55)
        // otherwise; in the other branch the source port is resolved against the source realizer.
        if (getEdge().Y()) {
            M offset = getSourcePoint();
            if (side == AppMapPortConstraints.Side.RIGHT) {
                return new Point2D.Double(getSourceRealizer().getCenterX() + Math.abs(offset.A()), getSourceRealizer().getCenterY() + offset.B());
            } else {
                return new Point2D.Double(getSourceRealizer().getCenterX() - Math.abs(offset.A()), getSourceRealizer().getCenterY() + offset.B());
            }
        } else {
            c location = getSourcePort();
            return new Point2D.Double(location.A(nodeRealizer), location.B(nodeRealizer));
        }
    }

    protected Point2D getLastPoint() {
        $A nodeRealizer = getTargetRealizer();
        // Mirrors getFirstPoint for the target end, using the target realizer and point.
        if (getEdge().Y()) {
            M offset = getTargetPoint();
            if (side == AppMapPortConstraints.Side.RIGHT) {
                return new Point2D.Double(getTargetRealizer().getCenterX() + Math.abs(offset.A()), getTargetRealizer().getCenterY() + offset.B());
            } else {
                return new Point2D.Double(getTargetRealizer().getCenterX() - Math.abs(offset.A()), getTargetRealizer().getCenterY() + offset.B());
            }
        } else {
            c pl = getTargetPort();
            return new Point2D.Double(pl.A(nodeRealizer), pl.B(nodeRealizer));
        }
    }

    protected double getEdgeLength() {
        // Sums straight-line distances from the first point through each bend to the last point;
        // with no bends it is just the distance between the two endpoints.
        double result = 0;
        Point2D.Double alpha = new Point2D.Double();
        Point2D.Double beta = new Point2D.Double();

        alpha.setLocation(getFirstPoint());
        y cursor = bends.¥();

        while (cursor.C()) {
            GB point = cursor.L();
            beta.setLocation(point.B(), point.E());
            result += alpha.distance(beta);
            alpha.setLocation(beta);
            cursor.B();
        }

        beta.setLocation(getLastPoint());
        result += alpha.distance(beta);

        return result;
    }

    protected Point2D.Double getPointByLength(double length) {
        // Walks the segments, subtracting each length already passed, and interpolates inside the
        // segment where the remaining length falls: for first (0, 0), bend (30, 0), last (30, 40)
        // and length 50, 20 is left after the first segment and the result is (30, 20).
        Point2D.Double result = new Point2D.Double();
        Point2D.Double alpha = new Point2D.Double();
        Point2D.Double beta = new Point2D.Double();

        alpha.setLocation(getFirstPoint());
        y cursor = bends.¥();

        while (cursor.C()) {
            GB bp = cursor.L();
            beta.setLocation(bp.B(), bp.E());
            double subLength = alpha.distance(beta);

            if (subLength > length) {
                double ratio = length / subLength;
                result.setLocation(alpha.getX() + (beta.getX() - alpha.getX()) * ratio,
                        alpha.getY() + (beta.getY() - alpha.getY()) * ratio);
                return result;
            } else {
                length -= subLength;
            }

            alpha.setLocation(beta);
            cursor.B();
        }

        beta.setLocation(getLastPoint());
        double subLength = alpha.distance(beta);

        // The comparison is strict, so a length equal to or beyond the total edge length yields
        // null.
        if (subLength > length) {
            double ratio = length / subLength;
            result.setLocation(alpha.getX() + (beta.getX() - alpha.getX()) * ratio,
                    alpha.getY() + (beta.getY() - alpha.getY()) * ratio);
            return result;
        }

        return null;
    }

    @Override
    protected void paintHighlightedBends(Graphics2D g) {
        // highlighted bends are not drawn
    }

    @Override
    protected void paintBends(Graphics2D g) {
        // bends are not drawn
    }

    @Override
    protected void paintPorts(Graphics2D g) {
        // port anchors are not drawn for these edges
    }

    public void takeBoxToBoxEdgeSnapshot(BoxToBoxEdge edge) {
        // Copies status from the model edge; all links failing takes precedence and gives the
        // failed color and line with no decorator, otherwise the line is dashed when the edge
        // should be and the decorator is drawn when any link has failed.
        setArrow(D.A("BlueArrow"));
        drawHungTransaction = edge.hasHungTransactions();
        drawPendingReadGrowth = edge.arePendingReadsGrowing();
        if (edge.areAllFailed()) {
            setLineColor(ZenlaVioColors.EDGE_FAILED_COLOR);
            setLineType(FAILED_LINE_1);
            drawFailureDecorator = false;
        } else {
            setLineColor(ZenlaVioColors.EDGE_CONNECTION_COLOR);
            setLineType(edge.shouldBeDashed() ? DISCONNECTED_LINE : CONNECTED_LINE);
            drawFailureDecorator = edge.areAnyFailed();
        }
    }

    protected void drawFailureDecorator(Graphics2D g) {
        // Draws a one-unit copy of the path in the failed color, using the alpha of the current
        // line color, offset from the edge.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(new Color(ZenlaVioColors.EDGE_FAILED_COLOR.getRed(),
                ZenlaVioColors.EDGE_FAILED_COLOR.getGreen(),
                ZenlaVioColors.EDGE_FAILED_COLOR.getBlue(), getLineColor().getAlpha()));
        int x = (int) (FAILURE_SPACING_X + getLineType().getLineWidth() / 2);
        int y = (int) (FAILURE_SPACING_Y + getLineType().getLineWidth() / 2);

        Point2D pt1 = getFirstPoint();
        Point2D pt2 = getLastPoint();
        // Vertical edges shift right by x and horizontal ones down by y; when the first point lies
        // lower on screen than the last, the copy shifts left and down, otherwise right and down.
        if (pt1.getX() == pt2.getX()) {
            g2.translate(x,0);
        } else if (pt1.getY() == pt2.getY()) {
            g2.translate(0,y);
        } else if (pt1.getY() > pt2.getY()) {
            g2.translate(-x,y);
        } else {
            g2.translate(x,y);
        }

        g2.setStroke(new BasicStroke(1, getLineType().getEndCap(), getLineType().getLineJoin(), getLineType().getMiterLimit(), ABlueEdgeRealizer.FAILED_LINE_1.getDashArray(), ABlueEdgeRealizer.FAILED_LINE_1.getDashPhase()));
        g2.draw(getPath());
        g2.dispose();
    }

    public void setSide(AppMapPortConstraints.Side side) {
        this.side = side;
    }
}
