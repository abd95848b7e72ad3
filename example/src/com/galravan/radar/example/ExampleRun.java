/*
 * Drives the example app end to end under Robolectric and prints what the SDK wrote to its log and
 * what reached the server. A local MetricsServer starts before the app, and MetricsApi.baseUrl is
 * pointed at it. The test then opens the activity, forces one draw, waits until the log file has
 * content, moves the activity to the background, and waits for at least one upload and one notice.
 * await keeps idling the main looper while it polls, because work posted to the main thread runs
 * under Robolectric only when the test idles the looper.
 */
package com.galravan.radar.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import app.device.util.CacheDirs;
import app.device.util.FileUtils;
import app.radar.upload.MetricsApi;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import metrics.MetricsServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import shadows.ShadowAppProcess;

/**
 * Runs the example app under Robolectric as its Android host: the app starts, ExampleActivity
 * opens, the app goes to the background, and what the SDK recorded and sent is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class, shadows = ShadowAppProcess.class)
public class ExampleRun {

    static MetricsServer server;

    /**
     * Runs before the app starts, so the SDK talks to the metrics stand-in from its first call.
     */
    @BeforeClass
    public static void startMetricsServer() throws Exception {
        // Port 0 lets the server take any free port, and baseUrl() then reports it; uploaded files
        // land in a new temporary directory.
        server = new MetricsServer(0, "{}", Files.createTempDirectory("example-uploads").toFile()).start();
        // Assigned before the Application starts, so the SDK's first request already goes to this
        // server.
        MetricsApi.baseUrl = server.baseUrl();
    }

    @AfterClass
    public static void stopMetricsServer() {
        server.stop();
    }

    @Test
    public void run() throws Exception {
        ActivityController<ExampleActivity> page = Robolectric.buildActivity(ExampleActivity.class).setup();
        // Robolectric lays the window out but does not draw it: draw it once, as the renderer would.
        View decor = page.get().getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        // FileLogQueue appends one JSON line per record, so a non-empty file means at least one
        // record has been written.
        await(() -> CacheDirs.getLogFile().length() > 0);
        System.out.println("== recorded (log.json)\n" + FileUtils.readText(CacheDirs.getLogFile()));

        // The test expects backgrounding to lead to an upload and a notice, which the next await
        // waits for.
        page.pause().stop();
        // await gives up silently after 20 s, so the lists printed below may be empty on a
        // timeout.
        await(() -> !server.uploads.isEmpty() && !server.notices.isEmpty());
        System.out.println("== client config requests: " + server.configRequests.size());
        for (File upload : server.uploads) {
            System.out.println("== uploaded " + upload.getName());
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(upload))) {
                // For a ZipInputStream, readAllBytes reads only up to the end of the current
                // entry, so each printed size is that entry's size.
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    System.out.println("   " + entry.getName() + " (" + zip.readAllBytes().length + " bytes)");
                }
            }
        }
        for (String notice : server.notices) {
            System.out.println("== pages reported: " + notice);
        }
    }

    /**
     * A single-method interface, so await can take the lambdas used above.
     */
    interface Condition {
        boolean met();
    }

    /**
     * Runs the main looper while waiting, as a device's main thread would.
     */
    static void await(Condition condition) throws InterruptedException {
        // 20-second limit. When it runs out the loop just ends, and the test goes on without
        // failing.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.met() && System.currentTimeMillis() < end) {
            // idle() runs every task posted to the main looper so far; the 50 ms sleep gives the
            // SDK's background threads time between polls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
