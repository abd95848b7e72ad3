/*
 * Checks ANR rules one at a time without starting a kit. It covers reading this process's CPU
 * share from the before and after samples, requiring this process to be listed as not responding,
 * ending the watchdog thread on stop, and the thread order in the saved stack file.
 */
package app.anr;

import static com.galravan.radar.core.RadarTestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Looper;
import android.os.Process;

import app.anr.thread.ThreadAnrMonitor;
import app.anr.thread.Watchdog;
import app.device.util.CacheDirs;
import app.device.util.FileUtils;
import app.radar.StackLinesSource;

import com.galravan.radar.core.Radar;
import com.galravan.radar.core.RadarTestSupport;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import shadows.ShadowProcessesInErrorState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProcessesInErrorState.class)
public class AnrRulesTest {

    @Before
    public void setUp() {
        // context and pid as Radar.with sets them, without starting any kit
        Radar.config = RadarTestSupport.config().build();
    }

    /**
     * Builds one sample line: two spaces, the percent with a % sign, the pid, a slash, the package
     * name, then ': 1% user'.
     */
    private static String cpu(double percent, int pid) {
        return "  " + percent + "% " + pid + "/" + app().getPackageName() + ": 1% user\n";
    }

    @Test
    public void cpuRatesAreThisProcessesBeforeAndAfterTheAnr() {
        int me = Process.myPid();
        // Each sample starts with another pid's line, so a match must be made on this pid and not
        // on the first line.
        String before = "ANR in x\nCPU usage from 4000ms to 0ms ago:\n" + cpu(80, me + 1);
        String after = "CPU usage from 20ms to 300ms later:\n" + cpu(90, me + 1);
        // The rates come back as raw percentages, 12.5 before and 30 after.
        assertArrayEquals(new double[]{12.5, 30},
                AnrDetector.matchCpuInfo(before + cpu(12.5, me) + after + cpu(30, me)), 0);
        // missing from the second sample: after counts as 0
        assertArrayEquals(new double[]{12.5, 0}, AnrDetector.matchCpuInfo(before + cpu(12.5, me) + after), 0);
        // With only another process in both samples, there is no result at all.
        assertNull(AnrDetector.matchCpuInfo(before + after));
    }

    @Test
    public void noAnrUnlessThisProcessIsListedNotResponding() {
        // Only another pid and package are listed, so this process gets neither an ANR nor a
        // message.
        ShadowProcessesInErrorState.notResponding(Process.myPid() + 1, "other.app", 50, 50);
        AnrInfo other = AnrDetector.buildAnrInfo(app());
        assertFalse(other.isAvailable());
        assertNull(other.getAnrMessage());
        ShadowProcessesInErrorState.clear();
        // nothing listed: polls the system for ~10 s, then gives up
        assertFalse(AnrDetector.buildAnrInfo(app()).isAvailable());
    }

    @Test
    public void watchdogEndsOnStop() throws Exception {
        ThreadAnrMonitor monitor = new ThreadAnrMonitor();
        monitor.start();
        Watchdog watchdog = monitor.watchdog;
        monitor.stop();
        // join waits up to 3 s, so a watchdog still running after stop() fails the test instead of
        // hanging it.
        watchdog.join(3000);
        assertFalse(watchdog.isAlive());
    }

    @Test
    public void stackFilePutsTheMainThreadFirst() throws Exception {
        Thread main = Looper.getMainLooper().getThread();
        StackLinesSource frames = () -> new String[]{"a.B.c(B.java:1)"};
        Map<ThreadKey, StackLinesSource> stacks = new LinkedHashMap<>();
        // By insertion order main comes second. The saved array must still start with main and
        // keep all three threads.
        stacks.put(new ThreadKey("worker", main.getId() + 1), frames);
        stacks.put(new ThreadKey(main), frames);
        stacks.put(new ThreadKey("io", main.getId() + 2), frames);
        AnrLog log = new AnrLog();
        log.setAnrInfo(new AnrInfo.Builder().setStacks(() -> stacks).build());
        // saveStackFile() returns a file name that is resolved against the stacks directory.
        JSONArray saved = new JSONArray(FileUtils.readText(new File(CacheDirs.getStacksDir(), log.saveStackFile())));
        assertEquals(3, saved.length());
        assertEquals(main.getId(), saved.getJSONObject(0).getLong("threadId"));
    }
}
