/*
 * Stand-in for the system's list of processes in an error state, which
 * ActivityManager.getProcessesInErrorState reads from the system and Robolectric leaves null. A run
 * or test lists a process as not responding with notResponding(...), which writes the entry's long
 * message as the system does on an ANR: the header, then CPU usage sampled before and after the
 * ANR, each section giving the process its percentage. Attach with @Config(shadows = ...).
 */
package shadows;

import android.app.ActivityManager;
import android.app.ActivityManager.ProcessErrorStateInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class ShadowProcessesInErrorState extends ShadowActivityManager {

    private static final List<ProcessErrorStateInfo> entries = new CopyOnWriteArrayList<>();

    /**
     * Lists pid/processName as not responding; cpuBefore and cpuAfter are its CPU percentages in
     * the sections sampled before and after the ANR.
     */
    public static void notResponding(int pid, String processName, double cpuBefore, double cpuAfter) {
        ProcessErrorStateInfo info = new ProcessErrorStateInfo();
        info.condition = ProcessErrorStateInfo.NOT_RESPONDING;
        info.pid = pid;
        info.processName = processName;
        info.shortMsg = "Input dispatching timed out";
        info.longMsg = "ANR in " + processName + "\n"
                + "PID: " + pid + "\n"
                + "Reason: " + info.shortMsg + "\n"
                + "Load: 1.52 / 1.21 / 0.98\n"
                + "CPU usage from 5012ms to 0ms ago:\n"
                + cpuLine(cpuBefore, pid, processName)
                + cpuLine(7.1, 1000, "system_server")
                + "CPU usage from 25ms to 310ms later:\n"
                + cpuLine(cpuAfter, pid, processName)
                + cpuLine(3.4, 1000, "system_server");
        entries.add(info);
    }

    private static String cpuLine(double percent, int pid, String name) {
        return String.format(Locale.US, "  %s%% %d/%s: %s%% user + 0%% kernel\n", percent, pid, name, percent);
    }

    @Implementation
    protected List<ProcessErrorStateInfo> getProcessesInErrorState() {
        // the system gives null, not an empty list, when no process is in an error state
        return entries.isEmpty() ? null : new ArrayList<>(entries);
    }

    /**
     * Empties the list (Robolectric resets only its own shadows between tests).
     */
    public static void clear() {
        entries.clear();
    }
}
