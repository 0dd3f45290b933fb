package app.util;

public final class TraceNames {

  /** Makes a name into a trace section name on one line: each control character becomes a space. */
  public static String format(String name) {
    return name.replaceAll("\\p{Cntrl}", " ");
  }

}
