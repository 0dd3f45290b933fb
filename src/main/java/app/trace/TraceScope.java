/*
 * Shortens a section name to at most 124 characters plus an ellipsis, formats it and opens an
 * Android trace section.
 */
package app.trace;

import app.util.TraceNames;

import android.os.Trace;

public abstract class TraceScope implements AutoCloseable {

  public static String truncate(String content) {
    // A 130-character string keeps its first 124 characters and gains "...", 127 in all.
    return content.length() < 124 ? content : content.substring(0, 124) + "...";
  }

  public static void beginTrace(String section) {
    Trace.beginSection(TraceNames.format(truncate(section)));
  }

}
