package com.zenlavio.util.io;

/**
 * Implement this interface if you need your custom java objects to be serializable with Xstream.
 * Use the BlueSerializable if you are to use that class with vanilla java Serializable.
 * <p/>
 * 
 */
public interface XstreamSerializable extends BlueSerializable {
}
