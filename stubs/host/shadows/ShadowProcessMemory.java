/*
 * Stand-in for the device's per-process memory figures, which ActivityManager.getProcessMemoryInfo
 * reads from the system and Robolectric leaves null. A run or test sets a process's Dalvik and
 * native PSS (in KB, as the system reports them) with setPss(pid, ...); each pid asked for gets a
 * Debug.MemoryInfo holding its figures, or zeros when none were set. Robolectric's own
 * ShadowActivityManager.setMemoryInfo (inherited) still sets the device's availMem. Attach with
 * @Config(shadows = ...).
 */
package shadows;

import android.app.ActivityManager;
import android.os.Debug;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class ShadowProcessMemory extends ShadowActivityManager {

    private static final Map<Integer, int[]> pss = new ConcurrentHashMap<>();

    /**
     * Sets the Dalvik and native PSS, in KB, that the process pid reports from now on.
     */
    public static void setPss(int pid, int dalvikPssKb, int nativePssKb) {
        pss.put(pid, new int[]{dalvikPssKb, nativePssKb});
    }

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] result = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            result[i] = new Debug.MemoryInfo();
            int[] figures = pss.get(pids[i]);
            if (figures != null) {
                result[i].dalvikPss = figures[0];
                result[i].nativePss = figures[1];
            }
        }
        return result;
    }

    @Resetter
    public static void reset() {
        pss.clear();
        ShadowActivityManager.reset();
    }
}
