/*
 * One step of record handling: an implementation may change the record and return it, as LogFilter
 * does.
 */
package app.radar.log;

/**
 * Works on each record before it is queued; returns the record to queue.
 */
public interface LogProcessor<T> {

    T process(T log);
}
