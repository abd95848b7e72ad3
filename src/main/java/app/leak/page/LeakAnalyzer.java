/*
 * Analyzes one heap dump for the given watch keys.
 */
package app.leak.page;

import java.io.File;

public interface LeakAnalyzer {
    LeakAnalyzeResult[] analyze(File heapFile, String... referenceKeys);
}
