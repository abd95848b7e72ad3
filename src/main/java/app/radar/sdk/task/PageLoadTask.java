/*
 * Times one page load and turns it into a log record. begin() and end() stamp wall-clock
 * milliseconds, and the setters fill the page name, the complete page name and the trace. toJson()
 * adds these to the base record's fields, with the difference of the two stamps as totalTime, so
 * end() must follow begin() for that to be a duration.
 */
package app.radar.sdk.task;

import app.radar.LogRecord;

import com.galravan.radar.core.Kit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page load record: from begin(), just before the activity's onCreate, to end(), its first draw.
 */
public class PageLoadTask extends LogRecord {

    public int id;
    public long startTime;
    public long endTime;

    public String pageName;
    public JSONArray pagePath;

    @Override
    public int getLogType() {
        return Kit.TYPE_PAGE_SPEED;
    }

    /**
     * A JSONException is only printed, so the base object still goes out, missing the keys after
     * the failing one. A null pageName or pagePath leaves its key out, because org.json drops a
     * mapping put with a null value.
     */
    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = super.toJson();
        try {
            jsonObject.put("pageName", pageName);
            jsonObject.put("totalTime", getCostTime());
            jsonObject.put("pagePath", pagePath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public void begin() {
        startTime = System.currentTimeMillis();
    }

    public void end() {
        endTime = System.currentTimeMillis();
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setPage(String page) {
        this.pageName = page;
    }

    /**
     * The full page name goes out as completePageName.
     */
    public void setPath(String path) {
        setCompletePageName(path);
    }

    /**
     * Both stamps come from System.currentTimeMillis(), so a begin at 1000 and an end at 1350 give
     * 350 ms.
     */
    public long getCostTime() {
        return endTime - startTime;
    }

    /**
     * The recent pages, as PageTracker.getPagePath() gives them.
     */
    public void setTrace(JSONArray trace) {
        this.pagePath = trace;
    }
}
