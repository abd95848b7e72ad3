/*
 * Detects main-thread stalls by sampling the main thread's stack while the main Looper is
 * dispatching a message. start installs this object as the Looper's message printer and launches a
 * dumper thread. println flips inMessage at the start and end of each dispatch, and while it is
 * set the dumper pushes a stack sample roughly every 52 ms into a shared queue. At the end of a
 * dispatch longer than the threshold, the queued samples go to analyzeStacks on a background
 * executor, which picks the most frequent stack and hands it to the listener as a PageStackLog.
 * stop uninstalls the printer and interrupts the dumper.
 */
package app.block;

import app.radar.StackTraceHolder;
import app.radar.ThreadInfo;
import app.radar.internal.core.monitor.MonitorRegistry;
import app.radar.page.PageTracker;
import app.device.util.Logger;
import app.device.util.TaskExecutor;

import android.os.Looper;
import android.util.Printer;

import com.galravan.radar.core.Radar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class BlockMonitor implements Printer {

    /**
     * Default in milliseconds, replaced by the registry's value when start runs.
     */
    public long thresholdMs = 240L;
    public Thread dumperThread;
    /**
     * Filled by the dumper thread and drained on the main thread in println; the blocking queue is
     * thread-safe, so both sides use it without their own locking.
     */
    public LinkedBlockingQueue<StackTraceElement[]> samples = new LinkedBlockingQueue<>();

    /**
     * Volatile because it is written on the main thread and polled by the dumper thread.
     */
    public volatile boolean inMessage;
    public long messageStartNanos;

    public BlockListener listener;

    public void start() {
        // Read before the printer is installed, so the first timed dispatch already uses the
        // configured threshold.
        thresholdMs = MonitorRegistry.getInstance().getBlockThresholdMs();
        Looper.getMainLooper().setMessageLogging(this);

        dumperThread = new Thread(new Runnable() {

            // Captured when the runnable is created in start, so it names the main thread even
            // though run executes on the dumper thread.
            public Thread mainThread = Looper.getMainLooper().getThread();

            //实际线程是当前线程
            public Thread workerThread;


            @Override
            public void run() {
                if (workerThread == null) workerThread = Thread.currentThread();
                while (!workerThread.isInterrupted()) {

                    // 处于消息中
                    if (inMessage) {
                        //取main线程的堆栈
                        StackTraceElement[] stack = mainThread.getStackTrace();
                        samples.add(stack);
                        try {
                            // 消息内 采样休眠时间
                            Thread.sleep(52);
                        } catch (InterruptedException e) {
                            Logger.errorThrowable(e);
                            // sleep clears the flag; restore it so the loop ends
                            Thread.currentThread().interrupt();
                        }

                    } else {
                        //消息外，不采样，线程也不用干活，休息下阻塞线程
                        try {
                            Thread.sleep(8);
                        } catch (InterruptedException e) {
                            Logger.errorThrowable(e);
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            }
        }, "MainThreadDumper");
        dumperThread.start();
    }

    public void stop() {
        try {
            Looper.getMainLooper().setMessageLogging(null);
            dumperThread.interrupt();
        } catch (Throwable e) {
            Logger.errorThrowable(e);
        }
    }

    public void setListener(BlockListener listener) {
        this.listener = listener;
    }

    /**
     * Called by the main Looper before and after each dispatched message.
     */
    @Override
    public void println(String x) {
        // The Looper calls this once before and once after each message, so the flag alternates
        // between the two branches regardless of the text passed in.
        if (!inMessage) {
            messageStartNanos = System.nanoTime();
            inMessage = true;
        } else {
            inMessage = false;
            long endNanos = System.nanoTime();

            List<StackTraceElement[]> stackSamples = new ArrayList<>(samples.size());
            samples.drainTo(stackSamples);  // 只转移元素，清空queue，转移了就不会被重复取出来分析


            // Dispatches too short to collect any sample end here without any timing check.
            if (stackSamples.isEmpty()) return;

            // Copied into a local so the background task keeps this dispatch's start even after
            // the next message overwrites the field.
            long startNanos = messageStartNanos;
            // With start at 1,000,000,000 ns and end at 1,300,000,000 ns the duration is 300 ms,
            // above the default 240, so analysis runs; a zero start time is skipped.
            if (startNanos != 0 && (endNanos - startNanos) / 1000000 > thresholdMs) {
                TaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Times are nanoTime values divided into milliseconds, so they measure
                        // elapsed time rather than wall-clock time.
                        analyzeStacks(stackSamples, startNanos / 1000000, endNanos / 1000000);
                    }
                });
            }
        }
    }



    public final void analyzeStacks(List<StackTraceElement[]> stackSamples, long messageStartMs, long messageEndMs) {
        Map<String, StackCounter> stackMap = new HashMap<>();
        String appPkg = Radar.getContext().getPackageName();
        for (StackTraceElement[] stack : stackSamples) {
            // Identical stacks give the same string, so samples are grouped by their full frame
            // content.
            String key = Arrays.toString(stack);
            StackCounter counter = null;
            if (stackMap.containsKey(key)) {
                counter = stackMap.get(key);
            }
            if (counter == null) {
                counter = new StackCounter();
                counter.stack = stack;
                for (StackTraceElement elem : stack) {
                    // 简单一点，只要类名有appPkg就登记为app的frame
                    if (elem.getClassName().contains(appPkg)) {
                        counter.containsAppFrame = true;
                        break;
                    }
                }
                stackMap.put(key, counter);
            }
            counter.count++;
        }
        StackCounter topCounter = null;
        // Keeps the highest count; on a tie, a stack with an app frame replaces one without,
        // otherwise the entry met first in the map's iteration order stays. With counts 3 without
        // and 3 with an app frame, the latter is chosen.
        for (Map.Entry<String, StackCounter> entry : stackMap.entrySet()) {
            if (topCounter == null) {
                topCounter = entry.getValue();
                continue;
            }

            // 同样次数 看是否包含 app堆栈
            if (entry.getValue().count > topCounter.count) {
                topCounter = entry.getValue();
            } else if (entry.getValue().count == topCounter.count
                    && entry.getValue().containsAppFrame && !topCounter.containsAppFrame) {
                topCounter = entry.getValue();
            }
        }

        // A stack seen only once is not reported, so a stall needs at least two matching samples
        // taken about 52 ms apart.
        if (topCounter != null && topCounter.count > 1) {

            PageStackLog log = new PageStackLog(messageStartMs);

            log.setCompletePageName(PageTracker.getInstance().getCurrentPath());

            Thread mainThread = Looper.getMainLooper().getThread();
            log.setStackInfo(new ThreadInfo(mainThread.getName(), mainThread.getId(),
                    new StackTraceHolder(topCounter.stack)));
            log.setPageName(PageTracker.getInstance().getCurrentPage());
            log.setPagePath(PageTracker.getInstance().getPagePath());
            log.setEndTime(messageEndMs);

            // With no listener set, the detected stall is only written to the log.
            if (listener != null) {
                listener.onBlockDetected(log);
            }

            Logger.debug("卡顿期间，一共记录下：" + stackSamples.size()
                    + "个堆栈，出现次数最多的有： " + topCounter.count + "次，耗时： " + log.getTotalTime());

            Logger.logStack(topCounter.stack);

        }
    }

    /**
     * Tracks one distinct stack: how many samples matched it and whether any frame's class name
     * contains the app package.
     */
    public class StackCounter {
        public int count;
        public StackTraceElement[] stack;
        public boolean containsAppFrame;
    }

    public interface BlockListener {
        void onBlockDetected(PageStackLog log);
    }

}
