/*
 * Exposes a remote interface through service binding that analyzes a heap dump file for a list of
 * reference keys and returns what HeapUtils.saveResults gives back. Both input checks and both
 * result paths delete the heap file before returning. Any error, including the
 * IllegalArgumentException thrown by the checks, becomes a one-element failure result built from
 * the stack trace rather than reaching the caller.
 */
package com.galravan.radar.memory.leak;

import app.radar.RemoteAnalyzer;
import app.device.util.Logger;
import app.radar.sdk.leak.heap.HeapAnalyzer;
import app.leak.page.HeapUtils;
import app.leak.page.LeakAnalyzeResult;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class LeakAnalyzerService extends Service {

    /**
     * onBind hands out this same stub on every bind, so all clients share one instance.
     */
    public IBinder binder = new RemoteAnalyzer.Stub() {
        @Override
        public String analyze(List<String> referenceKeys, String heapFilePath) {
            try {
                // With null or empty keys, the file is removed first and the thrown exception then
                // lands in the outer catch, so the caller still gets a failure result.
                if (referenceKeys == null || referenceKeys.size() == 0) {
                    Logger.debug("dumpHeap empty return");
                    deleteHeapFile(heapFilePath);
                    throw new IllegalArgumentException("keys isEmpty");
                }
                // With an empty path, deleteHeapFile returns at once, and a missing file has
                // nothing to delete, so this branch deletes nothing in practice.
                if (TextUtils.isEmpty(heapFilePath) || !new File(heapFilePath).exists()) {
                    Logger.debug("heap file not exit");
                    deleteHeapFile(heapFilePath);
                    throw new IllegalArgumentException("heapFilePath isEmpty");
                }
                Logger.debug("start analyzer leak");
                long startTime = System.currentTimeMillis();
                LeakAnalyzeResult[] results = null;
                // The inner try covers only the analysis. A failure here deletes the file and
                // returns a failure array with the same arguments as the outer handler.
                try {
                    results = new HeapAnalyzer().analyze(new File(heapFilePath),
                            referenceKeys.toArray(new String[referenceKeys.size()]));
                    Logger.debug("leak info: " + Arrays.toString(results));
                    Logger.debug("analyze heap use time: " + (System.currentTimeMillis()
                            - startTime));
                    // The file is deleted before saving. If saveResults then throws, the inner
                    // catch runs and saves a failure result instead.
                    deleteHeapFile(heapFilePath);
                    return HeapUtils.saveResults(results);
                } catch (Throwable throwable) {
                    Logger.errorThrowable(throwable);
                    deleteHeapFile(heapFilePath);
                    results = new LeakAnalyzeResult[]{new LeakAnalyzeResult(false, "", null,
                            Log.getStackTraceString(throwable), -1, true, null)};
                    return HeapUtils.saveResults(results);
                }
            } catch (Throwable throwable) {
                Logger.errorThrowable(throwable);
                LeakAnalyzeResult[] results = new LeakAnalyzeResult[]{new LeakAnalyzeResult
                        (false, "", null, Log.getStackTraceString(
                                throwable), -1,
                                true, null)};
                return HeapUtils.saveResults(results);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("LeakAnalyzerService onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    public IBinder onBind(Intent intent) {
        Logger.debug("LeakAnalyzerService onBind");
        return binder;
    }

    /**
     * Returns for a null or empty path and skips directories. Errors thrown by delete are logged,
     * and a false return from delete is ignored.
     */
    public final void deleteHeapFile(String heapFilePath) {
        if (TextUtils.isEmpty(heapFilePath)) {
            return;
        }
        File file = new File(heapFilePath);
        if (file.exists() && !file.isDirectory()) {
            try {
                file.delete();
            } catch (Throwable throwable) {
                Logger.errorThrowable(throwable);
            }
        }
    }
}
