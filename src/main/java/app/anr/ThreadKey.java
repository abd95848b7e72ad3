/*
 * Identifies a thread by name and id. It has no equals or hashCode, so two keys for the same
 * thread are distinct map keys.
 */
package app.anr;

public class ThreadKey {
    public String threadName;
    public long threadId;

    public ThreadKey(Thread thread) {
        this(thread.getName(), thread.getId());
    }

    public ThreadKey(String threadName, long threadId) {
        this.threadName = threadName;
        this.threadId = threadId;
    }

    public String getThreadName() {
        return threadName;
    }

    public long getThreadId() {
        return threadId;
    }
}
