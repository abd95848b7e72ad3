/*
 * Gathers what is known about an ANR in the running process: a snapshot of thread stacks, the
 * system's error message for this process, and this process's CPU share parsed out of that
 * message. buildAnrInfo runs the steps in order. It takes the stacks first, then polls
 * ActivityManager through waitForAnrMessage and findErrorProcess for about ten seconds, then reads
 * the CPU figures with matchCpuInfo, and packs everything into an AnrInfo. Failures in any step
 * are caught, so callers always get an AnrInfo back and must check isAvailable.
 */
package app.anr;

import app.anr.thread.ThreadDumpStackSource;
import app.anr2.TraceFileParser;
import app.device.util.Logger;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import com.galravan.radar.core.Radar;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnrDetector {
    /**
     * The stack snapshot is taken before the wait for the message, which can block for ten seconds
     * or more. Any Throwable is caught and logged, and the result keeps only the fields set before
     * the failure. CPU rates that were never found stay at the builder's 0.0.
     */
    public static AnrInfo buildAnrInfo(Context context) {
        AnrInfo.Builder builder = new AnrInfo.Builder();
        try {
            Logger.debug("check anr");
            builder.setStacks(createStackSource());
            String anrMessage = waitForAnrMessage(context);
            builder.setAnrMessage(anrMessage);
            // Availability means only that a NOT_RESPONDING message for this pid was seen; the CPU
            // figures may still be missing.
            builder.setAvailable(anrMessage != null);
            if (anrMessage != null) {
                double[] cpuInfo = matchCpuInfo(anrMessage);
                if (cpuInfo != null) {
                    Logger.debug("cpu before: " + cpuInfo[0] + "%");
                    Logger.debug("cpu after: " + cpuInfo[1] + "%");
                    // Stored as fractions, so a 12.5 percent reading becomes 0.125.
                    builder.setCpuRateBefore(cpuInfo[0] / 100);
                    builder.setCpuRateAfter(cpuInfo[1] / 100);
                }
                Logger.debug("ANR Message: \n" + anrMessage);
            }
        } catch (Throwable e) {
            Logger.debug("handle anr error  " + e.getMessage());
        }
        return builder.build();
    }

    /**
     * Returns the {before, after} percentages, or null when neither pattern matches or an
     * exception is thrown. The before pattern needs the percentage line for 'pid/package' to sit
     * after one 'from … to' line and before another. The after pattern needs it after two. For a
     * message with 'CPU usage from 5000ms to 0ms ago', then '  12.5% 1234/pkg: …', then a second
     * 'from … to' section holding '  40% 1234/pkg', the result is {12.5, 40.0}.
     */
    public static double[] matchCpuInfo(String anrMessage) {
        long startTime = System.currentTimeMillis();
        double[] cpuInfo = null;
        try {
            // the ANR message holds two "from ... to" CPU usage sections; take this process's
            // percentage from the first (before) and the second (after)
            final int pId = Process.myPid();
            final String packageName = Radar.getContext().getPackageName();
            Pattern before = Pattern.compile("[\\s\\S]*from.*to[\\s\\S]*\\n\\s*(\\d+(\\.\\d+)?)%[\\s]*" + pId + "/" + packageName + "[\\s\\S]*from.*to[\\s\\S]*");
            Pattern after = Pattern.compile("[\\s\\S]*from.*to[\\s\\S]*from.*to[\\s\\S]*\\n\\s*(\\d+(\\.\\d+)?)%[\\s]*" + pId + "/" + packageName + "[\\s\\S]*");

            Matcher beforeMatcher = before.matcher(anrMessage);
            Matcher afterMatcher = after.matcher(anrMessage);

            double cpuRateBefore = -1;
            double cpuRateAfter = -1;
            if (beforeMatcher.find()) {
                String s = beforeMatcher.group(1);
                cpuRateBefore = Double.parseDouble(s);
            }

            if (afterMatcher.find()) {
                String s = afterMatcher.group(1);
                cpuRateAfter = Double.parseDouble(s);
            }

            // If only one side matched, the other is clamped from -1 to 0, so a 0 can mean "not
            // found" as well as "idle".
            if (!(cpuRateBefore < 0 && cpuRateAfter < 0)) {
                cpuInfo = new double[2];
                cpuInfo[0] = Math.max(0, cpuRateBefore);
                cpuInfo[1] = Math.max(0, cpuRateAfter);
            }

        } catch (Exception e) {
            Logger.errorThrowable(e);
        }
        Logger.debug("matchCPUInformation time: " + (System.currentTimeMillis() - startTime));
        return cpuInfo;
    }

    /**
     * Each round runs one findErrorProcess batch of up to 2001 queries with no pause. The
     * ten-second limit is checked only between batches, so the wait can run over it by up to one
     * batch. Returns the long message, or null when nothing was found in time.
     */
    public static String waitForAnrMessage(Context context) {
        final long startTime = System.currentTimeMillis();
        final long timeoutMillis = 10 * 1000;
        ActivityManager.ProcessErrorStateInfo errorStateInfo;
        while (true) {
            errorStateInfo = findErrorProcess(context, 2000);
            if (errorStateInfo != null || System.currentTimeMillis() - startTime >= timeoutMillis) {
                break;
            }
        }
        if (errorStateInfo == null) {
            Logger.debug("proc state is unvisiable!");
            return null;
        }
        if (errorStateInfo.pid == Process.myPid()) {
            return errorStateInfo.longMsg;
        }
        return null;
    }

    /**
     * Below API 24 the stacks come from the system trace file; from 24 on they come from a live
     * dump of every thread, taken at this call.
     */
    public static StackSource createStackSource() {
        if (Build.VERSION.SDK_INT < 24) {
            File traces = new File("/data/anr/traces.txt");
            Logger.debug("use FileANRStackTraceProvider");
            return new TraceFileParser(traces);
        } else {
            Logger.debug("use ANRStackTraceProvider");
            return new ThreadDumpStackSource(Thread.getAllStackTraces());
        }
    }

    /**
     * maxQueries bounds the queries, back to back with no sleep: with 2000 it queries up to 2001
     * times. A negative value is clamped to 0, which still gives one query. Only this process's first NOT_RESPONDING entry is returned; other processes' entries
     * are passed over.
     */
    public static ActivityManager.ProcessErrorStateInfo findErrorProcess(Context context, long maxQueries) {
        if (maxQueries < 0) maxQueries = 0;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Logs once every 2000 passes, so a batch with maxQueries 2000 logs twice, at 0 and at
        // 2000.
        for (int i = 0; true; i++) {
            if (i % 2000 == 0) {
                Logger.debug("waiting!");
            }
            // A null list counts as no match, and polling goes on.
            List<ActivityManager.ProcessErrorStateInfo> processesInError = am.getProcessesInErrorState();
            if (processesInError != null) {
                for (ActivityManager.ProcessErrorStateInfo entry : processesInError) {
                    if (entry.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING
                            && entry.pid == Process.myPid()) {
                        return entry;
                    }
                }
            }
            if (i >= maxQueries) {
                break;
            }
        }
        Logger.debug("end!");
        return null;
    }
}
