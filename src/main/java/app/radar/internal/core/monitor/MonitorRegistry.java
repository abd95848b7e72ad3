/*
 * Decides, for each kit type, whether it runs and which thresholds it uses. It works from two
 * inputs: the types registered through setKitTypes and a client-config JSON object. The config is
 * loaded lazily from SharedPreferences on the first getClientConfig call after the SDK has a
 * config, and refresh later replaces it in memory and on disk from a background fetch. A forced-on
 * SDK config overrides every switch. The threshold getters fall back to built-in defaults when the
 * config is missing or a value is out of range. All of this state lives in the single shared
 * INSTANCE.
 */
package app.radar.internal.core.monitor;

import android.content.Context;
import android.content.SharedPreferences;

import app.device.util.Logger;
import app.device.util.TaskExecutor;
import app.radar.upload.MetricsApi;

import com.galravan.radar.core.Kit;
import com.galravan.radar.core.Radar;
import com.galravan.radar.pagespeed.PageLaunchTimeKit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Knows which kit types the app configured and which of them the client config switches on. The
 * client config comes from MetricsApi.fetchClientConfig and is kept in SharedPreferences, so a
 * start uses the config fetched by an earlier one.
 */
public class MonitorRegistry {

    /**
     * The whole fetched JSON object is stored as one string under KEY_DATA in this preferences
     * file.
     */
    public static final String PREFS_NAME = "radar_client_config";
    public static final String KEY_DATA = "data";

    /**
     * Default share of the maximum that Java or native memory may use before an alert.
     */
    public static final double DEFAULT_MEMORY_MAX_RATIO = 0.8;
    /**
     * Used whenever the config has no positive blockThresholdMs.
     */
    public static final long DEFAULT_BLOCK_THRESHOLD_MS = 240L;

    /**
     * Created eagerly when the class loads; getInstance always returns this same object.
     */
    public static final MonitorRegistry INSTANCE = new MonitorRegistry();

    /**
     * Never null, because setKitTypes turns null into an empty array. The loops below still skip
     * null entries.
     */
    public Integer[] kitTypes = new Integer[0];

    /**
     * The client config last fetched, or null while none is kept.
     */
    public volatile JSONObject clientConfig;
    /**
     * Set after the first read of the prefs, whether or not the read found or parsed anything, so
     * the prefs are read at most once.
     */
    public volatile boolean loaded = false;

    public static MonitorRegistry getInstance() {
        return INSTANCE;
    }

    public void setKitTypes(Integer[] kitTypes) {
        this.kitTypes = kitTypes == null ? new Integer[0] : kitTypes;
    }

    /**
     * The switch names are the ones fetchClientConfig sends: 1 is on.
     */
    public static String switchKey(int type) {
        switch (type) {
            case Kit.TYPE_LAG:
                return "lagStart";
            case Kit.TYPE_PAGE_SPEED:
                return "slowStart";
            case Kit.TYPE_ANR:
                return "anrStart";
            case Kit.TYPE_MEMORY_ALERT:
                return "memPeakStart";
            case Kit.TYPE_MEMORY_LEAK:
                return "memLeakStart";
            default:
                return null;
        }
    }

    public boolean isKitEnabled(int type) {
        // forceTurnOn is checked before the config, so it wins even over a switch set to 0.
        if (Radar.getConfig() != null && Radar.getConfig().isForceTurnOn()) {
            return true;
        }
        JSONObject config = getClientConfig();
        String key = switchKey(type);
        // A missing config, an unknown type or a switch other than 1 all mean off. Example:
        // {"anrStart":1,"lagStart":0} enables only TYPE_ANR.
        return config != null && key != null && config.optInt(key, 0) == 1;
    }

    public boolean isMonitoring(int type) {
        // A type counts only when the app registered it and it is enabled. An enabled type that
        // was never registered gives false.
        for (Integer kitType : kitTypes) {
            if (kitType != null && kitType == type) {
                return isKitEnabled(type);
            }
        }
        return false;
    }

    /**
     * Keeps registration order and drops null entries. A type registered twice appears twice, and
     * getEnabledKitCount then counts it twice.
     */
    public Integer[] getLogTypes() {
        List<Integer> types = new ArrayList<>();
        for (Integer kitType : kitTypes) {
            if (kitType != null && isKitEnabled(kitType)) {
                types.add(kitType);
            }
        }
        return types.toArray(new Integer[0]);
    }

    public int getEnabledKitCount() {
        return getLogTypes().length;
    }

    /**
     * Fetches the client config off the main thread and keeps it for this run and the next start.
     * A failed fetch keeps what was there.
     */
    public void refresh() {
        // The fetch is network work, so it runs on TaskExecutor instead of the caller's thread.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject data = MetricsApi.fetchClientConfig();
                if (data == null) {
                    Logger.debug("client config not fetched");
                    return;
                }
                // Assigned before the write, so readers in this run see the new config even if
                // commit fails. commit writes synchronously, which is acceptable on this worker
                // thread.
                clientConfig = data;
                getPrefs().edit().putString(KEY_DATA, data.toString()).commit();
            }
        });
    }

    public long getBlockThresholdMs() {
        JSONObject config = getClientConfig();
        // Example: no config, or a blockThresholdMs of 0 or -5, gives 240; a value of 500 gives
        // 500.
        long value = config == null ? -1 : config.optLong("blockThresholdMs", -1);
        return value > 0 ? value : DEFAULT_BLOCK_THRESHOLD_MS;
    }

    public long getMinCostTime() {
        JSONObject config = getClientConfig();
        // Same rule as getBlockThresholdMs, with PageLaunchTimeKit.DEFAULT_MIN_COST_TIME as the
        // fallback.
        long value = config == null ? -1 : config.optLong("minCostTime", -1);
        return value > 0 ? value : PageLaunchTimeKit.DEFAULT_MIN_COST_TIME;
    }

    public double getJavaMemoryMaxRatio() {
        return getRatio("javaMemoryMaxRatio");
    }

    public double getNativeMemoryMaxRatio() {
        return getRatio("nativeMemoryMaxRatio");
    }

    public double getRatio(String key) {
        JSONObject config = getClientConfig();
        double value = config == null ? -1 : config.optDouble(key, -1);
        // Only values strictly between 0 and 1 are used. 0.7 is kept, while 1.0, 1.5, 0 or a
        // missing key all give 0.8.
        return value > 0 && value < 1 ? value : DEFAULT_MEMORY_MAX_RATIO;
    }

    /**
     * Reads the kept config once; later calls see what refresh fetched.
     */
    public JSONObject getClientConfig() {
        // Double-checked. The volatile loaded flag lets later calls skip the lock, and the second
        // check inside stops two threads from both reading the prefs. Until Radar has a config the
        // prefs are not read and loaded stays false, so a call made after start still loads them.
        if (!loaded && Radar.getConfig() != null) {
            synchronized (this) {
                if (!loaded) {
                    String text = getPrefs().getString(KEY_DATA, null);
                    // A config that refresh has already fetched wins over the older stored text.
                    if (text != null && clientConfig == null) {
                        try {
                            clientConfig = new JSONObject(text);
                        } catch (JSONException e) {
                            // Stored text that cannot be parsed is logged and ignored, which
                            // leaves clientConfig null until a refresh succeeds.
                            Logger.printThrowable(e);
                        }
                    }
                    loaded = true;
                }
            }
        }
        return clientConfig;
    }

    public SharedPreferences getPrefs() {
        // Depends on Radar.getContext(), so it can only be used once the SDK has a context.
        return Radar.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
