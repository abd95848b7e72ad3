package app.radar.sdk.task;

import app.radar.LogRecord;

import org.json.JSONArray;

/**
 * Skeleton: the page launch time issue gives it behaviour.
 */
public class PageLoadTask extends LogRecord {

    public int id;

    @Override
    public int getLogType() {
        return 2;
    }

    public void begin() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setPage(String page) {
    }

    public void setPath(String path) {
    }

    public long getCostTime() {
        return 0;
    }

    public void setTrace(JSONArray trace) {
    }
}
