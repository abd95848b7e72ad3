/*
 * Start and stop a leak source that reports each leak trace with its page data.
 */
package app.leak.page;

import app.leak.trace.LeakTrace;
import app.leak.page.data.PageLeakData;

public interface LeakListener {
    void start();
    void stop();
    void setCallback(ResultCallback callback);


    interface ResultCallback {
        void onLeakFound(LeakTrace trace, PageLeakData data);
    }
}
