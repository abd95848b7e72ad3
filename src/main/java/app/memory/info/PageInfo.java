/*
 * A LogRecord carrying a page's memory figures and path, logged as Kit.TYPE_MEMORY_ALERT.
 */
package app.memory.info;

import app.radar.LogRecord;

import com.galravan.radar.core.Kit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageInfo extends LogRecord {
    public String pageName;
    public long totalRam;
    public long currentRam;
    public int memoryType;
    public JSONArray pagePath;


    public PageInfo(String pageName, long totalRam, long currentRam, int memoryType, JSONArray pagePath) {
        this.pageName = pageName;
        this.totalRam = totalRam;
        this.currentRam = currentRam;
        this.memoryType = memoryType;
        this.pagePath = pagePath;
    }

    public long getCurrentRam() {
        return currentRam;
    }

    @Override
    public int getLogType() {
        return Kit.TYPE_MEMORY_ALERT;
    }

    @Override
    public JSONObject toJson() {
        // Adds the page fields to the base record's JSON. A JSONException is printed, and the
        // object is returned with only the fields put before the failure.
        JSONObject jsonObject = super.toJson();
        try {
            jsonObject.put("pageName", pageName);
            jsonObject.put("totalRam", totalRam);
            jsonObject.put("currentRam", currentRam);
            jsonObject.put("pagePath", pagePath);
            jsonObject.put("memoryType", memoryType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
