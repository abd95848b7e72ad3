/*
 * Runs one record through the whole pipeline against a local MetricsServer. LagKit records a block
 * log, and the test reads it back with the common fields Radar fills in. It then sends the app to
 * the background and checks the zipped upload, the cleared local files and the page notice.
 */
package app.radar.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import app.block.PageStackLog;
import app.device.util.CacheDirs;
import app.radar.StackTraceHolder;
import app.radar.ThreadInfo;
import app.radar.upload.MetricsApi;

import com.galravan.radar.core.Radar;
import com.galravan.radar.core.RadarTestSupport;
import com.galravan.radar.lag.lag.LagKit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import metrics.MetricsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordUploadTest {

    MetricsServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * A record reaches log.json with its common fields; going to the background sends the archive
     * and the pages created since the last upload.
     */
    @Test
    public void recordIsFilledKeptAndUploaded() throws Exception {
        server = new MetricsServer(0, "{}", Files.createTempDirectory("uploads").toFile()).start();
        // Points uploads and notices at the local server.
        MetricsApi.baseUrl = server.baseUrl();
        LagKit kit = new LagKit();
        Radar.with(RadarTestSupport.config(kit).forceTurnOn(true).userId("u1").channel("store").build());
        // A created and resumed activity puts the app in the foreground and gives the page that
        // later appears in the notice.
        ActivityController<Activity> page = Robolectric.buildActivity(Activity.class).setup();

        PageStackLog log = new PageStackLog(1000);
        log.setStackInfo(new ThreadInfo("main", 1, new StackTraceHolder(new Throwable().getStackTrace())));
        kit.recordLog(log);
        // The line read back carries the log's own id, plus the user and channel from config and
        // the package, foreground flag and start time from the runtime.
        JSONObject line = RadarTestSupport.awaitRecords(1, 1, 5000).get(0);
        assertEquals(log.getLogId(), line.getString("logId"));
        assertEquals("u1", line.getString("userId"));
        assertEquals("store", line.getString("channel"));
        assertEquals(RadarTestSupport.app().getPackageName(), line.getString("packageName"));
        assertEquals(35, line.getInt("sysVerCode"));
        // The flag is 1 because the activity is resumed when the log is recorded.
        assertEquals(1, line.getInt("isForeground"));
        assertEquals(Radar.getStartTimeMillis(), line.getLong("startTimeMillis"));
        assertFalse(line.getString("deviceId").isEmpty());
        assertTrue(new File(CacheDirs.getStacksDir(), line.getString("stackfile")).isFile());

        // Pausing and stopping the only activity puts the app in the background. Idling the main
        // looper runs the work this queues.
        page.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s until both an upload and a notice have arrived.
        while ((server.uploads.isEmpty() || server.notices.isEmpty()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }

        assertEquals(1, server.uploads.size());
        Map<String, String> archive = unzip(server.uploads.get(0));
        assertTrue(archive.get("log.json").contains(log.getLogId()));
        assertTrue(archive.containsKey("stacks/" + log.getLogId()));
        // Once the archive is sent nothing is left behind, neither the log file nor anything
        // staged for upload.
        assertFalse(CacheDirs.getLogFile().exists());
        assertEquals(0, uploadDir().list().length);

        JSONObject notice = new JSONObject(server.notices.get(0));
        // The notice lists the pages created since the last upload by class name, here only the
        // test activity.
        assertEquals("[\"android.app.Activity\"]", notice.getString("completePageNameArray"));
        assertEquals(line.getString("deviceId"), notice.getString("deviceId"));
    }

    static File uploadDir() {
        // The upload directory sits beside the cache root and is named after it, so a root called
        // r gives r_upload.
        File root = CacheDirs.getCacheRoot();
        return new File(root.getParentFile(), root.getName() + "_upload");
    }

    /**
     * Maps each archive entry's name to its content decoded as UTF-8, reading entries in order
     * until getNextEntry() returns null.
     */
    static Map<String, String> unzip(File zip) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                entries.put(entry.getName(), out.toString("UTF-8"));
            }
        }
        return entries;
    }
}
