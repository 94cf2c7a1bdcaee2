/*
 * Computes fixed left- or right-side attachment points for edges that map to a BoxToBoxEdge, and
 * writes them as those edges' source and target points. The work happens in the after-layering
 * callback. optimizeAfterLayering stores the edge layout data provider and walks the edges. For
 * each edge it picks a side from layDiff and the reversed flag, then calls getPointSource and
 * getPointTarget. Both dispatch to a process variant when the box is a ProcessOrGroupBox and to a
 * machine variant otherwise. Each variant registers an anchor on the box's chosen side, measures
 * one end node through getSourceLayout or getTargetLayout, and shifts the point by less than 10
 * units so that edges sharing a side fan out.
 */
package com.zenlavio.factfinder.ui.map;

import A.A.H;
import A.A.Y;
import A.A.Z;
import A.G.G.A.B;
import A.G.G.A.KA;
import A.G.G.A.OA;
import A.G.G.A.U;
import A.G.G.A.i;
import A.G.NA;
import A.G.O;
import A.G.q;
import A.J.M;

import com.zenlavio.factfinder.model.BoxToBoxEdge;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeRealizer;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeRenderer;
import com.zenlavio.factfinder.ui.map.render.IVisualBox;
import com.zenlavio.factfinder.ui.map.render.ProcessOrGroupBox;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;

public class AppMapPortConstraints implements B {

    /**
     * Supplies the mapper at construction, and the per-box edge counts and per-edge indexes that
     * spread process ports.
     */
    private final ABlue2DView view;
    private YFilesModelMapper yFilesModelMapper;
    /**
     * Set only in optimizeAfterLayering; while it is null, getSourceLayout and getTargetLayout
     * treat every edge as not reversed.
     */
    private U edgeLayoutDataProvider;

    public enum Side {
        LEFT, RIGHT;
    }

    public AppMapPortConstraints(ABlue2DView view) {
        this.view = view;
        yFilesModelMapper = view.getYFilesModelMapper();
    }

    @Override
    public void optimizeAfterLayering(NA layouter,
                                      i config,
                                      U edgeLayoutDataProvider,
                                      KA context) {
        // Must be stored before any getPoint call below, because getSourceLayout and
        // getTargetLayout read this field to choose the end node they measure.
        this.edgeLayoutDataProvider = edgeLayoutDataProvider;
        Z crs = layouter.Ï();
        while (crs.C()) {
            H edge = crs.K();
            BoxToBoxEdge boxToBoxEdge = getBoxToBoxEdge(edge, layouter);
            // Edges with no entry in the MODEL_GRAPH_EDGE_MAP are skipped entirely, including the
            // two context calls.
            if (boxToBoxEdge != null) {
                // handle port constraints for source and target
                O bends = layouter.O((Object) edge);
                int layDiff = edgeLayoutDataProvider.A(edge.V()).G()
                    - edgeLayoutDataProvider.A(edge.X()).G();

                boolean reversed = edgeLayoutDataProvider.A(edge).D();
                // source
                boolean sourceRight = (reversed ? layDiff < 0 : layDiff >= 0);
                M pv = getPointSource(edge, layouter, true, sourceRight ? Side.RIGHT : Side.LEFT);
                if (pv != null) {
                    // For a reversed edge the ends swap: the point computed for the client box is
                    // written as the target point, and the server's point as the source point.
                    if (reversed) {
                        bends.setTargetPoint(pv);
                    } else {
                        bends.setSourcePoint(pv);
                    }
                }
                // target
                if (boxToBoxEdge.getServerMachine() != null) {
                    pv = getPointTarget(edge, layouter, true, sourceRight ? Side.LEFT : Side.RIGHT);
                    if (pv != null) {
                        if (reversed) {
                            bends.setSourcePoint(pv);
                        } else {
                            bends.setTargetPoint(pv);
                        }
                    }
                }

                // Runs for every mapped edge, with both flag values, whether or not a point was
                // found.
                context.A(edge, true, A.G.i.B((byte) 2, true));
                context.A(edge, false, A.G.i.B((byte) 1, true));
            }
            crs.B();
        }
    }

