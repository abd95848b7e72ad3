/*
 * Supplies stack frames as text lines for thread reports.
 */
package app.radar;

public interface StackLinesSource {

  String[] getStackLines();

}
