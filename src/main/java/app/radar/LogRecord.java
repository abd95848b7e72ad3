/*
 * Base for report records. Each instance gets a random identifier, and callers fill the shared
 * device, app and user fields through chained setters. toJson then turns those fields into one
 * flat object together with the subtype's log type. Subclasses supply getLogType. Identity for
 * equals and hashCode comes from the log type and the identifier, never from the other fields.
 */
package app.radar;

import android.text.TextUtils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LogRecord implements Reportable {

  /**
   * A random UUID string set once in the constructor, so two separately built records with
   * identical fields still compare unequal.
   */
  public final String logId;
  public String appVersion;
  public long appVersionCode;
  public String deviceId;
  public int sysVerCode;
  public long logTimeMillis;
  public long startTimeMillis;
  public String userId;
  public String sysVerName;
  public int isRoot;
  public int isForeground;
  public String packageName;
  public String filter;
  public String manufacturer;
  public String model;
  public String architecture;
  public String channel;
  /**
   * Starts as an empty object, so toJson has something to put; setUserAttributes can replace it,
   * including with null, in which case the key is left out of the JSON.
   */
  public JSONObject userAttributes = new JSONObject();
  public String mappingMD5;
  public int deviceOrientation;

  public int ramLeft;
  public int diskLeft;
  public int sdcardLeft;
  public int battery;
  public String network;
  public String rom;
  public String completePageName;

  public LogRecord() {
    logId = UUID.randomUUID().toString();
  }

  public abstract int getLogType();

  /**
   * Every field is written under its own name. appVersionCode is sent as a string, so 42 becomes
   * "42", while platform and sdkVersionNumber are fixed constants. Null string fields are omitted,
   * because org.json drops a key whose value is null.
   */
  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      json.put("logId", logId);
      json.put("logType", getLogType());
      json.put("platform", 1);
      json.put("appVersion", appVersion);
      json.put("appVersionCode", appVersionCode + "");
      json.put("deviceId", deviceId);
      json.put("userId", userId);
      json.put("channel", channel);
      json.put("sysVerCode", sysVerCode);
      json.put("sysVerName", sysVerName);
      json.put("isRoot", isRoot);
      json.put("isForeground", isForeground);
      json.put("logTimeMillis", logTimeMillis);
      json.put("startTimeMillis", startTimeMillis);
      json.put("sdkVersionNumber", 2002009L);
      json.put("packageName", packageName);
      json.put("filter", filter);
      json.put("manufacturer", manufacturer);
      json.put("model", model);
      json.put("architecture", architecture);
      json.put("userAttributes", userAttributes);
      json.put("mappingMD5", mappingMD5);
      json.put("ramLeft", ramLeft);
      json.put("diskLeft", diskLeft);
      json.put("sdcardLeft", sdcardLeft);
      json.put("battery", battery);
      json.put("network", network);
      json.put("rom", rom);
      json.put("deviceOrientation", deviceOrientation);
      json.put("completePageName", completePageName);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return json;
  }

  /**
   * Every setter returns this so calls chain, but the static type is LogRecord, so subclass-only
   * setters cannot follow in the same chain.
   */
  public LogRecord setAppVersion(String appVersion) {
    this.appVersion = appVersion;
    return this;
  }

  public LogRecord setAppVersionCode(long appVersionCode) {
    this.appVersionCode = appVersionCode;
    return this;
  }

  public LogRecord setDeviceId(String deviceId) {
    this.deviceId = deviceId;
    return this;
  }

  public LogRecord setSysVerCode(int sysVerCode) {
    this.sysVerCode = sysVerCode;
    return this;
  }

  public LogRecord setUserAttributes(JSONObject userAttributes) {
    this.userAttributes = userAttributes;
    return this;
  }

  public LogRecord setSysVerName(String sysVerName) {
    this.sysVerName = sysVerName;
    return this;
  }

  public LogRecord setIsRoot(int isRoot) {
    this.isRoot = isRoot;
    return this;
  }

  public LogRecord setIsForeground(int isForeground) {
    this.isForeground = isForeground;
    return this;
  }

  public LogRecord setLogTimeMillis(long logTimeMillis) {
    this.logTimeMillis = logTimeMillis;
    return this;
  }

  public LogRecord setStartTimeMillis(long startTimeMillis) {
    this.startTimeMillis = startTimeMillis;
    return this;
  }

  public LogRecord setUserId(String userId) {
    this.userId = userId;
    return this;
  }

  public LogRecord setPackageName(String packageName) {
    this.packageName = packageName;
    return this;
  }

  public LogRecord setFilter(String filter) {
    this.filter = filter;
    return this;
  }

  public LogRecord setManufacturer(String manufacturer) {
    this.manufacturer = manufacturer;
    return this;
  }

  public LogRecord setModel(String model) {
    this.model = model;
    return this;
  }

  public LogRecord setArchitecture(String architecture) {
    this.architecture = architecture;
    return this;
  }

  public LogRecord setChannel(String channel) {
    this.channel = channel;
    return this;
  }

  public LogRecord setMappingMD5(String mappingMD5) {
    this.mappingMD5 = mappingMD5;
    return this;
  }

  public LogRecord setDeviceOrientation(int deviceOrientation) {
    this.deviceOrientation = deviceOrientation;
    return this;
  }

  public LogRecord setRamLeft(int ramLeft) {
    this.ramLeft = ramLeft;
    return this;
  }

  public LogRecord setDiskLeft(int diskLeft) {
    this.diskLeft = diskLeft;
    return this;
  }

  public LogRecord setSdcardLeft(int sdcardLeft) {
    this.sdcardLeft = sdcardLeft;
    return this;
  }

  public LogRecord setBattery(int battery) {
    this.battery = battery;
    return this;
  }

  public LogRecord setNetwork(String network) {
    this.network = network;
    return this;
  }

  public LogRecord setRom(String rom) {
    this.rom = rom;
    return this;
  }

  public LogRecord setCompletePageName(final String completePageName) {
    this.completePageName = completePageName;
    return this;
  }

  /**
   * Uses only logId, which stays consistent with equals because equal records always share a
   * logId.
   */
  @Override
  public int hashCode() {
    return logId.hashCode();
  }

  public String getLogId() {
    return logId;
  }

  /**
   * Two records are equal when both log type and logId match; for an object that is not a
   * LogRecord the fallback is Object identity, which yields false.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof LogRecord) {
      LogRecord record = (LogRecord) obj;
      return getLogType() == record.getLogType()
          && TextUtils.equals(logId, record.logId);
    }

    return super.equals(obj);
  }

}
