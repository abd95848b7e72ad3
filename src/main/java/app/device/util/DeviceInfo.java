/*
 * Static helpers that gather facts about the running app and device for reporting: version, debug
 * and root state, a hash read from a bundled asset, network type, CPU ABI, memory, storage,
 * process and page names. Where the Radar configuration supplies a value (version, user id,
 * channel, page name), it takes precedence over what the system reports. Several results are kept
 * in public static fields after the first lookup, so later calls return the stored value even if
 * it was a fallback such as "" or 0. None of the methods require a particular call order.
 */
package app.device.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.radar.ActivityPageNamer;

import com.galravan.radar.core.Radar;
import com.galravan.radar.core.RadarConfig;
import com.mm.mdata.MData;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    /**
     * Converts each frame with its own toString, keeping the frames in the same order; an empty
     * stack gives an empty array.
     */
    public static String[] toStrings(StackTraceElement[] stack) {
        String[] result = new String[stack.length];
        for (int i = 0; i < result.length; ++i) {
            result[i] = stack[i].toString();
        }
        return result;
    }

    /**
     * -1 means "not yet determined"; also left at -1 when the package lookup fails.
     */
    public static long appVersionCode = -1;
    public static String appVersionLabel;
    /**
     * Tri-state cache: -1 not checked yet, 0 not rooted, 1 rooted.
     */
    public static int rootState = -1;

    public static long getAppVersionCode(Context context) {
        // A config code of -1 is treated as unset; any other value wins over the installed
        // package's code.
        long configVersionCode = Radar.getConfig().getAppVersionCode();
        if (configVersionCode != -1) {
            appVersionCode = configVersionCode;
            return appVersionCode;
        }
        // Stays -1 if the package manager cannot find this app's own package.
        long code = -1;
        PackageManager pm = context.getPackageManager();
        String name = context.getPackageName();

        try {
            PackageInfo pi = pm.getPackageInfo(name, 0);
            code = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorThrowable(e);
        }
        // The field is overwritten on every call but never read back here, so each call repeats
        // the lookup.
        appVersionCode = code;

        return appVersionCode;
    }

    public static String getAppVersionName(Context context) {

        String configVersionName = Radar.getConfig().getAppVersionName();
        long configVersionCode = Radar.getConfig().getAppVersionCode();
        // Config is used only when both name and code are set, giving e.g. "2.3.1(231)".
        if (!TextUtils.isEmpty(configVersionName) && configVersionCode != -1) {
            appVersionLabel = configVersionName + "(" + configVersionCode + ")";
            return appVersionLabel;
        }

        // A failed lookup leaves both parts as "unknown", producing "unknown(unknown)".
        String versionName = "unknown";
        String versionCode = "unknown";
        PackageManager pm = context.getPackageManager();
        String name = context.getPackageName();

        try {
            PackageInfo pi = pm.getPackageInfo(name, 0);
            versionName = pi.versionName;
            // From Android P the long version code is read; older releases only have the int
            // field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = pi.getLongVersionCode() + "";
            } else {
                versionCode = pi.versionCode + "";
            }

        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorThrowable(e);
        }

        appVersionLabel = versionName + "(" + versionCode + ")";
        return appVersionLabel;
    }

    public static boolean isRooted() {
        // Any determined state short-circuits; if the check below threw, rootState stays -1 and
        // the next call checks again.
        if (rootState != -1) {
            return rootState == 1;
        }
        try {
            // Rooted means a su binary exists in either of the two system paths.
            if ((!new File("/system/bin/su").exists())
                    && (!new File("/system/xbin/su").exists())) {
                rootState = 0;
            } else {
                rootState = 1;
            }
        } catch (Exception e) {
        }
        return rootState == 1;
    }

    public static String mappingMd5;

    public static String getMappingMd5() {
        // Caches any non-null result, including "" for debuggable builds or a failed read, so the
        // asset is read at most once.
        if (mappingMd5 == null) {
            mappingMd5 = readMappingMd5(Radar.getContext());
        }
        return mappingMd5;
    }

    public static String readMappingMd5(Context context) {
        //此代码仅限于Android
        boolean isDebugType = isDebuggable(context);
        // Debuggable builds skip the asset entirely.
        if (isDebugType) {
            //调试包不用传
            return "";
        }
        AssetManager am = context.getAssets();
        InputStream is = null;
        BufferedInputStream bis = null;
        ByteArrayOutputStream bos = null;
        // Reads the whole asset as bytes before parsing, since JSONObject needs the full text.
        try {
            is = am.open("rifle_config.json");

            // 读取失败时先记录再交给外层处理
            try {
                // The inner handlers log and rethrow so the finally block closes the streams; the
                // outer handlers then turn any failure into "".
                bis = new BufferedInputStream(is);
                bos = new ByteArrayOutputStream();

                byte[] buffer = new byte[4096];
                int len;
                while ((len = bis.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }

                String json = new String(bos.toByteArray());
                JSONObject jsonObject = new JSONObject(json);

                // optString yields "" when the key is absent rather than throwing.
                return jsonObject.optString("mappingMD5");
            } catch (IOException e) {
                Logger.logException(e);
                throw e;
            } catch (JSONException e) {
                Logger.logException(e);
                throw e;
            } finally {
                FileUtils.closeAll(bis, bos);
            }

        } catch (IOException e) {
            Logger.logException(e);
        } catch (JSONException e) {
            Logger.logException(e);
        }

        return "";
    }


    public static boolean isDebuggable(Context context) {
        boolean isDebugType = false;
        PackageInfo packageInfo = null;
        try {
            // Any failure, including a missing package, is logged and reported as not debuggable.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo != null) {
                // Debuggable is read from the FLAG_DEBUGGABLE bit of the app's manifest flags.
                isDebugType = (0 != (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        return isDebugType;
    }

    /**
     * 用于上报电池电量
     */
    public static int getBatteryLevel() {
        return BatteryMonitor.getInstance().getBatteryLevel();
    }

    /**
     * 获取网络类型
     */
    public static String getNetworkType(Context context) {

        // Stays "unknown" for a null context or when no network is active.
        String type = "unknown";
        if (context != null) {
            // 获得ConnectivityManager对象
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // 获取ConnectivityManager对象对应的NetworkInfo对象
            // 获取当前的网络连接服务
            NetworkInfo nwInfo = cm.getActiveNetworkInfo();
            if (nwInfo != null) {
                // Wi-Fi is decided by connection type; every other connection type is classified
                // by its mobile subtype.
                if (nwInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    type = "wifi";
                } else {
                    switch (nwInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                            type = "3g";
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                        // IWLAN (calls over Wi-Fi) is grouped with LTE as "4g".
                        case TelephonyManager.NETWORK_TYPE_IWLAN:
                            type = "4g";
                            break;
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_GSM:
                            type = "2g";
                            break;
                        // Unlisted subtypes, and non-mobile connections whose subtype is 0, fall
                        // through to "unknown".
                        default:
                            type = "unknown";
                            break;
                    }
                }
            } else {
                type = "unknown";
            }
        }

        return type;
    }

    /**
     * 获取Cpu的abi类型
     *
     * @return 设备的cup类型
     */
    public static String getCpuAbi() {
        // The first entry of SUPPORTED_ABIS is the device's preferred ABI; before Lollipop, or
        // when the list is empty, the single legacy CPU_ABI field is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String[] abiArr = Build.SUPPORTED_ABIS;
            if (abiArr != null && abiArr.length > 0) {
                return abiArr[0];
            }
        }
        return Build.CPU_ABI;
    }


    public static String mmuId;

    public static String getMmuId(Context context) {
        // Retries the MData lookup on every call while the cached value is null or empty.
        if (TextUtils.isEmpty(mmuId)) {
            mmuId = MData.getMmuid(context);
        }
        return mmuId;
    }


    /**
     * 返回当前登录的UserId
     */
    public static String getUserId() {
        // Returns null when Radar has no configuration yet.
        RadarConfig radarConfig = Radar.getConfig();
        if (radarConfig != null) {
            return radarConfig.getUserId();
        }
        return null;
    }

    public static String getChannel() {
        // Returns null when Radar has no configuration yet.
        RadarConfig radarConfig = Radar.getConfig();
        if (radarConfig != null) {
            return radarConfig.getChannel();
        }
        return null;
    }

    /**
     * -1 marks "not read yet".
     */
    public static long cachedMemoryBytes = -1;

    public synchronized static long getTotalMemory() {
        // Only -1 triggers a read; a failed read stores 0, which is then returned from then on
        // without retrying.
        if (cachedMemoryBytes == -1) {
            cachedMemoryBytes = readMemoryBytes("MemTotal");
        }
        return cachedMemoryBytes;
    }


    public synchronized static long getAvailableMemory() {
        // Available memory changes, so it is read on every call and never shares the total's cache.
        return readMemoryBytes("MemAvailable");
    }

    /**
     * Bytes of one /proc/meminfo entry, or 0 when it is missing, its unit is not recognised or it
     * does not parse.
     */
    public static long readMemoryBytes(String key) {
        // 0 is the result for a missing file, missing key, unknown unit or unparsable number.
        long newValue = 0;
        try {
            String spec = readProcValue(new File("/proc/meminfo"), key);
            if (!TextUtils.isEmpty(spec)) {
                // Upper-casing turns the kernel's "kB" into "KB" so the suffix checks and the
                // split in parseMemorySize match; e.g. "3809036 kB" gives 3809036 × 1024 =
                // 3900452864 bytes.
                spec = spec.toUpperCase(Locale.US);
                if (spec.endsWith("KB")) {
                    newValue = parseMemorySize(spec, "KB", 1024);
                } else if (spec.endsWith("MB")) {
                    newValue = parseMemorySize(spec, "MB", 1024 * 1024);
                } else if (spec.endsWith("GB")) {
                    newValue = parseMemorySize(spec, "GB", 1024 * 1024 * 1024);
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return newValue;
    }


    /**
     * Returns the text after the first colon of the first line whose key equals procName exactly,
     * or null if the file is missing, the key is absent or reading fails.
     */
    public static String readProcValue(File procInfoFile, String procName) {
        BufferedReader reader = null;
        String value = null;
        if (procInfoFile.exists()) {
            try {
                reader = new BufferedReader(new FileReader(procInfoFile), 1024);
                String line;

                while ((line = reader.readLine()) != null) {
                    // Splits on the colon and its surrounding spaces at most once, so "MemTotal:
                    // 3809036 kB" becomes ["MemTotal", "3809036 kB"].
                    String[] items = Pattern.compile("\\s*:\\s*").split(line, 2);
                    if (items.length > 1 && items[0].equals(procName)) {
                        value = items[1];
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                FileUtils.closeAll(reader);
            }
        }

        return value;
    }

    public static long parseMemorySize(String spec, String memUnit, int multiplier) {
        // Splitting on the unit leaves the number (with trailing spaces) in the first part; the
        // int multiplier is widened to long by the multiplication, so 1024³ for GB does not
        // overflow.
        String[] arr = spec.split(memUnit);
        return Long.parseLong(arr[0].trim()) * multiplier;
    }

    /**
     * 获取空闲的内存
     */
    public static long getSystemAvailMem(Context context) {
        // -1 is returned if the system service call throws.
        long systemAvailMem = -1;
        try {
            long start = System.currentTimeMillis();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);// 获取系统内存，封装在info中
            // Logs how many milliseconds the memory query took.
            Logger.debug("获取空闲内存耗时 " + (System.currentTimeMillis() - start));
            return info.availMem;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return systemAvailMem;
    }


    /**
     * 判断是否是主进程
     */
    public static boolean isMainProcess(Context context) {
        String processName = getProcessName(context);
        // True only when the current process name equals the package name; any other process of
        // the app has a different name, and an unresolved "" name gives false.
        return TextUtils.equals(context.getPackageName(), processName);
    }

    /**
     * null means not looked up yet; once set, even to "", it is returned without another lookup.
     */
    public static String processName = null;

    public static String getProcessName(Context context) {
        if (processName != null) {
            return processName;
        }

        // Finds this process by matching its pid in the list of running app processes.
        int pid = Process.myPid();
        if (context == null || pid <= 0) {
            processName = "";
            return processName;
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            processName = "";
            return processName;
        }
        List<ActivityManager.RunningAppProcessInfo> processInfoList = activityManager.getRunningAppProcesses();
        if (processInfoList == null) {
            processName = "";
            return processName;
        }

        ActivityManager.RunningAppProcessInfo processInfo = null;
        try {
            for (ActivityManager.RunningAppProcessInfo info : processInfoList) {
                if (info.pid == pid) {
                    processInfo = info;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (processInfo != null) {
            processName = processInfo.processName;
        } else {
            processName = "";
        }

        return processName;
    }


    public static int getScreenOrientation(Context context) {
        Configuration cfg = context.getResources().getConfiguration();
        // Portrait maps to 2; every other orientation, including undefined, maps to 1.
        return cfg.orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 1;
    }

    /**
     * 空余存储空间
     */
    public static int getDataFreeRatio() {
        // Percentage of free blocks on the data partition, truncated: 250 free of 1000 gives 25;
        // -1 if StatFs fails.
        try {

            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());

            // Before JELLY_BEAN_MR2 only the int block counters exist; later releases use the long
            // variants.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return (int) ((stat.getAvailableBlocks() * 100f) / stat
                        .getBlockCount());
            } else {
                return (int) ((stat.getAvailableBlocksLong() * 100f) / stat
                        .getBlockCountLong());
            }
        } catch (Throwable e) {
            Logger.printThrowable(e);
        }
        return -1;
    }

    /**
     * 空余存储空间
     */
    public static int getExternalFreeRatio() {
        // Same percentage as getDataFreeRatio, but for the primary external storage; -1 on
        // failure.
        try {

            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return (int) ((stat.getAvailableBlocks() * 100f) / stat
                        .getBlockCount());
            } else {
                return (int) ((stat.getAvailableBlocksLong() * 100f) / stat
                        .getBlockCountLong());
            }
        } catch (Throwable e) {
            Logger.printThrowable(e);
        }
        return -1;
    }


    public static boolean isDoubleEqual(double a, double b) {
        // Equal when the difference is strictly within ±0.000001, so 0.1 + 0.2 compares equal to
        // 0.3.
        double v = a - b;
        return v > -1.0E-6D && v < 1.0E-6D;
    }

    /**
     * 页面展示名称
     */
    public static String getPageName(Activity page) {
        return getPageName(page, false);
    }

    /**
     * 页面展示名称
     */
    public static String getPageName(Activity page, boolean usePackage) {
        String providerPageName = null;
        // The configured namer, if any, can supply a display name that overrides the class name.
        ActivityPageNamer pageNamer = Radar.getConfig().getPageNameProvider();
        if (pageNamer != null) {
            providerPageName = pageNamer.getPageName(page);
        }
        final Class clazz = page.getClass();
        String simpleName = clazz.getSimpleName();
        String className = clazz.getName();
        // With usePackage, the provider name is used only if non-empty and different from the
        // simple class name; otherwise the fully qualified name is returned, so a provider
        // returning "MainActivity" for app.ui.MainActivity still yields "app.ui.MainActivity".
        if (usePackage) {
            if (!TextUtils.isEmpty(providerPageName) && !simpleName.equals(providerPageName)) {
                // 有provider并且文字不一样返回provide name
                return providerPageName;
            } else {
                return className;
            }
        } else {
            // provide优先
            if (TextUtils.isEmpty(providerPageName)) {
                return simpleName;
            } else {
                return providerPageName;
            }
        }
    }

    public static void setComponentEnabled(Context context, Class<?> componentCls, boolean enable) {
        ComponentName componentName = new ComponentName(context, componentCls);
        PackageManager pm = context.getPackageManager();
        int state = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        // DONT_KILL_APP keeps the app's process running when the component state changes.
        pm.setComponentEnabledSetting(componentName, state, PackageManager.DONT_KILL_APP);
    }

}