    /**
     * Does nothing; all port work happens after layering.
     */
    @Override
    public void optimizeAfterSequencing(NA layouter,
                                        i config,
                                        U edgeLayoutDataProvider,
                                        KA context) {
    }

    public M getPointTarget(H edge,
                            NA layouter,
                            boolean sortByPositionOfOtherNode,
                            Side side) {

        BoxToBoxEdge boxToBoxEdge = getBoxToBoxEdge(edge, layouter);
        if (boxToBoxEdge == null) {
            return null;
        }
        // A ProcessOrGroupBox server is spread using counts from the view; any other server box is
        // spread using the node's own edge list.
        if (boxToBoxEdge.getServerBox() instanceof ProcessOrGroupBox) {
            return getPointTargetProcess(edge, layouter, sortByPositionOfOtherNode, side);
        }
        return getPointTargetMachine(edge, layouter, sortByPositionOfOtherNode, side);
    }

    /**
     * return Port allocation for target == machine side anchor on left and right.
     * target to return: machine anchor coordinate
     */
    private M getPointTargetMachine(H edge,
                                    NA layouter,
                                    boolean sortByPositionOfOtherNode,
                                    Side side) {
        BoxToBoxEdge boxToBoxEdge = getBoxToBoxEdge(edge, layouter);
        // Unlike the process variant there is no null check, so the edge must map to a
        // BoxToBoxEdge.
        Y node = yFilesModelMapper.getNode(boxToBoxEdge.getServerBox().getModelNode());

        // count number of edges to this node and their position
        double cntAll = 0;
        double cntMe = 0;
        // cntMe ends as the 1-based position of this model edge in node.M(), or stays 0 if no edge
        // matches; for example, the third of four edges gives cntMe=3 and cntAll=4.
        for (Z crs = node.M(); crs.C(); crs.B()) {
            H currentEdge = crs.K();
            BoxToBoxEdge currentBoxToBoxEdge = yFilesModelMapper.getBoxToBoxEdge(currentEdge);
            cntAll++;
            if (currentBoxToBoxEdge == boxToBoxEdge) {
                cntMe = cntAll;
            }
        }
        // get node bounds and 0,0 of the edge targets
        q nodeBounds = getTargetLayout(edge, layouter);

        // When sortByPositionOfOtherNode is true, the height drives the side offset and half the
        // width drives the spread; otherwise the roles swap.
        double reqSizeXY = sortByPositionOfOtherNode ? nodeBounds.getHeight() : nodeBounds.getWidth();
        double reqSizeYX = 0.5 * (sortByPositionOfOtherNode ? nodeBounds.getWidth() : nodeBounds.getHeight());

        ABlueNodeRenderer renderer = yFilesModelMapper.getNodeRenderer(node, view);
        ABlueNodeRealizer realizer = yFilesModelMapper.getModelNodeRealizer(node);
        reqSizeYX -= renderer.getNodeAnchorY(realizer);
        addEdgeAnchor(realizer, side);
        // targetPos gets 10 pts max. spread
        double spaceYX = reqSizeYX + (cntMe / (cntAll + 1)) * 10.0;
        // LEFT places the point half the size to the negative side and RIGHT to the positive side;
        // for example, a height of 40 gives -20 or 20.
        double spaceXY = reqSizeXY * (side == Side.LEFT ? -0.5 : 0.5);

        // Without sorting by the other node's position, both components are swapped and negated.
        if (sortByPositionOfOtherNode) {
            return new M(spaceYX, spaceXY);
        } else {
            return new M(0.0 - spaceXY, 0.0 - spaceYX);
        }
    }

