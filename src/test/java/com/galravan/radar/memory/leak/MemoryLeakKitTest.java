/*
 * Runs the leak kit end to end, with ShadowHeapDump writing real dumps and LeakAnalyzerService
 * bound in this process. Three pages are destroyed: an activity kept in a static field, one that
 * is let go, and one hosting a fragment kept in a static field. After the main looper's clock
 * passes the dump delay, the first test waits for the notification count to reach 2. It then
 * checks the log records, the saved leak files, the root of each reference path and where the
 * notification leads. The second test checks that a listener call made before any callback is set
 * is dropped, and that from API 26 the notification has a channel.
 */
package com.galravan.radar.memory.leak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import app.device.util.CacheDirs;
import app.device.util.FileUtils;
import app.leak.page.PageLeakMonitor;
import app.leak.page.report.LeakStorage;

import com.galravan.radar.core.Kit;
import com.galravan.radar.core.Radar;
import com.galravan.radar.core.RadarTestSupport;
import com.galravan.radar.memory.leak.view.LeakDetailActivity;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import shadows.ShadowHeapDump;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHeapDump.class)
public class MemoryLeakKitTest {

    /**
     * Static roots that keep the destroyed activity and fragment reachable, so both are found as
     * leaks; FreeActivity has no such holder and must not be reported.
     */
    static Object heldActivity;
    static Fragment heldFragment;

    public static class HeldActivity extends Activity {
    }

    public static class FreeActivity extends Activity {
    }

    public static class HeldFragment extends Fragment {
    }

    public static class FragmentHostActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            heldFragment = new HeldFragment();
            // commitNow adds the fragment at once, so it is attached before the test destroys the
            // activity.
            getFragmentManager().beginTransaction().add(heldFragment, "held").commitNow();
        }
    }

    @Test
    public void destroyedPagesHeldByStaticFieldsAreReportedSavedAndNotified() throws Exception {
        Context app = RadarTestSupport.app();
        // Binding LeakAnalyzerService returns the binder of a service set up here, so analysis
        // runs in this process.
        shadowOf(RadarTestSupport.app()).setComponentNameAndServiceForBindService(
                new ComponentName(app, LeakAnalyzerService.class),
                Robolectric.setupService(LeakAnalyzerService.class).onBind(null));
        Radar.with(RadarTestSupport.config(new MemoryLeakKit()).forceTurnOn(true)
                .analyzeLeakForeground(true).build());

        // The instance is stored after destroy, so it stays reachable past onDestroy.
        heldActivity = Robolectric.buildActivity(HeldActivity.class).setup().destroy().get();
        Robolectric.buildActivity(FreeActivity.class).setup().destroy();
        Robolectric.buildActivity(FragmentHostActivity.class).setup().destroy();

        // the dump is due 5 s after the last watch, on the leak thread's clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Analysis runs off the main thread, so each round idles the main looper to deliver posted
        // work, for up to 120 s.
        long end = System.currentTimeMillis() + 120_000;
        // the second leak's notification replaces the first one and carries number 2
        while ((notifications.getActiveNotifications().length == 0 || notifications.getActiveNotifications()[0].getNotification().number < 2)
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Asking for 3 records with a 1 s wait shows no third leak turns up: exactly two, and
        // FreeActivity is not among them.
        List<JSONObject> records = RadarTestSupport.awaitRecords(Kit.TYPE_MEMORY_LEAK, 3, 1000);
        assertEquals(2, records.size());
        assertEquals(2, CacheDirs.getLeakDir().list().length);
        String paths = "";
        for (JSONObject record : records) {
            // Each record names a file in the stacks directory. The first object of that file's
            // array holds leakList, whose element 0 is the GC root and element 1 the object it
            // holds, e.g. 'static <holder class>.heldActivity -> <HeldActivity class>'.
            JSONArray leakList = new JSONArray(FileUtils.readText(new File(CacheDirs.getStacksDir(),
                    record.getString("leakedFile")))).getJSONObject(0).getJSONArray("leakList");
            JSONObject root = leakList.getJSONObject(0);
            paths += root.getString("referenceType") + " " + root.getString("className") + "."
                    + root.getString("referenceName") + " -> " + leakList.getJSONObject(1).getString("className") + "\n";
        }
        String holder = "static " + MemoryLeakKitTest.class.getName();
        assertTrue(paths, paths.contains(holder + ".heldActivity -> " + HeldActivity.class.getName()));
        assertTrue(paths, paths.contains(holder + ".heldFragment -> " + HeldFragment.class.getName()));

        Notification notification = notifications.getActiveNotifications()[0].getNotification();
        // The notification's intent opens LeakDetailActivity, with the name of a saved leak file
        // as its extra.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LeakDetailActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(new File(CacheDirs.getLeakDir(), opens.getStringExtra("file")).isFile());
    }

    @Test
    public void leakBeforeAnyCallbackIsDroppedAndTheNotificationHasAChannelFromApi26() {
        Radar.config = RadarTestSupport.config().analyzeLeakForeground(true).build();
        // No listener is registered yet, so this call with null arguments must return without
        // effect.
        new PageLeakMonitor().notifyListeners(null, null);

        // SDK_INT is raised to O so showNotification takes the notification-channel path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O);
        LeakStorage.getInstance().showNotification("leak-file");
        NotificationManager notifications = (NotificationManager) RadarTestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("1", notifications.getActiveNotifications()[0].getNotification().getChannelId());
    }
}
