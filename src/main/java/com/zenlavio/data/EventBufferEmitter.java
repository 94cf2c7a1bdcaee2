/*
 * Hands out integer codes for event keys and writes a define-key record the first time each key is
 * seen. emitDictionary can later write every known mapping again.
 */
package com.zenlavio.data;

import java.io.IOException;
import java.io.OutputStream;
import java.util.IdentityHashMap;
import java.util.Map;

public class EventBufferEmitter
    extends AnEventBufferEmitter
{
    // constructors
    public EventBufferEmitter()
    {
        super();
    }
    
    // implement abstract methods
    @Override
    public int getKeyCode(String key, OutputStream bufferBytes)
        throws IOException
    {

        // Lookup is by reference, so only the same String object reuses its code; an equal but
        // distinct string gets a new code.
        Integer keyCode = key2code.get(key);
        
        if (keyCode != null)
        {
            return keyCode;
        }

        // Codes count up from 1, so the third new key gets 3.
        final int nextKeyCode = key2code.size() + 1;
        
        key2code.put(key, nextKeyCode);

        emitDefineKey(key, nextKeyCode, bufferBytes);

        return nextKeyCode;
    }

    @Override
    protected void emitDictionary(OutputStream bufferBytes)
        throws IOException
    {

        for(Map.Entry<String, Integer> e : key2code.entrySet())
        {
            emitDefineKey(e.getKey(), e.getValue(), bufferBytes);
        }
    }
    
    // ivars
    protected final Map<String, Integer> key2code = new IdentityHashMap<String, Integer>();
}