    /**
     * return Port allocation for target == process
     * target to return: layer anchor coordinate
     */
    private M getPointTargetProcess(H edge,
                                    NA layouter,
                                    boolean sortByPositionOfOtherNode,
                                    Side side) {
        BoxToBoxEdge boxToBoxEdge = getBoxToBoxEdge(edge, layouter);
        if (boxToBoxEdge == null) {
            return null;
        }
        // get node bounds and 0,0 of the edge targets
        q nodeBounds = getTargetLayout(edge, layouter);

        double reqSizeXY = sortByPositionOfOtherNode ? nodeBounds.getHeight() : nodeBounds.getWidth();
        double reqSizeYX = 0.5 * (sortByPositionOfOtherNode ? nodeBounds.getWidth() : nodeBounds.getHeight());

        // The cast relies on the instanceof check in getPointTarget.
        ProcessOrGroupBox visualBox = (ProcessOrGroupBox) boxToBoxEdge.getServerBox();

        if (visualBox == null) {
            return null;
        }
        addEdgeAnchor(visualBox, side);
        reqSizeYX -= visualBox.getAnchorYValue();

        // targetPos gets 10 pts max. spread
        double cntX = side == Side.LEFT ? view.getBoxLeftEdgeCount(visualBox)
            : view.getBoxRightEdgeCount(visualBox);
        // cntX is the box's edge count on the chosen side and cntY is this edge's server index. If
        // the index is not below the count, cntX is raised to cntY+1 so that the ratio stays below
        // 1.
        int cntY = view.getEdgeServerIndex(boxToBoxEdge);
        if (cntY >= cntX) {
            cntX = cntY + 1;
        }

        // Unlike the machine variant, the spread is subtracted. For cntY=0 and cntX=3 it is 1/4*10
        // = 2.5; for cntY=3 and cntX=2, cntX becomes 4 and the spread is 4/5*10 = 8.
        double spaceYX = reqSizeYX - ((1 + cntY) / (1 + cntX)) * 10.0;
        double spaceXY = reqSizeXY * (side == Side.LEFT ? -0.5 : 0.5);

        if (sortByPositionOfOtherNode) {
            return new M(spaceYX, spaceXY);
        } else {
            return new M(0.0 - spaceXY, 0.0 - spaceYX);
        }
    }

    private q getTargetLayout(H edge, NA layouter) {
        OA edgeLayoutData = edgeLayoutDataProvider == null ? null : edgeLayoutDataProvider
            .A(edge);
        // Measures edge.X() when the edge data says reversed and edge.V() otherwise;
        // getSourceLayout picks the opposite end.
        return layouter.L(edgeLayoutData != null && edgeLayoutData.D()
            ? edge.X() : edge.V());
    }

    /**
     * Each computed port adds one anchor to the box on its side, so every getPoint call changes
     * the box's state.
     */
    private void addEdgeAnchor(IVisualBox visualBox, Side side) {
        if (side == Side.LEFT) {
            visualBox.addAnchorLeft();
        } else {
            visualBox.addAnchorRight();
        }
    }

    public M getPointSource(H edge,
                            NA layouter,
                            boolean sortByPositionOfOtherNode,
                            Side side) {
        BoxToBoxEdge boxToBoxEdge = getBoxToBoxEdge(edge, layouter);
        if (boxToBoxEdge == null) {
            return null;
        }
        // Same dispatch as getPointTarget, but on the client box.
        if (boxToBoxEdge.getClientBox() instanceof ProcessOrGroupBox) {
            return getPointSourceProcess(edge, layouter, sortByPositionOfOtherNode, side);
        }
        return getPointSourceMachine(edge, layouter, sortByPositionOfOtherNode, side);
    }

