/*
 * Implements LogProcessor by stamping each record with app, device and moment values before it is
 * queued. Every value is read fresh for each record from Radar, DeviceInfo, Build and PageTracker.
 * The record is changed in place and the same instance is returned.
 */
package app.radar.log;

import android.content.Context;
import android.os.Build;

import app.device.util.DeviceInfo;
import app.radar.LogRecord;
import app.radar.page.PageTracker;

import com.galravan.radar.core.Radar;
import com.galravan.radar.core.RadarConfig;

/**
 * Fills the fields every record shares: app, device, user and the state of the moment.
 */
public class LogFilter implements LogProcessor<LogRecord> {

    @Override
    public LogRecord process(LogRecord log) {
        // Radar must already be started, because both the context and the config come from it.
        Context context = Radar.getContext();
        RadarConfig config = Radar.getConfig();
        // Each setter returns the record, which is what lets every field be set in one chain.
        log.setAppVersion(DeviceInfo.getAppVersionName(context))
                .setAppVersionCode(DeviceInfo.getAppVersionCode(context))
                .setDeviceId(DeviceInfo.getMmuId(context))
                .setUserId(config.getUserId())
                .setChannel(config.getChannel())
                .setUserAttributes(Radar.getUserData())
                .setStartTimeMillis(Radar.getStartTimeMillis())
                .setLogTimeMillis(System.currentTimeMillis())
                .setPackageName(context.getPackageName())
                .setSysVerCode(Build.VERSION.SDK_INT)
                .setSysVerName(Build.VERSION.RELEASE)
                .setManufacturer(Build.MANUFACTURER)
                .setModel(Build.MODEL)
                .setIsRoot(DeviceInfo.isRooted() ? 1 : 0)
                .setArchitecture(DeviceInfo.getCpuAbi())
                .setMappingMD5(DeviceInfo.getMappingMd5())
                .setBattery(DeviceInfo.getBatteryLevel())
                .setNetwork(DeviceInfo.getNetworkType(context))
                .setDeviceOrientation(DeviceInfo.getScreenOrientation(context))
                .setDiskLeft(DeviceInfo.getDataFreeRatio())
                .setSdcardLeft(DeviceInfo.getExternalFreeRatio())
                .setRamLeft(getRamLeft(context))
                .setIsForeground(PageTracker.getInstance().isForeground() ? 1 : 0);
        // The same object that was passed in, so no copy is made.
        return log;
    }

    /**
     * Free system memory as a percentage of the total, or -1 when either is unknown.
     */
    public static int getRamLeft(Context context) {
        long total = DeviceInfo.getTotalMemory();
        long avail = DeviceInfo.getSystemAvailMem(context);
        // An available value of 0 is allowed and gives 0; only a non-positive total or a negative
        // available value gives -1.
        if (total <= 0 || avail < 0) {
            return -1;
        }
        // Multiplying before dividing keeps integer division from rounding to 0. Example: avail
        // 1,536 and total 4,096 give 153,600 / 4,096 = 37, truncated from 37.5.
        return (int) (avail * 100 / total);
    }
}
