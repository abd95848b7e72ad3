/*
 * Resolves the app-private directories and the log file location used for cached data, creating
 * missing directories on each call but never the files themselves.
 */
package app.device.util;

import android.content.Context;

import com.galravan.radar.core.Radar;

import java.io.File;

public class CacheDirs {

    public static File getCacheRoot() {
        return Radar.getContext().getDir("radar_cache_files", Context.MODE_PRIVATE);
    }

    public static File getLogFile() {
        File file = new File(getCacheRoot(), "log.json");

        if (!file.getParentFile().isDirectory()) {
            file.getParentFile().mkdirs();

        }
        return file;
    }

    public static File getStacksDir() {
        File file = new File(getCacheRoot(), "stacks");
        // stacks is a subfolder of the cache root, so getDir does not create it and it must be
        // made here.
        if (!file.isDirectory()) {
            file.mkdirs();
        }
        return file;
    }

    public static File getLeakDir() {
        File file = Radar.getContext().getDir("radar_leak_files", Context.MODE_PRIVATE);
        if (!file.isDirectory()) {
            file.mkdirs();
        }
        return file;
    }
}
