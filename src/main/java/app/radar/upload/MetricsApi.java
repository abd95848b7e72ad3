/*
 * Client for the metrics server. buildCommonParams supplies appId, a timestamp signKey and the
 * platform, and each call adds its own fields before posting through HttpUploader to a path
 * appended to baseUrl. uploadPerformance sends a file. fetchClientConfig reports which monitors
 * run and reads back a config object. reportPageRecords announces page names.
 */
package app.radar.upload;

import android.text.TextUtils;

import app.device.util.DeviceInfo;
import app.device.util.Logger;
import app.radar.internal.core.monitor.MonitorRegistry;

import com.galravan.radar.core.Kit;
import com.galravan.radar.core.Radar;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetricsApi {

  /**
   * The metrics server's base address, ending in a slash. The system property
   * radar.metrics.baseUrl, or a direct assignment, points it elsewhere.
   */
  public static String baseUrl = System.getProperty("radar.metrics.baseUrl", "https://perf-api.example/");

  /**
   * Returns true only when HttpUploader finds code 10000 in the reply.
   */
  public static boolean uploadPerformance(File file) {

    Map<String, Object> params = buildCommonParams();
    return HttpUploader.uploadFile(baseUrl + "uploadPerformance", params, file);
  }

  /**
   * Each monitor flag is 1 when the registry reports that kit as monitoring, else 0. Returns the
   * data object only when the reply parses and its code is 10000; an empty reply, bad JSON,
   * another code or a missing data key give null.
   */
  public static JSONObject fetchClientConfig() {
    Map<String, Object> params = buildCommonParams();
    params.put("deviceId", DeviceInfo.getMmuId(Radar.getContext()));

    MonitorRegistry registry = MonitorRegistry.getInstance();
    params.put("lagStart", registry.isMonitoring(Kit.TYPE_LAG) ? 1 : 0);
    params.put("anrStart", registry.isMonitoring(Kit.TYPE_ANR) ? 1 : 0);
    params.put("slowStart", registry.isMonitoring(Kit.TYPE_PAGE_SPEED) ? 1 : 0);
    params.put("memLeakStart", registry.isMonitoring(Kit.TYPE_MEMORY_LEAK) ? 1 : 0);
    params.put("memPeakStart", registry.isMonitoring(Kit.TYPE_MEMORY_ALERT) ? 1 : 0);
    params.put("appVersion",DeviceInfo.getAppVersionName(Radar.getContext()));

    params.put("userId", Radar.getConfig() == null ? "" : Radar.getConfig().getUserId());

    String response = HttpUploader.postMultipart(baseUrl + "performance/getClientConfig", params, null);
    Logger.debug("request response: "+response);
    if (TextUtils.isEmpty(response)) {
      return null;
    }

    JSONObject data = null;
    JSONObject json = null;
    try {
      json = new JSONObject(response);
    } catch (JSONException e) {
      Logger.printThrowable(e);
    }

    if (json != null) {
      long code = json.optLong("code");
      if (code == 10000) {
        data = json.optJSONObject("data");
      }
    }

    return data;
  }

  /**
   * Builds a fresh map on each call, so callers can add keys without affecting one another.
   * signKey is the current epoch time in milliseconds as text, such as "1700000000000".
   */
  public static Map<String, Object> buildCommonParams() {
    Map<String, Object> params = new HashMap<>();
    params.put("appId", Radar.getAppId());
    long curTime = System.currentTimeMillis();
    params.put("signKey", curTime + "");
    params.put("platform", "1");
    return params;
  }

  /**
   * records must be non-null, because iterating a null array throws outside the JSONException
   * catch. Both arrays are nested as JSON text, the whole object travels in one form field, and
   * the server's reply is ignored.
   */
  public static void reportPageRecords(String[] records) {
    Logger.debug("reportPageRecords");
    JSONObject json = new JSONObject();
    try {
      json.put("appid", Radar.getAppId());
      json.put("platform", 1);
      JSONArray array = new JSONArray();
      Integer[] logTypes = MonitorRegistry.getInstance().getLogTypes();
      if (logTypes != null) {
        for (Integer type : logTypes) {
          array.put(type.intValue());
        }
      }
      json.put("logTypeArray", array.toString());
      json.put("appVersion", DeviceInfo.getAppVersionName(Radar.getContext()));
      json.put("deviceId", DeviceInfo.getMmuId(Radar.getContext()));
      JSONArray pageArray = new JSONArray();
      for (String name:records) {
        pageArray.put(name);
      }

      json.put("completePageNameArray", pageArray.toString());

      Map<String, Object> params = new HashMap<>();
      params.put("requestDataSecret", json.toString());
      HttpUploader.postMultipart(baseUrl + "performance/performanceEnterBusinessNotice", params, null);

    } catch (JSONException e) {
      Logger.errorThrowable(e);
    }

  }
}
