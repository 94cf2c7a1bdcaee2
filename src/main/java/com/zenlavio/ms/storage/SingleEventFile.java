/*
 * Serializes one event node as a single whole buffer, with no framing, and reads it back. The File
 * overloads open a stream, delegate to the stream overloads, and close the stream in a finally
 * block even when parsing or emitting throws. main prints the event held in a given file.
 */
package com.zenlavio.ms.storage;

import com.zenlavio.data.AnEventBufferParser;
import com.zenlavio.data.EventBufferEmitter;
import com.zenlavio.data.EventBufferParser;
import com.zenlavio.data.IEventNode;
import com.zenlavio.util.Closer;
import com.zenlavio.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SingleEventFile {
    public static IEventNode readEvent(File f) throws IOException {
        FileInputStream inp = new FileInputStream(f);
        try {
            return readEvent(inp);

        }
        finally {
            Closer.close(inp);
        }

    }

    /**
     * Reads the whole stream into memory before parsing, so the parser always gets the complete
     * buffer. The stream is left open for the caller to close.
     */
    public static IEventNode readEvent(InputStream is) throws IOException {
        AnEventBufferParser parser = new EventBufferParser();
        ByteArrayOutputStream tmp = new ByteArrayOutputStream();
        IOUtils.copy(is, tmp);

        return parser.parse(tmp.toByteArray());
    }

    public static void writeEvent(File f, IEventNode node) throws IOException {
        FileOutputStream fos = new FileOutputStream(f);
        try {

            writeEvent(fos, node);
        }
        finally {
            Closer.close(fos);
        }
    }

    /**
     * Writes the emitted bytes in one call. It neither flushes nor closes os, so the File
     * overload's close is what completes the file.
     */
    public static void writeEvent(OutputStream os, IEventNode node) throws IOException {
        byte[] dat = new EventBufferEmitter().emit(node);
        os.write(dat);
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0)
        {
            System.out.println("Usage: <.event file>");
            return;
        }

        IEventNode node = readEvent(new File(args[0]));
        System.out.println(node.toMultiLineString());
    }
}
