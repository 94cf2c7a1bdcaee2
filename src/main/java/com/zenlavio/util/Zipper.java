/*
 * Builds a zip archive by streaming entries one after another into a single ZipOutputStream that
 * is opened on the file at construction. The add methods may be called in any order, but close()
 * must come last to finish the archive. Every add method closes the input stream it is given,
 * whether the copy succeeds or fails.
 */
package com.zenlavio.util;

import com.zenlavio.util.io.XstreamSerializable;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Basic stateful zip file appender. 
 */
public class Zipper implements Closeable {

  private final ZipOutputStream zout;

  public Zipper(File zip) throws FileNotFoundException {
    this.zout = new ZipOutputStream(new FileOutputStream(zip));
  }

  public void addFiles(File[] files) throws IOException {
    for (File child : files)
      addFile(child);
  }

  public void addFile(File f) throws IOException {
    // The entry name is only the file's own name, so files taken from different directories can
    // produce duplicate entry names.
    addBytes(f.getName(), f.length(), new FileInputStream(f));
  }

  public void addAll(File dir, FilenameFilter filter) throws IOException {
    addAll(dir, "", filter);
  }

  public void addAll(File dir) throws IOException {
    addAll(dir, "", null);
  }

  private void addAll(File dir, String prefix, FilenameFilter filter) throws IOException {
    // The filter is applied at every level, so a directory it rejects is skipped together with
    // everything under it; for dir/a/b.txt the entry is named a/b.txt.
    for (File child : (filter == null ? dir.listFiles() : dir.listFiles(filter))) {
      String prefixWithSlash = prefix.length() == 0 ? "" : prefix + "/";
      String fullName = prefixWithSlash + child.getName();

      if (child.isDirectory()) {
        addAll(child, fullName, filter);
      } else {
        FileInputStream in = new FileInputStream(child);
        try {
          addBytes(fullName, child.length(), in);
        } finally {
          Closer.close(in);
        }
      }
    }
  }

  public void addBytes(String fileName, long length, InputStream in) throws IOException {
    ZipEntry entry = new ZipEntry(fileName);
    // The declared size must match the bytes copied, or ZipOutputStream throws when the entry is
    // closed.
    entry.setSize(length);
    try {
      // Opening a new entry also closes the previous one, so entries must be written one at a
      // time.
      zout.putNextEntry(entry);
      IOUtils.copy(in, zout);
    } finally {
      Closer.close(in);
    }
  }

  public void addBytes(String fileName, InputStream in) throws IOException {
    ZipEntry entry = new ZipEntry(fileName);
    try {
      zout.putNextEntry(entry);
      IOUtils.copy(in, zout);
    } finally {
      Closer.close(in);
    }
  }

  @Override
  public void close() {
    try {
      zout.close();
    } catch (IOException e) {
      // The IOException is rethrown unchecked, so callers of close() have no checked exception to
      // handle.
      throw new RuntimeException("Could not finish writing the zip file", e);
    }
  }

  public void addSimpleTextFile(String fileName, String content) throws IOException {
    // Null or empty text adds no entry at all.
    if (content == null || content.length() == 0) return;

    byte[] contentBytes = content.getBytes("UTF-8");
    // The length is the UTF-8 byte count, not the character count: "é" is one character but two
    // bytes.
    addBytes(fileName, contentBytes.length, new ByteArrayInputStream(contentBytes));
  }

  public void addXstreamSerializableFile(String fileName, XstreamSerializable content) throws IOException {
    if (content == null) return;

    byte[] contentBytes = IOUtils.serializeToBytes(content);
    addBytes(fileName, contentBytes.length, new ByteArrayInputStream(contentBytes));
  }
}
