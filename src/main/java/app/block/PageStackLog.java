/*
 * Holds one detected main-thread stall (start and end times in milliseconds, page name and path,
 * and the sampled main-thread stack) and serializes it as a lag-type log record. toJson extends
 * the base record's JSON with the page fields and total duration. It also writes the stack to a
 * file in the stacks cache directory named by the log id, adding that name under stackfile only
 * when the write succeeded.
 */
package app.block;

import app.radar.LogRecord;
import app.radar.ThreadInfo;
import app.device.util.CacheDirs;
import app.device.util.FileUtils;
import app.device.util.Logger;

import android.text.TextUtils;

import com.galravan.radar.core.Kit;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageStackLog extends LogRecord {

    public long startTime;
    public long endTime;

    public String pageName;
    public ThreadInfo stackInfo;
    public JSONArray pagePath;

    public PageStackLog(long time) {
        this.startTime = time;
    }

    @Override
    public int getLogType() {
        return Kit.TYPE_LAG;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = super.toJson();
        try {
            jsonObject.put("pageName", pageName);
            jsonObject.put("totalTime", getTotalTime());
            jsonObject.put("pagePath", pagePath);

            // Each toJson call writes the stack file again, so serializing the same record twice
            // writes it twice.
            String stackFile = saveStackFile();
            if (!TextUtils.isEmpty(stackFile)) {
                jsonObject.put("stackfile", stackFile);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public void setStackInfo(ThreadInfo stackInfo) {
        this.stackInfo = stackInfo;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setPagePath(JSONArray path) {
        this.pagePath = path;
    }

    public JSONArray getStackJsonArray() {
        if (stackInfo == null) {
            return null;
        }
        JSONArray result = new JSONArray();
        result.put(stackInfo.toJson());
        return result;
    }

    /**
     * Both values are milliseconds, so 1,000 and 1,300 give 300; before setEndTime is called,
     * endTime is 0 and the result is negative.
     */
    public long getTotalTime() {
        return endTime - startTime;
    }

    public final String saveStackFile() {
        if (stackInfo == null) {
            return null;
        }
        JSONArray jsonArray = getStackJsonArray();
        String file = null;
        if (jsonArray != null && jsonArray.length() != 0) {
            final File stackFile = new File(CacheDirs.getStacksDir(), getLogId());
            // A failed write deletes the file and leaves the returned name null, so toJson omits
            // the stackfile key.
            if (!FileUtils.writeText(stackFile, jsonArray.toString(), false)) {
                stackFile.delete();
            } else {
                file = stackFile.getName();
            }
            Logger.debug("LogWriterImpl--saveLogStackInfo 保持堆栈 " + stackFile.getAbsolutePath() + " file-size:" + stackFile.length());
        } else {
            Logger.error("LogWriterImpl--saveLogStackInfo empty stack-json-array");
        }
        return file;
    }

}
