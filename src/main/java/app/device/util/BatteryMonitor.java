/*
 * Reports the device battery level, choosing its source by API level. Below 21 the constructor
 * registers a receiver for battery-change broadcasts and caches the latest level in a field. On 21
 * and up, each getBatteryLevel call queries BatteryManager directly and the field is not used.
 */
package app.device.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.galravan.radar.core.Radar;

/**
 * 电量监控
 */
public class BatteryMonitor {

    public int batteryLevel;

    public static class BatteryHolder {

        public static BatteryMonitor getInstance() {
            return INSTANCE;
        }

        /**
         * INSTANCE is built when BatteryHolder is first initialised, so the constructor and its
         * receiver registration run on the first getInstance call.
         */
        public static BatteryMonitor INSTANCE = new BatteryMonitor();
    }

    public static BatteryMonitor getInstance() {
        return BatteryHolder.getInstance();
    }

    public BatteryMonitor() {
        if (Build.VERSION.SDK_INT < 21) {
            //注册广播监听电量变化
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            Radar.getContext().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Battery-change broadcasts are sticky, so registering delivers the current
                    // state at once; a missing level extra gives 0.
                    BatteryMonitor.this.batteryLevel = intent.getIntExtra("level", 0);
                    Logger.debug("battery update: " + BatteryMonitor.this.batteryLevel);

                }
            }, filter);

        }
    }

    public int getBatteryLevel() {
        if (Build.VERSION.SDK_INT >= 21) {
            //对于 5.0 以上 可用一次性 API 获取
            BatteryManager manager = (BatteryManager) Radar.getContext().getSystemService(Context.BATTERY_SERVICE);
            return manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        }
        return batteryLevel;
    }

}
