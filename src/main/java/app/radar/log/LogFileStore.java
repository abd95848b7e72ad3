/*
 * Implements LogStore in two steps. First it packs the directory inside SafeExecutor, and then it
 * lists every zip in the sibling upload directory, oldest name first. Only after a successful zip
 * does pack delete the files it collected, so a failed pack loses nothing.
 */
package app.radar.log;

import app.device.util.FileUtils;
import app.device.util.Logger;
import app.radar.SafeExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Packs the cache root (log.json and stacks/) into one zip in a directory beside it, removes the
 * files it packed, and hands on every zip still waiting there, so one whose upload failed goes
 * again next time.
 */
public class LogFileStore implements LogStore {

    @Override
    public void collect(final File dir, RadarLogManager.FileCallback callback) {
        // Example: dir /cache/radar gives /cache/radar_upload. Being a sibling directory, it is
        // never zipped into the next archive.
        final File uploadDir = new File(dir.getParentFile(), dir.getName() + "_upload");
        SafeExecutor.getInstance().runSafely(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pack(dir, uploadDir);
            }
        });
        // null when the upload directory does not exist, that is, when nothing has ever been
        // packed.
        File[] archives = uploadDir.listFiles();
        if (archives == null) {
            return;
        }
        // Archive names are millisecond timestamps of equal length, so sorting by name sends the
        // oldest first.
        Arrays.sort(archives);
        for (File archive : archives) {
            if (archive.getName().endsWith(".zip")) {
                callback.accept(archive);
            }
        }
    }

    /**
     * Returns false when there was nothing to pack or the zip could not be written.
     */
    public static boolean pack(File dir, File uploadDir) {
        List<String> files = new ArrayList<>();
        FileUtils.collectFiles(dir, files);
        // An empty directory creates no zip, and collect still hands on the older zips.
        if (files.isEmpty()) {
            return false;
        }
        uploadDir.mkdirs();
        // Named by the current time in milliseconds, so each pack gets its own file.
        File archive = new File(uploadDir, System.currentTimeMillis() + ".zip");
        if (!FileUtils.zipDirectory(dir, archive.getAbsolutePath())) {
            // A zip that was only partly written is removed, and the source files are kept for the
            // next pack.
            archive.delete();
            return false;
        }
        Logger.debug("packed " + files.size() + " files into " + archive.getName());
        // Deletes only the paths collected before zipping, not the directories that held them.
        for (String path : files) {
            new File(path).delete();
        }
        return true;
    }
}
