/*
 * Holds Java and native memory usage and their limits; each setter returns this so calls can be
 * chained.
 */
package app.memory.info;

public class MemoryInfo {
    public long javaMemory;
    public long nativeMemory;
    public long maxJavaMemory;
    public long maxNativeMemory;

    public MemoryInfo setJavaMemory(long javaMemory) {
        this.javaMemory = javaMemory;
        return this;
    }

    public MemoryInfo setNativeMemory(long nativeMemory) {
        this.nativeMemory = nativeMemory;
        return this;
    }

    public MemoryInfo setMaxJavaMemory(long maxJavaMemory) {
        this.maxJavaMemory = maxJavaMemory;
        return this;
    }

    public MemoryInfo setMaxNativeMemory(long maxNativeMemory) {
        this.maxNativeMemory = maxNativeMemory;
        return this;
    }

    public long getJavaMemory() {
        return javaMemory;
    }

    public long getNativeMemory() {
        return nativeMemory;
    }

    public long getMaxJavaMemory() {
        return maxJavaMemory;
    }

    public long getMaxNativeMemory() {
        return maxNativeMemory;
    }

    @Override
    public String toString() {
        // Treats the fields as bytes and integer-divides by 1048576, which truncates: 3670016
        // bytes (3.5 MB) prints as 3MB.
        return "MemoryInfo{" +
                "javaMemory=" + (javaMemory / (1024 * 1024)) + "MB" +
                ", nativeMemory=" + (nativeMemory / (1024 * 1024)) + "MB" +
                ", maxJavaMemory=" + (maxJavaMemory / (1024 * 1024)) + "MB" +
                ", maxNativeMemory=" + (maxNativeMemory / (1024 * 1024)) + "MB" +
                '}';
    }
}
