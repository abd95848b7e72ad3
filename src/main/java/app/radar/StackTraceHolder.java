/*
 * Wraps captured stack frames and converts them to strings through DeviceInfo on each request,
 * without caching.
 */
package app.radar;

import app.device.util.DeviceInfo;

public class StackTraceHolder implements StackLinesSource {

  public StackTraceElement[] stackElements;

  public StackTraceHolder(StackTraceElement[] stackElements) {
    this.stackElements = stackElements;
  }

  @Override
  public String[] getStackLines() {
    return DeviceInfo.toStrings(stackElements);
  }
}
