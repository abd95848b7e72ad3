/*
 * Implements LogQueue by sending both enqueue overloads into one BatchConsumer. Its process method
 * receives queued items as lists and dispatches each one by type: a LogRecord is appended to
 * logFile, and a File is uploaded through MetricsApi.uploadPerformance. Items of any other type
 * are skipped.
 */
package app.radar.log;

import app.device.util.FileUtils;
import app.device.util.Logger;
import app.radar.LogRecord;
import app.radar.SafeExecutor;
import app.radar.queue.BatchConsumer;
import app.radar.upload.MetricsApi;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Records and archives share one queue, drained by one worker: a record becomes one JSON line of
 * the log file, an archive goes to the server and is deleted once the server accepted it.
 */
public class FileLogQueue implements LogQueue<LogRecord> {

    public final File logFile;

    public final BatchConsumer<Object> consumer;

    public FileLogQueue(File logFile) {
        this.logFile = logFile;
        // The consumer is created with the queue and belongs to it alone, so every item goes
        // through the same process method.
        consumer = new BatchConsumer<Object>() {
            @Override
            public void process(List<Object> data) {
                for (Object item : data) {
                    if (item instanceof LogRecord) {
                        write((LogRecord) item);
                    } else if (item instanceof File) {
                        send((File) item);
                    }
                }
            }
        };
    }

    @Override
    public void enqueue(LogRecord log) {
        consumer.enqueue(log);
    }

    @Override
    public void enqueue(File file) {
        consumer.enqueue(file);
    }

    /**
     * toJson writes the record's stack file too, so both happen inside one SafeExecutor call and
     * an archive never holds the one without the other.
     */
    public final void write(final LogRecord log) {
        SafeExecutor.getInstance().runSafely(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The trailing newline keeps exactly one record per line of the file.
                return FileUtils.appendText(log.toJson().toString() + "\n", logFile);
            }
        });
    }

    public final void send(File file) {
        // A path that no longer names a regular file is skipped without any upload.
        if (!file.isFile()) {
            return;
        }
        if (MetricsApi.uploadPerformance(file)) {
            Logger.debug("uploaded " + file.getName());
            // The archive is deleted only after the server accepted it. A failed upload leaves it
            // in the upload directory, where LogFileStore.collect finds it again.
            file.delete();
        } else {
            Logger.debug("upload failed, keep " + file.getName());
        }
    }
}
