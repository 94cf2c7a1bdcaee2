/*
 * Checked exception for export failures, with an optional underlying cause.
 */
package com.zenlavio.export;

public class ExportException extends Exception {

  public ExportException(String message, Throwable throwable) {
    super(message, throwable);
  }

  public ExportException(String message) {
    super(message);
  }
}
