/*
 * Runs the ANR kit end to end under Robolectric. The shadow lists this process as not responding,
 * and a posted message blocks the main thread. The test then checks the single record's CPU rates
 * and the two files it names in the stacks directory: the thread stacks and the ANR message.
 */
package app.anr;

import static com.galravan.radar.core.RadarTestSupport.app;
import static com.galravan.radar.core.RadarTestSupport.awaitRecords;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import app.device.util.CacheDirs;
import app.device.util.FileUtils;

import com.galravan.radar.core.RadarTestSupport;
import com.galravan.radar.lag.anr.ANRKit;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import shadows.ShadowProcessesInErrorState;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = ShadowProcessesInErrorState.class)
public class AnrJobTest {

    /**
     * The block sits in a named method so that its frame can be found in the saved stack. The 60 s
     * await caps how long the main thread stays blocked.
     */
    static void hang(CountDownLatch release) throws InterruptedException {
        release.await(60, TimeUnit.SECONDS);
    }

    @Test
    public void blockedMainThreadIsRecordedAsAnr() throws Exception {
        RadarTestSupport.start(new ANRKit());
        // The shadow's 45.5 and 60 are percentages, and the record gives them as fractions, 0.455
        // and 0.6.
        ShadowProcessesInErrorState.notResponding(Process.myPid(), app().getPackageName(), 45.5, 60);
        CountDownLatch release = new CountDownLatch(1);
        // In INSTRUMENTATION_TEST mode the main looper runs on its own thread, so blocking it does
        // not stop the test thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                hang(release);
            } catch (InterruptedException ignored) {
            }
        });
        List<JSONObject> anrs;
        try {
            anrs = awaitRecords(3, 1, 40000);
        } finally {
            release.countDown();
        }
        assertEquals(1, anrs.size());
        JSONObject anr = anrs.get(0);
        assertEquals(0.455, anr.getDouble("cpuRateBefore"), 1e-9);
        assertEquals(0.6, anr.getDouble("cpuRateAfter"), 1e-9);

        File stacks = CacheDirs.getStacksDir();
        // The stack file is a JSON array whose first entry must be the main thread.
        JSONObject main = new JSONArray(FileUtils.readText(new File(stacks, anr.getString("stackfile")))).getJSONObject(0);
        assertEquals(Looper.getMainLooper().getThread().getId(), main.getLong("threadId"));
        assertTrue(main.getJSONArray("stackList").toString().contains(AnrJobTest.class.getName() + ".hang("));
        String message = FileUtils.readText(new File(stacks, anr.getString("anrMessageText")));
        assertTrue(message.contains(Process.myPid() + "/" + app().getPackageName()));
    }
}
