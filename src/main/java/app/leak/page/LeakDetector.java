/*
 * Detects objects that stay reachable and reports them with caller-supplied tags. watch registers
 * an object with RefWatcher. LeakDumpTask runs on the leak thread and collects references that
 * survived a forced GC, then dumpHeap moves to the analyze thread to write an hprof file and bind
 * LeakAnalyzerService. When the service connects, the analysis runs over the binder, and
 * reportLeaks reads the serialized results and passes each real leak to the LeakCallback with its
 * tag. The background flag is shared across threads: it decides whether a dump may run in exit
 * mode and whether a toast is shown in watch mode.
 */
package app.leak.page;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.widget.Toast;

import app.leak.trace.LeakTrace;
import app.device.util.Logger;
import app.device.util.TaskExecutor;
import app.radar.RemoteAnalyzer;
import com.galravan.radar.core.Radar;
import com.galravan.radar.memory.leak.LeakAnalyzerService;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class LeakDetector<T> {

    /**
     * When true, dumps are scheduled only from onAppExit and cancelled by onAppEnter. When false,
     * each watch call schedules a dump.
     */
    public final boolean analyzeOnExit;

    public final RefWatcher refWatcher;
    public HandlerThread leakThread;
    public HandlerThread analyzeThread;
    public Handler leakHandler;
    public Handler analyzeHandler;
    public Handler mainHandler;
    /**
     * Starts true, as if the app were in the background. It is atomic because it is written by the
     * enter and exit calls and read on the leak and analyze threads.
     */
    public AtomicBoolean background = new AtomicBoolean(true);

    public LeakCallback<T> callback;
    public LeakDumpTask dumpTask;

    /**
     * Carries one dump's key-to-tag map and heap path into the analysis step; dumpHeap binds a new
     * instance for each dump.
     */
    public class LeakServiceConnection implements ServiceConnection {

        public final HashMap<String, T> tags;
        public final String heapPath;

        public LeakServiceConnection(HashMap<String, T> tags, String heapPath) {
            this.tags = tags;
            this.heapPath = heapPath;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // ServiceConnection callbacks arrive on the main thread, so the blocking remote
            // analyze call is moved to the analyze thread.
            analyzeHandler.post(new Runnable() {
                @Override
                public void run() {
                    RemoteAnalyzer remoteAnalyzer = RemoteAnalyzer.Stub.asInterface(service);
                    try {
                        String resultsPath = remoteAnalyzer.analyze(getKeyList(),
                                heapPath);
                        // reportLeaks deletes the results file after reading it.
                        LeakDetector.this.reportLeaks(resultsPath, tags);
                    } catch (RemoteException e) {
                        Logger.errorThrowable(e);
                    }
                    // one connection per dump: released once its results are in
                    Radar.getContext().unbindService(LeakServiceConnection.this);
                }
            });

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        /**
         * The keys are the UUID strings created in RefWatcher.watch.
         */
        public final List<String> getKeyList() {
            // Copies the keys into a new list that does not change with the map.
            List<String> res = new ArrayList<>();
            Set<String> set = tags.keySet();
            for (String key : set) {
                res.add(key);
            }
            return res;
        }
    }

    /**
     * Both handler threads are started before anything can post to them. Files left in the heap
     * directory are cleared on a background executor.
     */
    public LeakDetector(boolean analyzeOnExit) {
        refWatcher = new RefWatcher();
        leakThread = new HandlerThread("radar_leak_thread");
        leakThread.start();
        analyzeThread = new HandlerThread("leak_analyze");
        analyzeThread.start();
        analyzeHandler = new Handler(analyzeThread.getLooper());
        leakHandler = new Handler(leakThread.getLooper());
        dumpTask = new LeakDumpTask();
        this.analyzeOnExit = analyzeOnExit;
        mainHandler = new Handler(Looper.getMainLooper());
        deleteHeapFiles();
    }

    public void onAppExit() {
        // Set even when analyzeOnExit is false; in that mode it only decides whether dumpHeap
        // shows the toast.
        background.set(true);
        if (!analyzeOnExit) {
            return;
        }
        Logger.debug("app exit");
        // Removing and then posting keeps at most one dump pending. The dump runs 10 s after the
        // last exit unless onAppEnter cancels it first.
        leakHandler.removeCallbacks(dumpTask);
        leakHandler.postDelayed(dumpTask, 10 * 1000);
    }

    public void onAppEnter() {
        background.set(false);
        if (!analyzeOnExit) {
            return;
        }
        Logger.debug("app enter");
        leakHandler.removeCallbacks(dumpTask);
    }

    public void setCallback(LeakCallback<T> callback) {
        this.callback = callback;
    }

    public void watch(Object object, T tag) {
        try {
            // Passes an empty reference name. The tag is stored with the reference and is later
            // mapped to its key in dumpHeap.
            refWatcher.watch(object, "", tag);
            if (!analyzeOnExit) {
                // Each watch call pushes the dump back: watches at 0 s and 3 s lead to one dump at
                // 8 s.
                leakHandler.removeCallbacks(dumpTask);
                leakHandler.postDelayed(dumpTask, 5 * 1000);
            }
        } catch (Throwable e) {
            Logger.errorThrowable(e);
        }
    }

    /**
     * Deletes the files listed in the heap directory on TaskExecutor; a null or empty listing ends
     * the task early.
     */
    public final void deleteHeapFiles() {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                File heapDir = HeapUtils.getHeapDir();
                if (heapDir.isDirectory()) {
                    File[] files = heapDir.listFiles();
                    if (files == null || files.length == 0) {
                        return;
                    }
                    for (File file : files) {
                        file.delete();
                    }
                }
            }
        });
    }

    /**
     * resultsPath is the path of the serialized results file. The method reports each real,
     * non-excluded leak with the tag stored under its referenceKey, and the finally block always
     * deletes the file.
     */
    public final void reportLeaks(String resultsPath, HashMap<String, T> tags) {
        try {
            LeakResults leakResults = HeapUtils.readResults(resultsPath);
            if (leakResults == null) {
                // readResults returns null on any read or deserialization failure; the finally
                // block still deletes the file.
                Logger.error("获取分析结果出错");
                return;
            }
            LeakAnalyzeResult[] leakAnalyzeResults = leakResults.getResults();
            if (leakAnalyzeResults == null || leakAnalyzeResults.length == 0) {
                Logger.debug("收到泄露分析结果: null");
                return;
            }
            for (LeakAnalyzeResult analyzeResult : leakAnalyzeResults) {
                if (analyzeResult == null) {
                    continue;
                }
                LeakTrace trace = analyzeResult.leakTrace;
                // Only results with leakFound set and a non-empty trace are reported; all others
                // are passed over without logging.
                if (analyzeResult.leakFound && trace != null && trace.elements != null && !trace.elements.isEmpty()) {
                    if (analyzeResult.excludedLeak) {
                        Logger.error("泄露为exclude类型，不上报");
                        continue;
                    }
                    String msg = trace.toString();
                    Logger.error("内存它漏...漏了！！！！！！");
                    Logger.error(msg);
                    if (callback != null) {
                        // tags.get yields null when the result's referenceKey is not among the
                        // keys sent for this dump.
                        callback.onLeakFound(trace, tags.get(analyzeResult.referenceKey));
                    }
                }
            }
        } catch (Throwable cause) {
            // Catching Throwable keeps a failing callback or a malformed result from escaping onto
            // the analyze thread.
            Logger.errorThrowable(cause);
        } finally {
            new File(resultsPath).delete();
        }
    }

    public interface LeakCallback<T> {

        void onLeakFound(LeakTrace trace, T data);
    }

    /**
     * Runs on the leak thread, posted by watch or onAppExit.
     */
    public class LeakDumpTask implements Runnable {

        @Override
        public void run() {
            Set<TagWeakReference> set = null;
            try {
                // collectLeaks returns null when nothing is watched, nothing survived GC, or a
                // debugger is attached; the task then only logs.
                set = refWatcher.collectLeaks();
            } catch (Throwable e) {
                Logger.errorThrowable(e);
            }
            try {
                Logger.debug("泄露的组件: " + (set == null ? "empty" : Arrays
                        .toString(set.toArray(new TagWeakReference[0]))));
                if (set == null) {
                    return;
                }
                // With analyzeOnExit, the task stops once onAppEnter has set background to false.
                if (analyzeOnExit && !background.get()) {
                    Logger.debug("isExitApp return");
                    return;
                }
                dumpHeap(set);
            } catch (Throwable e) {
                Logger.errorThrowable(e);
            }
        }

        @SuppressLint("NewThread")
        public final void dumpHeap(final Set<TagWeakReference> leakedRefs) {
            analyzeHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        HashMap<String, T> map = new HashMap<>();
                        for (TagWeakReference reference : leakedRefs) {
                            // Unchecked cast: RefWatcher stores tags as Object, and they are
                            // assumed to be T here.
                            T data = (T) reference.getTag();
                            map.put(reference.getKeyedWeakReference().key, data);
                        }
                        // Checked again because the foreground state may have changed between the
                        // post and this run on the analyze thread.
                        if (analyzeOnExit && !background.get()) {
                            Logger.debug("app is foreground, stop analyze leak");
                            return;
                        }
                        File heapDir = HeapUtils.getHeapDir();
                        if (!heapDir.isDirectory()) {
                            Logger.debug("创建内存堆栈存储文件失败，停止分析");
                            return;
                        }
                        Logger.debug("开始导出堆栈文件");
                        // In watch mode with background false, a toast is shown first. The 500 ms
                        // sleep gives it time to appear before the dump starts.
                        if (!analyzeOnExit && !background.get()) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Radar.getContext(), "发现内存泄露，导出Heap，请稍候...",
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                            Thread.sleep(500);
                        }
                        long current = System.currentTimeMillis();
                        // Timestamp names down to the millisecond keep successive dumps in
                        // separate files.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
                        File hprofFile = new File(heapDir, format.format(new Date(current)) + ".hprof");
                        try {
                            // dumpHprofData writes the file before it returns. A failed dump
                            // returns here, before any service is bound.
                            Debug.dumpHprofData(hprofFile.getAbsolutePath());
                        } catch (IOException e) {
                            Logger.errorThrowable(e);
                            return;
                        }
                        long delay = System.currentTimeMillis() - current;
                        Logger.debug("导出堆栈耗时: " + delay);
                        Thread.sleep(500);
                        // the heap is analyzed by a separate service
                        Intent intent = new Intent(Radar.getContext(), LeakAnalyzerService.class);
                        // BIND_AUTO_CREATE starts the service if needed; the connection receives
                        // the key-to-tag map and the hprof path.
                        Radar.getContext().bindService(intent, new LeakServiceConnection(map,
                                hprofFile.getAbsolutePath()), Context.BIND_AUTO_CREATE);
                    } catch (Throwable cause) {
                        Logger.errorThrowable(cause);
                    }
                }
            });
        }
    }
}
