/*
 * Holds the page path and page name captured when an activity, fragment or fragment view is
 * destroyed, and is handed back with any leak found.
 */
package app.leak.page.data;

import org.json.JSONArray;

public class PageLeakData {

    public JSONArray paths;
    public String pageName;

    public PageLeakData(JSONArray paths, String pageName) {
        this.paths = paths;
        this.pageName = pageName;
    }

    public JSONArray getPaths() {
        return paths;
    }

    public String getPageName() {
        return pageName;
    }
}
