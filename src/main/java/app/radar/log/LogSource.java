/*
 * A two-step contract: records are added as they arise, and upload later sends what was kept.
 */
package app.radar.log;

/**
 * Takes the records the kits hand over and uploads what it has kept.
 */
public interface LogSource<T> {

    boolean addLog(T log);

    void upload();
}
