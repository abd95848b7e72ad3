/*
 * Wraps a memory-leak event as a log record of the leak type. When it is serialized, it adds the
 * page path and writes the leak trace to its own file, then names that file in the JSON. toJson
 * calls saveLeakFile every time it runs, so each serialization writes the file again under the
 * same log id.
 */
package app.leak.page;

import android.text.TextUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.radar.LogRecord;
import app.device.util.CacheDirs;
import app.device.util.FileUtils;
import app.device.util.Logger;
import app.leak.trace.LeakTrace;

import com.galravan.radar.core.Kit;

public class LeakStackInfo extends LogRecord {

    public LeakTrace leakTrace;

    public JSONArray pagePath;

    @Override
    public int getLogType() {
        return Kit.TYPE_MEMORY_LEAK;
    }

    @Override
    public JSONObject toJson() {
        JSONObject data = super.toJson();
        try {
            // org.json drops the key when pagePath is null rather than storing a null value.
            data.put("pagePath", pagePath);
            String filePath = saveLeakFile();
            // leakedFile is left out when there is no leakTrace or the write failed.
            if (!TextUtils.isEmpty(filePath)) {
                data.put("leakedFile", filePath);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * 保存泄露信息到文件，成功时返回文件名
     */
    public final String saveLeakFile() throws JSONException {
        if (leakTrace == null) {
            return null;
        }
        // The file holds a one-element array wrapping an object whose leakList is the trace as
        // converted by HeapUtils.
        JSONArray jsonArray = new JSONArray();
        JSONObject leakListInfo = new JSONObject();
        leakListInfo.put("leakList", HeapUtils.toJsonArray(leakTrace));
        jsonArray.put(leakListInfo);

        Logger.error("泄露啦！！！");
        Logger.error(jsonArray.toString());

        // 内存泄露数据落盘
        File logFile = new File(CacheDirs.getStacksDir(), getLogId());
        boolean result = FileUtils.writeText(logFile, jsonArray.toString(), false);
        String relativePath = null;
        if (result) {
            relativePath = logFile.getName();
        } else {
            logFile.delete();
        }
        Logger.debug("LogWriterImpl--saveLogStackInfo 保持堆栈 " + logFile.getAbsolutePath() + " file-size:" + logFile.length());
        return relativePath;
    }

    public void setLeakTrace(LeakTrace leakTrace){
        this.leakTrace = leakTrace;
    }

    public void setPagePath(JSONArray paths) {
        this.pagePath = paths;
    }

}
