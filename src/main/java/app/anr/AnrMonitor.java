/*
 * Base class for ANR monitors. Subclasses start and stop detection and call reportAnr, which wraps
 * the AnrInfo with the current page name, full path and page path from PageTracker and passes it
 * to the listener. Reports are dropped when no listener is set.
 */
package app.anr;

import app.radar.page.PageTracker;

public abstract class AnrMonitor {
    public Listener listener;

    public abstract void start();

    public abstract void stop();

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void reportAnr(AnrInfo anrInfo) {
        if (anrInfo == null || listener == null) return;
        AnrLog anr = new AnrLog();
        anr.setAnrInfo(anrInfo);
        anr.setCompletePageName(PageTracker.getInstance().getCurrentPath());
        anr.setPageName(PageTracker.getInstance().getCurrentPage());
        anr.setPagePath(PageTracker.getInstance().getPagePath());
        listener.onAnr(anr);
    }

    public interface Listener {
        void onAnr(AnrLog anrLog);
    }

}
