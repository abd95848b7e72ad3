/*
 * Runs a callable under a lock on one shared instance, turning any exception into a logged false
 * result.
 */
package app.radar;

import app.device.util.Logger;

import java.util.concurrent.Callable;

public class SafeExecutor {

  public static class Holder {
    public static SafeExecutor instance = new SafeExecutor();

    public static SafeExecutor getInstance() {
      return instance;
    }

  }

  public static SafeExecutor getInstance() {
    return Holder.getInstance();
  }

  public SafeExecutor() {
  }

  /**
   * A null callable or a thrown exception gives false; a callable returning null also gives false,
   * because unboxing it throws inside the try.
   */
  public synchronized boolean runSafely(Callable<Boolean> callable) {
    boolean success = false;

    if (callable == null) {
      return success;
    }

    try {
      success = callable.call();
    } catch (Exception e) {
      Logger.printThrowable(e);
    }

    return success;
  }
}
