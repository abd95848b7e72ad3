/*
 * Round-trips one leak trace through HeapUtils: to JSON, to display strings, to the leaked class
 * name, and through a written results file and back. The trace runs from a thread root through a
 * static field and an array entry to a leaked page.
 */
package app.leak.page;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.leak.trace.LeakElement;
import app.leak.trace.LeakReference;
import app.leak.trace.LeakTrace;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HeapUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void traceRoundTripsThroughJsonAndSerialisation() throws Exception {
        LeakElement array = new LeakElement(new LeakReference(LeakElement.Type.ARRAY_ENTRY, "[1]"),
                LeakElement.Holder.ARRAY, "java.lang.Object[]", null, null);
        // The exclusion name appears in the array entry's string as ', matching exclusion cache'.
        array.exclusion = new LeakElement.Exclusion();
        array.exclusion.name = "cache";
        // The trace runs from the root to the leaked object, which comes last, has no reference
        // and carries its superclass list.
        LeakTrace trace = new LeakTrace(Arrays.asList(
                new LeakElement(new LeakReference(LeakElement.Type.LOCAL, "<Java Local>"),
                        LeakElement.Holder.THREAD, "java.lang.Thread", "(named 'main')", null),
                new LeakElement(new LeakReference(LeakElement.Type.STATIC_FIELD, "sPages"),
                        LeakElement.Holder.CLASS, "a.Cache", null, null),
                array,
                new LeakElement(null, LeakElement.Holder.OBJECT, "a.Page", null,
                        Collections.singletonList("android.app.Activity"))));

        JSONArray json = HeapUtils.toJsonArray(trace);
        assertEquals("a.Cache", json.getJSONObject(0).getString("referenceClassName"));
        // The JSON keeps the trace order, so index 3 is the leaked object with its superclasses.
        assertEquals("android.app.Activity", json.getJSONObject(3).getJSONArray("superClassesArray").get(0));
        // the leaked object comes first
        assertArrayEquals(new String[]{"a.Page",
                "array  java.lang.Object[].[1] , matching exclusion cache",
                "static  a.Cache.sPages",
                "thread  java.lang.Thread.<Java Local>  (named 'main')"}, HeapUtils.toStringArray(json));
        assertEquals("a.Page", HeapUtils.getLeakedClassName(trace));

        File file = folder.newFile();
        // Written with writeObject and read back by path, then compared by the key and by the
        // trace's toString().
        HeapUtils.writeObject(file, new LeakResults(new LeakAnalyzeResult[]{
                new LeakAnalyzeResult(true, "a.Page", trace, null, 1, false, "key")}));
        LeakAnalyzeResult read = HeapUtils.readResults(file.getPath()).getResults()[0];
        assertEquals("key", read.referenceKey);
        assertEquals(trace.toString(), read.leakTrace.toString());
    }
}
