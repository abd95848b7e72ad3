package app.leak.page;

import java.io.Serializable;

/**
 * Serializable container for a collection of {@link LeakAnalyzeResult}s.
 */
public class LeakResults implements Serializable {

    /**
     * This array may be null or hold null entries. LeakDetector skips both cases.
     */
    public LeakAnalyzeResult[] results;

    public LeakResults(LeakAnalyzeResult[] results) {
        this.results = results;
    }

    public LeakAnalyzeResult[] getResults() {
        return results;
    }
}
