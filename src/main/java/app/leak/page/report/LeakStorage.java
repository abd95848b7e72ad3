/*
 * Keeps found leaks as JSON files in the leak cache directory, one file per leak named by a random
 * UUID. After each save it alerts the user with a notification and a toast. Later it reads all
 * files back as LeakInfo records for display, or deletes them. saveLeak builds and writes the file
 * on TaskExecutor and then posts the alert to the main thread. The single instance's lock
 * serializes writing, listing and deleting, so a clear cannot interleave with a write.
 */
package app.leak.page.report;

import app.device.util.CacheDirs;
import app.device.util.FileUtils;
import app.device.util.Logger;
import app.device.util.TaskExecutor;
import app.leak.trace.LeakTrace;
import app.leak.page.HeapUtils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.galravan.radar.core.R;
import com.galravan.radar.core.Radar;
import com.galravan.radar.memory.leak.view.LeakDetailActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeakStorage {

    /**
     * Shared by readLeakInfo and formatPaths for every displayed time, using the device's default
     * time zone and locale.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public Lock lock = new ReentrantLock();

    /**
     * Bound to the main looper so the notification and toast are shown from the main thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Starts at 1 and grows by one per notification. It serves as the PendingIntent request code
     * and the notification number.
     */
    public int notificationId = 1;

    public static LeakStorage getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization guards concurrent first calls.
     */
    public static final class Holder {
        public static final LeakStorage INSTANCE = new LeakStorage();
    }

    /**
     * Runs on TaskExecutor, not the caller's thread. leakTrace and paths are read later, so paths
     * should not change after the call.
     */
    public void saveLeak(LeakTrace leakTrace, JSONArray paths, String pageName) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                File file = CacheDirs.getLeakDir();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("leakList", HeapUtils.toJsonArray(leakTrace));
                    jsonObject.put("paths", paths);
                    jsonObject.put("pageName", HeapUtils.getLeakedClassName(leakTrace));
                    jsonObject.put("time", System.currentTimeMillis());
                    File leakFile = new File(file, getFileName());
                    try {
                        // Only the write itself is locked. Building the JSON happens outside, so
                        // the lock is held briefly.
                        lock.lock();
                        FileUtils.writeText(leakFile, jsonObject.toString(), false);
                    } finally {
                        lock.unlock();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showNotification(leakFile.getName());
                        }
                    });
                } catch (JSONException e) {
                    // Any JSON failure while building the object skips both the write and the
                    // notification.
                    Logger.printThrowable(e);
                }
            }
        });

    }

    public void clearLeaks() {
        File file = CacheDirs.getLeakDir();
        try {
            lock.lock();
            File[] files = file.listFiles();
            // listFiles returns null when the path is not a readable directory; that case and an
            // empty directory both leave nothing to delete.
            if (files == null || files.length == 0) {
                return;
            }
            for (File f : files) {
                f.delete();
            }
        } finally {
            lock.unlock();
        }

    }

    public LeakInfo[] getLeakInfos() {
        File file = CacheDirs.getLeakDir();
        File[] files;
        try {
            lock.lock();
            files = file.listFiles();
        } finally {
            lock.unlock();
        }
        // Only the listing is locked, and each file is parsed after the lock is released. Null
        // rather than an empty array is returned when there are no files.
        if (files == null || files.length == 0) {
            return null;
        }
        List<LeakInfo> list = new ArrayList(files.length);
        for (File f : files) {
            LeakInfo leakInfo = readLeakInfo(f);
            if (leakInfo != null) {
                list.add(leakInfo);
            }
        }
        return list.toArray(new LeakInfo[0]);
    }

    public static LeakInfo readLeakInfo(File f) {
        try {
            // Any failure, including a missing paths array reaching formatPaths, makes this return
            // null instead of throwing.
            JSONObject jsonObject = new JSONObject(FileUtils.readText(f));
            return new LeakInfo()
                    .setPageName(jsonObject.optString("pageName"))
                    .setTime(dateFormat.format(new Date(jsonObject.optLong("time"))))
                    .setPaths(formatPaths(jsonObject.optJSONArray("paths")))
                    .setLeakTrace(HeapUtils.toStringArray(jsonObject.optJSONArray("leakList")));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String formatPaths(JSONArray paths) {
        StringBuilder builder = new StringBuilder();
        JSONObject jsonObject;
        String key;
        // Walks from the last element to the first, so lines come out in reverse array order. Each
        // element is expected to map one name to epoch milliseconds. For {"A": 1000}, the line is
        // "A: " plus that instant formatted as yyyy-MM-dd HH:mm:ss, then a newline.
        for (int i = paths.length() - 1; i >= 0; i--) {
            jsonObject = paths.optJSONObject(i);
            // Only the first key of each object is used. An element that is not an object, or that
            // has no keys, throws, and readLeakInfo catches it.
            key = jsonObject.keys().next();
            builder.append(key);
            builder.append(": ");
            builder.append(dateFormat.format(new Date(jsonObject.optLong(key))));
            builder.append("\n");
        }
        return builder.toString();
    }

    public final void showNotification(String file) {
        Context context = Radar.getContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent();
        notificationIntent.putExtra("file", file);
        notificationIntent.setClass(context, LeakDetailActivity.class);

        // Each call uses a new request code, so the PendingIntent carrying this file name does not
        // replace one made for an earlier leak.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, notificationId, notificationIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
        Notification.Builder builder;
        // From Android O a notification needs a channel. Creating an existing channel id again
        // does not duplicate it, so this runs on every call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context);
        } else {
            String channelId = "1";
            String name = "Channel1";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setShowBadge(true);
            manager.createNotificationChannel(notificationChannel);
            builder = new Notification.Builder(context, channelId);
        }
        builder.setSmallIcon(R.drawable.icon)
                .setContentIntent(pendingIntent)
                .setContentText("点击查看详情")
                .setContentTitle("发现内存泄露")
                .setTicker("发现内存泄露")
                .setNumber(notificationId);
        Notification notification = builder.getNotification();
        notificationId++;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The fixed id 101 makes each new alert replace the previous one in the shade, while the
        // number shown keeps growing.
        manager.notify(101, notification);
        Toast.makeText(Radar.getContext(), "发生内存泄露，具体请看通知栏", Toast.LENGTH_LONG).show();
    }

    public final String getFileName() {
        return UUID.randomUUID().toString();
    }
}
