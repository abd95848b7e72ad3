/*
 * Maps an activity to a page name string; implementations choose the name.
 */
package app.radar;

import android.app.Activity;

public interface ActivityPageNamer {
  String getPageName(Activity activity);
}
