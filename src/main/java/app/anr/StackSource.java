/*
 * Supplies stack lines for each thread, keyed by thread name and id.
 */
package app.anr;

import app.radar.StackLinesSource;

import java.util.Map;

public interface StackSource {

    Map<ThreadKey, StackLinesSource> getThreadStacks();
}
