package app.radar;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Only two callbacks get empty defaults; subclasses implement the rest.
 */
public abstract class ActivityCallbacksAdapter implements Application.ActivityLifecycleCallbacks {
  @Override
  public void onActivityResumed(Activity activity) {

  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

  }
}
