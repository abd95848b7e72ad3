/*
 * LogFileStore implements this by zipping the directory into a sibling "_upload" directory.
 */
package app.radar.log;

import java.io.File;

/**
 * Packs what a directory holds and hands each archive that waits for upload to the callback.
 */
public interface LogStore {

    void collect(File dir, RadarLogManager.FileCallback callback);
}
