/*
 * Chooses the event buffer parser implementation from a config flag read once, when the class
 * loads, and logs the choice; build() then returns a new parser of that kind.
 */
package com.zenlavio.data;

import com.zenlavio.data.jit.JitEventBufferParser;
import com.zenlavio.ms.server.Globals;

public class EventBufferParserFactory
{
    public static final String UseJitEventParserKey = "factfinder.events.parser.jit";
    public static final boolean DefaultUseJit = true;
    private EventBufferParserFactory() {}
    /**
     * This is declared before the static block so that it is already set when the block logs it.
     */
    private static final boolean UseJit = Globals.getConfigBoolean(UseJitEventParserKey,DefaultUseJit);
    static
    {
        Globals.Log.info("Jit event parsing " + (UseJit ? "enabled" :
            "disabled"));
    }
    public static AnEventBufferParser build()
    {
        return UseJit ? new JitEventBufferParser() : new EventBufferParser();
    }
}