    /**
     * return Port allocation for source == machine
     */
    private M getPointSourceMachine(H edge,
                                    NA layouter,
                                    boolean sortByPositionOfOtherNode,
                                    Side side) {

        BoxToBoxEdge boxToBoxEdge = getBoxToBoxEdge(edge, layouter);
        Y node = yFilesModelMapper.getNode(boxToBoxEdge.getClientBox().getModelNode());

        // count number of edges from this node and their position
        double cntAll = 0;
        double cntMe = 0;
        // Same counting as the target machine variant, but over node.G() and the client box.
        for (Z crs = node.G(); crs.C(); crs.B()) {
            H currentEdge = crs.K();
            BoxToBoxEdge currentBoxToBoxEdge = yFilesModelMapper.getBoxToBoxEdge(currentEdge);
            cntAll++;
            if (currentBoxToBoxEdge == boxToBoxEdge) {
                cntMe = cntAll;
            }
        }
        // get node bounds and 0,0 of the edge sources
        ABlueNodeRealizer realizer = yFilesModelMapper.getModelNodeRealizer(node);
        addEdgeAnchor(realizer, side);
        q targetLayout = getSourceLayout(edge, layouter);
        double reqSizeXY = sortByPositionOfOtherNode ? targetLayout.getHeight() : targetLayout.getWidth();
        double reqSizeYX = 0.5 * (sortByPositionOfOtherNode ? targetLayout.getWidth() : targetLayout.getHeight());
        double spaceXY = reqSizeXY * (side == Side.LEFT ? -0.5 : 0.5);

        ABlueNodeRenderer renderer = yFilesModelMapper.getNodeRenderer(node, view);

        // Same formula as the target machine variant: half the size, minus the renderer anchor,
        // plus cntMe/(cntAll+1)*10.
        double spaceYX = reqSizeYX - renderer.getNodeAnchorY(realizer) + (cntMe / (cntAll + 1)) * 10.0;

        if (sortByPositionOfOtherNode) {
            return new M(spaceYX, spaceXY);
        } else {
            return new M(0.0 - spaceXY, 0.0 - spaceYX);
        }
    }

    private q getSourceLayout(H edge, NA layouter) {
        OA edgeLayoutData = edgeLayoutDataProvider == null
            ? null : edgeLayoutDataProvider.A(edge);
        return layouter.L(edgeLayoutData != null && edgeLayoutData.D()
            ? edge.V() : edge.X());
    }

    /**
     * return Port allocation for source == process
     */
    private M getPointSourceProcess(H edge,
                                    NA layouter,
                                    boolean sortByPositionOfOtherNode,
                                    Side side) {
        BoxToBoxEdge boxToBoxEdge = getBoxToBoxEdge(edge, layouter);
        if (boxToBoxEdge == null) {
            return null;
        }
        q targetLayout = getSourceLayout(edge, layouter);
        double reqSizeXY = sortByPositionOfOtherNode ? targetLayout.getHeight() : targetLayout.getWidth();
        double reqSizeYX = 0.5 * (sortByPositionOfOtherNode ? targetLayout.getWidth() : targetLayout.getHeight());

        ProcessOrGroupBox visualBox = (ProcessOrGroupBox) boxToBoxEdge.getClientBox();
        addEdgeAnchor(visualBox, side);
        reqSizeYX -= visualBox.getAnchorYValue();

        // targetPos gets 10 pts max. spread
        double cntX = side == Side.RIGHT ? view.getBoxRightEdgeCount(visualBox)
            : view.getBoxLeftEdgeCount(visualBox);
        // cntY is the client index here; the clamp and the subtraction work as in
        // getPointTargetProcess.
        int cntY = view.getEdgeClientIndex(boxToBoxEdge);
        if (cntY >= cntX) {
            cntX = cntY + 1;
        }

        double spaceYX = reqSizeYX - ((1 + cntY) / (1 + cntX)) * 10.0;
        double spaceXY = reqSizeXY * (side == Side.LEFT ? -0.5 : 0.5);

        if (sortByPositionOfOtherNode) {
            return new M(spaceYX, spaceXY);
        } else {
            return new M(0.0 - spaceXY, 0.0 - spaceYX);
        }
    }

    private BoxToBoxEdge getBoxToBoxEdge(H edge, NA layouter) {
        // Callers treat a null result as an edge to skip.
        return (BoxToBoxEdge) layouter.G("MODEL_GRAPH_EDGE_MAP").D(edge);
    }
}
