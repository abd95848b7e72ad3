/*
 * Checks two things about uploads. In the first test, MetricsApi is pointed at a port where
 * nothing listens, so the first upload of one recorded PageInfo fails. The packed archive must
 * then stay in the upload directory. MetricsServer is next started on that same port, and a second
 * page is recorded and uploaded; both archives must arrive, the older one first, and the directory
 * must end up empty. awaitIdle is the wait both uploads need before anything is asserted. The
 * second test checks that writeFileParts puts exactly one boundary line before each file.
 */
package app.radar.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.device.util.TaskExecutor;
import app.memory.info.PageInfo;
import app.radar.upload.HttpUploader;
import app.radar.upload.MetricsApi;

import com.galravan.radar.core.RadarTestSupport;
import com.galravan.radar.memory.alert.MemoryAlertKit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import metrics.MetricsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadRetryTest {

    /**
     * With the server down the archive stays where it was packed and goes with the next upload.
     */
    @Test
    public void failedUploadKeepsArchiveForNextUpload() throws Exception {
        // Binding port 0 lets the OS pick a free port. The socket is closed at once, so the first
        // upload finds nothing listening there, and the same port is handed to the server later.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        MetricsApi.baseUrl = "http://127.0.0.1:" + port + "/";
        MemoryAlertKit kit = new MemoryAlertKit();
        RadarTestSupport.start(kit);
        RadarLogManager manager = RadarLogManager.getInstance();
        PageInfo first = new PageInfo("first", 512, 500, 1, null);
        kit.recordLog(first);
        // Waits up to 5 s for one type-4 record to reach log.json, so the upload has something to
        // pack.
        RadarTestSupport.awaitRecords(4, 1, 5000);

        manager.upload();
        File[] kept = awaitIdle(manager);
        // The failed upload leaves exactly one archive behind.
        assertEquals(1, kept.length);

        MetricsServer server = new MetricsServer(port, "{}", Files.createTempDirectory("uploads").toFile()).start();
        try {
            kit.recordLog(new PageInfo("second", 512, 501, 1, null));
            RadarTestSupport.awaitRecords(4, 1, 5000);
            manager.upload();
            awaitIdle(manager);
            // Two uploads show the kept archive went out with the new one. Index 0 holding the
            // first page's log id shows the older archive was sent first.
            assertEquals(2, server.uploads.size());
            assertTrue(RecordUploadTest.unzip(server.uploads.get(0)).get("log.json").contains(first.getLogId()));
            // An empty upload directory after the server accepted them shows that sent archives
            // are removed.
            assertEquals(0, RecordUploadTest.uploadDir().list().length);
        } finally {
            server.stop();
        }
    }

    @Test
    public void eachFileGoesUnderItsOwnPartHeaderOnly() throws Exception {
        Map<String, File> files = new LinkedHashMap<>();
        for (String name : new String[]{"a", "b"}) {
            files.put(name, Files.writeString(Files.createTempFile(name, ".zip"), name + "-body").toFile());
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        HttpUploader.writeFileParts(files, body, "BOUNDARY");
        // With limit -1 the split keeps empty pieces, so two files give three pieces: the text
        // before the first part, then one per file. Any extra boundary line would raise the count.
        assertEquals(3, body.toString("UTF-8").split("--BOUNDARY\r\n", -1).length);
    }

    /**
     * Waits until the upload task has run and the queue's worker waits for work again.
     */
    static File[] awaitIdle(RadarLogManager manager) throws Exception {
        // The queue is read as a FileLogQueue so its consumer's queue and worker thread can be
        // inspected.
        FileLogQueue queue = (FileLogQueue) manager.queue;
        long end = System.currentTimeMillis() + 10000;
        int idleChecks = 0;
        // The loop ends after five idle checks in a row, 50 ms apart, so work handed from one
        // stage to the next between two checks does not end the wait early. The 10 s deadline ends
        // the loop without failing; the caller's assertions decide.
        while (idleChecks < 5 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            // Idle means the executor has no running or queued task, the manager is not uploading,
            // the consumer's queue is empty and its worker is parked in WAITING.
            boolean idle = TaskExecutor.executor.getActiveCount() == 0 && TaskExecutor.executor.getQueue().isEmpty()
                    && !manager.uploading && queue.consumer.queue.isEmpty()
                    && queue.consumer.worker.getState() == Thread.State.WAITING;
            idleChecks = idle ? idleChecks + 1 : 0;
        }
        // Returns whatever archives are still in the upload directory.
        return RecordUploadTest.uploadDir().listFiles();
    }
}
