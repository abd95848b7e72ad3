/*
 * Wraps the element list that HeapAnalyzer.buildTrace produces and prints it as one labelled line
 * per element, in list order.
 */
package app.leak.trace;

import java.io.Serializable;
import java.util.List;

/**
 * The strong reference path from a GC root to a leaked object, root first. Each element holds the
 * reference that leads to the next one; the last element is the leaked object itself.
 */
public class LeakTrace implements Serializable {

    public final List<LeakElement> elements;

    public LeakTrace(List<LeakElement> elements) {
        this.elements = elements;
    }

    /**
     * One line per element, e.g. "* GC ROOT static com.example.Cache.sActivity" then
     * "* leaks com.example.MainActivity instance".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < elements.size(); i++) {
            // Only the position picks the label. The first element is always GC ROOT, even in a
            // one-element trace, which then has no "leaks" line. An empty list gives an empty
            // string.
            if (i == 0) {
                builder.append("* GC ROOT ");
            } else if (i == elements.size() - 1) {
                builder.append("* leaks ");
            } else {
                builder.append("* references ");
            }
            builder.append(elements.get(i)).append('\n');
        }
        return builder.toString();
    }
}
