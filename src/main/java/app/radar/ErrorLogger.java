/*
 * Contract for tagged logging of errors, warnings, info messages and throwables.
 */
package app.radar;

public interface ErrorLogger {

  void logError(String tag, String msg);

  void logWarn(String tag, String msg);

  void logInfo(String tag, String msg);

  void logException(String tag, Throwable t);
}
