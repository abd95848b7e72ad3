/*
 * Stand-in for the device's /data/anr/ folder and the kernel's file events on it, which
 * android.os.FileObserver watches. Robolectric's own FileObserver shadow maps Java's WatchService
 * and so never delivers CLOSE_WRITE, and this machine has no /data/anr/. An observer is kept from
 * startWatching until stopWatching. writeTraces(name, text) does what the system does on an ANR:
 * it writes and closes the file in a temporary folder standing for /data/anr/, then delivers
 * CLOSE_WRITE with the file's name to each observer watching /data/anr/ whose mask holds it.
 * With unwatchable set, it stands for a device that refuses the watch: startWatching fails.
 * Attach with @Config(shadows = ...).
 */
package shadows;

import android.os.FileObserver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(FileObserver.class)
public class ShadowAnrTracesFolder {

    private static final File ANR_FOLDER = new File("/data/anr/");
    private static final CopyOnWriteArrayList<FileObserver> watching = new CopyOnWriteArrayList<>();
    private static File folder;
    public static boolean unwatchable;

    @RealObject
    private FileObserver realObserver;
    private File path;
    private int mask;

    @Implementation
    protected void __constructor__(String path, int mask) {
        this.path = new File(path);
        this.mask = mask;
    }

    @Implementation
    protected void startWatching() {
        if (unwatchable) {
            throw new SecurityException("/data/anr/ can't be watched here");
        }
        watching.addIfAbsent(realObserver);
    }

    @Implementation
    protected void stopWatching() {
        watching.remove(realObserver);
    }

    /**
     * Writes and closes name in the folder standing for /data/anr/, then tells the observers
     * watching that folder for CLOSE_WRITE.
     */
    public static synchronized void writeTraces(String name, String text) throws IOException {
        if (folder == null) {
            folder = Files.createTempDirectory("data-anr").toFile();
            folder.deleteOnExit();
        }
        File file = new File(folder, name);
        try (Writer writer = new FileWriter(file)) {
            writer.write(text);
        }
        file.deleteOnExit();
        for (FileObserver observer : watching) {
            ShadowAnrTracesFolder shadow = Shadow.extract(observer);
            if (ANR_FOLDER.equals(shadow.path) && (shadow.mask & FileObserver.CLOSE_WRITE) != 0) {
                observer.onEvent(FileObserver.CLOSE_WRITE, name);
            }
        }
    }
}
