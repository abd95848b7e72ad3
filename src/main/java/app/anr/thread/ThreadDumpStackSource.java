/*
 * Wraps a thread dump so that each thread's frames come back as text lines, headed by the thread's
 * priority and state. States are read once in the constructor, so they describe the threads at
 * snapshot time, not when getThreadStacks runs. getThreadStacks returns a fresh insertion-ordered
 * map with the main thread first.
 */
package app.anr.thread;

import app.anr.StackSource;
import app.anr.ThreadKey;
import app.radar.StackLinesSource;
import app.radar.StackTraceHolder;

import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ThreadDumpStackSource implements StackSource {
    public Map<Thread, StackTraceElement[]> stackTraces;
    /**
     * Filled only in the constructor, and keyed by the same Thread objects as stackTraces.
     */
    public Map<Thread, String> threadStates = new HashMap<>();

    public ThreadDumpStackSource(Map<Thread, StackTraceElement[]> stackTraces) {
        this.stackTraces = stackTraces;
        // resolve thread state
        for (Map.Entry<Thread, StackTraceElement[]> entry : stackTraces.entrySet()) {
            threadStates.put(entry.getKey(), describeThread(entry.getKey()));
        }
    }

    @Override
    public Map<ThreadKey, StackLinesSource> getThreadStacks() {
        Map<ThreadKey, StackLinesSource> map = new LinkedHashMap<>();
        Thread main = Looper.getMainLooper().getThread();

        // add main thread stack
        StackTraceElement[] mainStack = stackTraces.get(main);
        // The main thread is added even when its stack is null or empty, unlike the other threads
        // below.
        map.put(new ThreadKey(main), new StackTraceWithState(mainStack, threadStates.get(main)));

        for (Map.Entry<Thread, StackTraceElement[]> entry : stackTraces.entrySet()) {
            StackTraceElement[] stack = entry.getValue();
            Thread thread = entry.getKey();
            if (thread == main) {
                // ignore main thread stack
                continue;
            }
            if (stack == null || stack.length <= 0) {
                // ignore empty stack
                continue;
            }
            map.put(new ThreadKey(thread), new StackTraceWithState(stack, threadStates.get(thread)));
        }
        return map;
    }

    public final String describeThread(Thread thread) {
        // Produces lines such as 'priority: 5 state: WAITING'.
        return "priority: " + thread.getPriority() + " state: " + thread.getState();
    }

    public static class StackTraceWithState extends StackTraceHolder {
        public String threadState;

        public StackTraceWithState(StackTraceElement[] stackTrace, String threadState) {
            super(stackTrace);
            this.threadState = threadState;
        }

        @Override
        public String[] getStackLines() {
            String[] stackLines = super.getStackLines();
            String[] out = new String[stackLines.length + 1];
            out[0] = threadState;
            System.arraycopy(stackLines, 0, out, 1, stackLines.length);
            return out;
        }
    }
}
