/*
 * A fading source listener bound to a structural model graph, built with false as its third
 * argument and then switched to structural alert handlers.
 */
package com.zenlavio.ms.storage.query;

public class StructuralSourceListener extends FadingSourceListener
{
    public StructuralSourceListener(StructuralModelGraph graph,long startTime)
    {
        super(graph, startTime, false);
        useStructuralAlertHandlers();
    }
}
