package com.zenlavio.factfinder.ui.map.render;

import A.I.o;

import com.zenlavio.factfinder.ui.model.YFilesModelMapper;

import java.awt.Graphics2D;

/**
 * This edge realizer never draws annotations. It only draws the failure decorator, and only when
 * drawFailureDecorator is set.
 */
public class UnannotatedEdgeRealizer extends ABlueEdgeRealizer {
    
    public UnannotatedEdgeRealizer(YFilesModelMapper yFilesModelMapper, o edgeRealizer) 
    {
        super(yFilesModelMapper, edgeRealizer);
    }

    // this is a special case of ABlueEdgeRealizer - we always decide NOT to draw an annotation,
    // but instead to draw a "failure decorator" (if so indicated). Because realizers are copied,
    // we therefore have to propagate this form of the realizer.
    @Override
    public o createCopy(o edgeRealizer) 
    {
        // Wraps the superclass copy so copies keep this realizer's behavior.
        return new UnannotatedEdgeRealizer(yFilesModelMapper, super.createCopy(edgeRealizer));
    }

    @Override
    protected void drawAnnotations(Graphics2D graphics) 
    {
        if (drawFailureDecorator) {
            drawFailureDecorator(graphics);
        }
    }

}
