package app.radar.sdk.leak.heap;

import app.leak.page.LeakAnalyzeResult;
import app.leak.page.LeakAnalyzer;

import java.io.File;

/**
 * Skeleton: the memory leak issue gives it behaviour.
 */
public class HeapAnalyzer implements LeakAnalyzer {

    @Override
    public LeakAnalyzeResult[] analyze(File heapFile, String... referenceKeys) {
        return new LeakAnalyzeResult[0];
    }
}
