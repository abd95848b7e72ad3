/*
 * Logs foreground and background transitions; only the background transition also asks the log
 * manager singleton to upload.
 */
package app.radar;

import app.device.util.Logger;
import app.radar.log.RadarLogManager;
import app.radar.page.PageListener;

public class AppLifecycleListener implements PageListener {

  @Override
  public void onForeground() {
    Logger.debug("App goto foreground");
  }

  @Override
  public void onBackground() {
    Logger.debug("App goto background");
    RadarLogManager.getInstance().upload();
  }
}
