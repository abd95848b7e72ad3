/*
 * FileLogQueue implements this and routes both overloads through one batch worker.
 */
package app.radar.log;

import java.io.File;

/**
 * Keeps records and sends the archives handed to it.
 */
public interface LogQueue<T> {

    void enqueue(T log);

    void enqueue(File file);
}
