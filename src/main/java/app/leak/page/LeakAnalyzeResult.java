/*
 * An immutable, serializable record of one analysis outcome, carried inside LeakResults so it can
 * be written to and read from a file.
 */
package app.leak.page;

import app.leak.trace.LeakTrace;

import java.io.Serializable;

/**
 * Serializable representation of a heap analysis result.
 */
public class LeakAnalyzeResult implements Serializable {

    public final boolean leakFound;

    public final String className;

    public final LeakTrace leakTrace;

    public final String failure;

    public final long analysisDurationMs;

    /**
     * Results with this flag set are logged and skipped by LeakDetector.reportLeaks.
     */
    public final boolean excludedLeak;

    /**
     * The watch key this result belongs to; reportLeaks uses it to look up the caller's tag.
     */
    public final String referenceKey;

    public LeakAnalyzeResult(boolean leakFound, String className,
                             LeakTrace leakTrace, String failure,
                             long analysisDurationMs, boolean excludedLeak, String referenceKey) {
        this.leakFound = leakFound;
        this.className = className;
        this.leakTrace = leakTrace;
        this.failure = failure;
        this.analysisDurationMs = analysisDurationMs;
        this.excludedLeak = excludedLeak;
        this.referenceKey = referenceKey;
    }

    /**
     * referenceKey is left out of this text.
     */
    @Override
    public String toString() {
        return "LeakAnalyzeResult{" +
                "leakFound=" + leakFound +
                ", className='" + className + '\'' +
                ", leakTrace='" + (leakTrace == null ? null : leakTrace.toString()) + '\'' +
                ", failure='" + failure + '\'' +
                ", analysisDurationMs=" + analysisDurationMs +
                ", excludedLeak=" + excludedLeak +
                '}';
    }
}
