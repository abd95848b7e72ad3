package app.radar.page;

/**
 * Receives app-level foreground and background transitions from PageTracker's started-activity
 * count.
 */
public interface PageListener {

    void onForeground();

    void onBackground();
}
