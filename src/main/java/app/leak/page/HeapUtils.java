/*
 * Helpers for the leak-detection pipeline. toJsonArray turns a LeakTrace into one JSON object per
 * element, and toStringArray with describeNode turns that array back into display strings in
 * reverse order. Analysis results travel as files: saveResults serializes a LeakResults into a
 * uniquely named file under getHeapDir, and readResults deserializes it, returning null on any
 * failure. getFragmentView and getActivity reach a fragment's view and activity through
 * reflection, so callers need no compile-time fragment type. I/O and JSON errors are logged rather
 * than thrown.
 */
package app.leak.page;

import app.leak.trace.LeakElement;
import app.leak.trace.LeakReference;
import app.leak.trace.LeakTrace;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import app.device.util.FileUtils;
import app.device.util.Logger;
import com.galravan.radar.core.Radar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeapUtils {

    /**
     * Elements are written in trace order. referenceType starts empty and becomes "static" for a
     * STATIC_FIELD reference. It is replaced by "array" or "thread" when the holder is ARRAY or
     * THREAD, so a static field held by an array reports "array". A JSONException ends the loop,
     * and the objects built so far are returned.
     */
    public static JSONArray toJsonArray(LeakTrace leakTrace) {
        JSONArray jsonArray = new JSONArray();
        List<LeakElement> leakElements = leakTrace.elements;
        JSONObject preItem = null;
        try {
            for (LeakElement leakElement : leakElements) {
                JSONObject item = new JSONObject();
                item.put("className", leakElement.className);
                LeakReference reference = leakElement.reference;
                if (reference != null) {
                    item.put("referenceName", reference.getName());
                }
                String referenceType = "";
                if (reference != null) {
                    if (reference.type == LeakElement.Type.STATIC_FIELD) {
                        referenceType = "static";
                    }
                }
                if (leakElement.referenceType == LeakElement.Holder.ARRAY
                        || leakElement.referenceType == LeakElement.Holder.THREAD) {
                    referenceType = leakElement.referenceType.name().toLowerCase(Locale.US);
                }
                item.put("referenceType", referenceType);
                if (leakElement.extra != null) {
                    item.put("extra", leakElement.extra);
                }
                if (leakElement.exclusion != null) {
                    item.put("exclusion", " , matching exclusion " + leakElement.exclusion.name);
                }
                // the previous element refers to this one
                if (preItem != null) {
                    // Example: for elements A then B, A's object gets referenceClassName B; the
                    // last object never gets this key.
                    preItem.put("referenceClassName", leakElement.className);
                }
                List<String> superClasses = leakElement.superClasses;
                if (superClasses != null && !superClasses.isEmpty()) {
                    JSONArray superClassArray = new JSONArray();
                    for (String superClass : superClasses) {
                        superClassArray.put(superClass);
                    }
                    item.put("superClassesArray", superClassArray);
                }
                preItem = item;
                jsonArray.put(item);
            }
        } catch (JSONException e) {
            Logger.printThrowable(e);
        }
        return jsonArray;
    }

    /**
     * Input index i lands at length - i - 1. With three objects, input 2 becomes nodes[0] and
     * input 0 becomes nodes[2], so the trace's last element, the one getLeakedClassName reports,
     * comes first.
     */
    public static String[] toStringArray(JSONArray pagePath) {
        int length = pagePath.length();
        String[] nodes = new String[length];
        // reversed order
        for (int i = length - 1; i >= 0; i--) {
            nodes[length - i - 1] = describeNode(pagePath.optJSONObject(i));
        }
        return nodes;
    }

    /**
     * Builds "referenceType  className.referenceName  extra" and then the exclusion text, skipping
     * empty parts; optString gives "" for missing keys. Example: {referenceType "static",
     * className "A", referenceName "b"} gives "static  A.b". The two-space gap before className
     * appears only when referenceType was written, but the dot before referenceName is added even
     * when className is empty.
     */
    public static String describeNode(JSONObject jsonObject) {
        StringBuilder stringBuilder = new StringBuilder();
        String referenceType = jsonObject.optString("referenceType");
        if (!TextUtils.isEmpty(referenceType)) {
            stringBuilder.append(referenceType);
        }
        String className = jsonObject.optString("className");
        if (!TextUtils.isEmpty(className)) {
            if (stringBuilder.length() != 0) {
                stringBuilder.append("  ");
            }
            stringBuilder.append(className);
        }
        String referenceName = jsonObject.optString("referenceName");
        if (!TextUtils.isEmpty(referenceName)) {
            stringBuilder.append(".");
            stringBuilder.append(referenceName);
        }
        String extra = jsonObject.optString("extra");
        if (!TextUtils.isEmpty(extra)) {
            stringBuilder.append("  ");
            stringBuilder.append(extra);
        }
        String exclusion = jsonObject.optString("exclusion");
        if (!TextUtils.isEmpty(exclusion)) {
            // toJsonArray already wrote the " , matching exclusion " prefix
            stringBuilder.append(exclusion);
        }
        return stringBuilder.toString();
    }

    /**
     * Returns the className of the last trace element, or "" when the trace or its element list is
     * null or empty.
     */
    public static String getLeakedClassName(LeakTrace leakTrace) {
        if (leakTrace == null || leakTrace.elements == null || leakTrace.elements.isEmpty()) {
            return "";
        }
        return leakTrace.elements.get(leakTrace.elements.size() - 1).className;
    }

    /**
     * Overwrites the file with one serialized object. An IOException while opening or writing is
     * logged and the method returns normally, so callers cannot tell whether the write succeeded.
     * The stream is closed in finally whenever it was opened.
     */
    public static void writeObject(File to, Object value) {
        ObjectOutputStream objectOut = null;
        try {
            objectOut = new ObjectOutputStream(new FileOutputStream(to));
            objectOut.writeObject(value);
        } catch (IOException e) {
            Logger.errorThrowable(e);
        } finally {
            if (objectOut != null) {
                try {
                    objectOut.close();
                } catch (IOException e) {
                    Logger.errorThrowable(e);
                }
            }
        }
    }

    /**
     * A random UUID name gives each save its own file. The path is returned even when writeObject
     * logged a failure, and readResults on such a path yields null.
     */
    public static String saveResults(LeakAnalyzeResult... leakAnalyzeResults) {
        File heapDir = getHeapDir();
        File analyzeFile = new File(heapDir, UUID.randomUUID().toString());
        writeObject(analyzeFile, new LeakResults(leakAnalyzeResults));
        return analyzeFile.getAbsolutePath();
    }

    /**
     * Returns null when the file is missing or unreadable, or when it holds something other than a
     * LeakResults, because every exception, including the failed cast, is caught and logged.
     */
    public static LeakResults readResults(String fromPath) {
        FileInputStream fileIn = null;
        ObjectInputStream objectIn = null;
        LeakResults results = null;
        try {
            fileIn = new FileInputStream(new File(fromPath));
            objectIn = new ObjectInputStream(fileIn);
            results = (LeakResults) objectIn.readObject();
        } catch (Exception e) {
            Logger.errorThrowable(e);
        } finally {
            if (objectIn != null) {
                try {
                    objectIn.close();
                } catch (IOException e) {
                    Logger.errorThrowable(e);
                }
            } else {
                // the stream header could not be read, so only the file stream is open
                FileUtils.closeAll(fileIn);
            }
        }
        return results;
    }

    /**
     * Prefers heap_files under the external cache dir and creates it if needed. If that still is
     * not a directory, it switches to heap_files under the internal cache dir. The result can
     * still be a non-directory when both mkdirs calls fail, so callers check isDirectory.
     */
    public static File getHeapDir() {
        File heapDir = new File(Radar.getContext().getExternalCacheDir(), "heap_files");
        if (!heapDir.isDirectory()) {
            heapDir.mkdirs();
        }
        // fall back to the internal cache dir
        if (!heapDir.isDirectory()) {
            heapDir = new File(Radar.getContext().getCacheDir(), "heap_files");
        }
        if (!heapDir.isDirectory()) {
            heapDir.mkdirs();
        }
        return heapDir;
    }

    /**
     * Matches by simple name only, so any class named Fragment in the hierarchy qualifies, and it
     * calls that class's own declared getView. With no such class the walk stops at Object,
     * getDeclaredMethod throws NoSuchMethodException, and the method logs it and returns null.
     */
    public static View getFragmentView(Object fragment) {
        if (fragment == null) {
            return null;
        }
        try {
            Class cls = fragment.getClass();
            // walk up to the class named "Fragment"
            while (Object.class != cls && cls != null && !"Fragment".equals(cls.getSimpleName())) {
                cls = cls.getSuperclass();
            }
            if (cls == null) {
                return null;
            }
            Method method = cls.getDeclaredMethod("getView");
            return (View) method.invoke(fragment);
        } catch (NoSuchMethodException e) {
            Logger.errorThrowable(e);
        } catch (IllegalAccessException e) {
            Logger.errorThrowable(e);
        } catch (InvocationTargetException e) {
            Logger.errorThrowable(e);
        }
        return null;
    }

    /**
     * Uses the same superclass walk as getFragmentView but invokes the declared getActivity;
     * reflection failures are logged and yield null.
     */
    public static Activity getActivity(Object fragment) {
        if (fragment == null) {
            return null;
        }
        try {
            Class cls = fragment.getClass();
            while (Object.class != cls && cls != null && !"Fragment".equals(cls.getSimpleName())) {
                cls = cls.getSuperclass();
            }
            if (cls == null) {
                return null;
            }
            Method method = cls.getDeclaredMethod("getActivity");
            return (Activity) method.invoke(fragment);
        } catch (NoSuchMethodException e) {
            Logger.errorThrowable(e);
        } catch (IllegalAccessException e) {
            Logger.errorThrowable(e);
        } catch (InvocationTargetException e) {
            Logger.errorThrowable(e);
        }
        return null;
    }
}
