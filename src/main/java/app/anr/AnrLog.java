/*
 * Turns an AnrInfo and the current page into a JSON log entry of the ANR type. toJson adds the
 * page fields, the watchdog's ANR time and the CPU rates. It then writes the thread stacks and the
 * raw ANR message to separate files in the stacks cache directory and records only their file
 * names. buildThreadStacks produces the stack file's content and puts the main thread first. Each
 * toJson call repeats these writes.
 */
package app.anr;

import app.anr.thread.Watchdog;
import app.device.util.CacheDirs;
import app.device.util.FileUtils;
import app.device.util.Logger;
import app.radar.LogRecord;
import app.radar.StackLinesSource;
import app.radar.ThreadInfo;

import android.os.Looper;
import android.text.TextUtils;

import com.galravan.radar.core.Kit;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnrLog extends LogRecord {
    public String pageName;
    public JSONArray pagePath;
    public AnrInfo anrInfo;

    @Override
    public int getLogType() {
        return Kit.TYPE_ANR;
    }

    @Override
    public JSONObject toJson() {
        // anrInfo must be set before this is called, because the CPU fields are read from it
        // without a null check.
        JSONObject json = super.toJson();
        try {
            json.put("pageName", pageName);
            json.put("pagePath", pagePath);
            json.put("totalTime", Watchdog.ANR_TIME);
            json.put("cpuRateBefore", anrInfo.getCpuRateBefore());
            json.put("cpuRateAfter", anrInfo.getCpuRateAfter());

            // The file keys are added only when a write succeeded, so readers must treat stackfile
            // and anrMessageText as optional.
            String stack = saveStackFile();
            if (!TextUtils.isEmpty(stack)) {
                json.put("stackfile", stack);
            }

            String anrMessageText = saveAnrMessage();
            if (!TextUtils.isEmpty(anrMessageText)) {
                json.put("anrMessageText", anrMessageText);
            }
        } catch (JSONException e) {
            Logger.printThrowable(e);
        }
        return json;
    }

    /**
     * Returns null when no AnrInfo is set; otherwise it returns one JSON object per entry of the
     * stack source. The main thread is found by comparing ids with the main Looper's thread. For
     * entries A, B and then main, the array grows as [A], then [A, B], then [main, B, A].
     */
    public JSONArray buildThreadStacks() {
        if (anrInfo == null) {
            return null;
        }
        Thread main = Looper.getMainLooper().getThread();
        JSONArray array = new JSONArray();
        for (Map.Entry<ThreadKey, StackLinesSource> entry : anrInfo.getStacks().getThreadStacks().entrySet()) {
            ThreadKey threadKey = entry.getKey();
            StackLinesSource stack = entry.getValue();
            if (threadKey.getThreadId() == main.getId()) {
                ThreadInfo ti = new ThreadInfo(threadKey.getThreadName(), threadKey.getThreadId(), stack);
                if (array.length() == 0) {
                    array.put(ti.toJson());
                } else {
                    try {
                        // main thread goes first, the previous first entry moves to the end
                        Object obj = array.get(0);
                        array.put(0, ti.toJson());
                        array.put(obj);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            } else {
                array.put(new ThreadInfo(threadKey.getThreadName(), threadKey.getThreadId(), stack).toJson());
            }
        }
        return array;
    }

    public void setAnrInfo(AnrInfo anrInfo) {
        this.anrInfo = anrInfo;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public void setPagePath(JSONArray pagePath) {
        this.pagePath = pagePath;
    }

    /**
     * Writes the raw message to a file with a fresh random UUID name, so each call creates a new
     * file. Returns that name, or null when there is no message or the write failed; on a failed
     * write the file is deleted.
     */
    public final String saveAnrMessage() {
        if (anrInfo == null || anrInfo.getAnrMessage() == null) return null;
        File file = new File(CacheDirs.getStacksDir(), UUID.randomUUID().toString());
        String fileName = null;
        if (FileUtils.writeText(file, anrInfo.getAnrMessage(), false)) {
            fileName = file.getName();
        } else {
            file.delete();
        }
        Logger.debug("LogWriterImpl--saveLogStackInfo 保持堆栈 " + file.getAbsolutePath() + " file-size:" + file.length());
        return fileName;
    }

    public final String saveStackFile() {
        if (anrInfo == null) return null;
        JSONArray array = buildThreadStacks();
        if (array == null || array.length() == 0) {
            Logger.error("LogWriterImpl--saveLogStackInfo empty stack-json-array");
            return null;
        } else {
            // The file is named after the log id, so repeated calls write to the same file.
            File file = new File(CacheDirs.getStacksDir(), getLogId());
            String fileName = null;
            if (FileUtils.writeText(file, array.toString(), false)) {
                fileName = file.getName();
            } else {
                file.delete();
            }
            Logger.debug("LogWriterImpl--saveLogStackInfo 保持堆栈 " + file.getAbsolutePath() + " file-size:" + file.length());
            return fileName;
        }
    }
}
