/*
 * Collects log records and drives uploads. addLog passes each record through a LogFilter and puts
 * it into a file-backed queue. upload is guarded by a volatile flag; it runs an UploadTask on
 * TaskExecutor that walks the cache root through LogFileStore and feeds each file found into the
 * same queue. It also drains newly created pages from PageTracker on the main thread and reports
 * them from a pool thread.
 */
package app.radar.log;

import android.os.Handler;
import android.os.Looper;

import app.device.util.CacheDirs;
import app.device.util.Logger;
import app.device.util.TaskExecutor;
import app.radar.LogRecord;
import app.radar.page.PageTracker;
import app.radar.upload.MetricsApi;

import java.io.File;

/**
 * RadarLog 上传管理器
 */
public class RadarLogManager implements LogSource<LogRecord> {

    public static volatile RadarLogManager instance;

    public LogProcessor<LogRecord> processor;


    //日志数据队列，用于缓存内存数据
    public LogQueue<LogRecord> queue;

    public LogStore fileStore;


    public volatile boolean uploading = false;

    public Handler mainHandler;

    public static RadarLogManager getInstance() {


        // Double-checked locking: the volatile instance makes the fully constructed manager
        // visible to threads that skip the synchronized block.
        if (instance == null) {
            synchronized (RadarLogManager.class) {
                if (instance == null) {
                    instance = new RadarLogManager();
                }
            }

        }
        return instance;

    }


    public RadarLogManager() {
        mainHandler = new Handler(Looper.getMainLooper());
        processor = new LogFilter();
        queue = new FileLogQueue(CacheDirs.getLogFile());
        // initStore
        fileStore = new LogFileStore();
    }


    @Override
    public boolean addLog(LogRecord log) {

        if (log == null || queue == null) {
            Logger.warn("RadarLogManager add:NULL!");
            return false;
        }


        Logger.warn("RadarLogManager add log");

        if (processor != null) {
            // The processor may replace the record, and the returned value, not the original, is
            // enqueued.
            log = processor.process(log);
        }

        //add to log queue
        queue.enqueue(log);

        return true;
    }

    @Override
    public void upload() {

        if (uploading) {
            Logger.debug("已经在上传，return");
            return;
        }


        Logger.debug("开始上传，是否主线程 " + (Looper.getMainLooper() == Looper.myLooper()));
        // set before the task starts, so a second call made meanwhile returns above
        setUploading(true);
        //在线程池执行上传任务
        TaskExecutor.execute(new UploadTask());
        //在主线程读取新建的页面
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                String[] pages;
                // PageTracker changes its created-page set from lifecycle callbacks on the main
                // thread, so the drain is posted there; an empty drain sends nothing.
                if ((pages = PageTracker.getInstance().drainCreatedPages()) == null || pages.length == 0) {
                    return;
                }

                //在线程池上传
                TaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        MetricsApi.reportPageRecords(pages);

                    }
                });
            }
        });


    }

    public class UploadTask implements Runnable {
        @Override
        public void run() {
            // Setting the flag again keeps it true for the task's whole run; the finally block
            // clears it even if collecting throws, so later upload calls are accepted.
            setUploading(true);
            try {
                if (fileStore != null) {

                    fileStore.collect(CacheDirs.getCacheRoot(), new UploadCallback());
                }
            } catch (Throwable throwable) {
                Logger.errorThrowable(throwable);
            } finally {
                setUploading(false);
            }
        }

        public class UploadCallback implements FileCallback {

            @Override
            public void accept(File file) {
                // Each file handed over by LogFileStore is passed to the log queue.
                queue.enqueue(file);
            }
        }
    }

    public final void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    public interface FileCallback {
        void accept(File file);
    }
}
