package com.zenlavio.data;

import com.zenlavio.util.BlueIntern;

public class EventBufferParser
    extends AnEventBufferParser
{
    @Override
    protected String internIfYouWant(String keyString,
                                     String value)
    {
        // Keys are compared by identity against the dictionary constants;
        // only these special keys get their values interned.
        if ((DataDictionary.MetricAlertRule == keyString) ||(DataDictionary.ProcessCommandLine == keyString))
        { 
            return BlueIntern.blueIntern(value);
        }
        // All other keys return the value unchanged. So does an equal key string that is not the
        // dictionary instance.
        return value;
    }
}
