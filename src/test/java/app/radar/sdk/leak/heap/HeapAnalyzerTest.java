/*
 * Writes a heap dump of the running JVM through ShadowHeapDump and runs HeapAnalyzer on it for a
 * set of reference keys. Objects are watched with KeyedWeakReference entries kept in the static
 * WATCHED list and registered on QUEUE, so the references themselves are reachable when the dump
 * is taken. The first test holds Page instances through a static field, a static array and a
 * thread's local variable, and checks the reference chain reported for each. The second test
 * checks that a softly held object and a key missing from the dump are both reported as no leak.
 */
package app.radar.sdk.leak.heap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.leak.page.LeakAnalyzeResult;
import app.leak.trace.LeakElement;

import com.galravan.radar.memory.leak.KeyedWeakReference;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import shadows.ShadowHeapDump;

/**
 * Analyses dumps of this JVM's heap, written by the heap-dump stand-in.
 */
public class HeapAnalyzerTest {

    /**
     * The leaked objects are instances of this class, so each result's className can be compared
     * with its name.
     */
    static class Page {
    }

    /**
     * These statics are GC roots in the dump; viaStatic and viaArray are the holders that the
     * expected traces name.
     */
    static final ReferenceQueue<Object> QUEUE = new ReferenceQueue<>();
    /**
     * A Vector is used because it is synchronized, and the holder thread adds to it as well as the
     * test thread.
     */
    static final List<Object> WATCHED = new Vector<>();
    static Object viaStatic;
    static Object[] viaArray;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call writes the dump to the same file in the rule's temporary folder and then analyzes
     * it. The tests read results in the order the keys were given.
     */
    LeakAnalyzeResult[] dumpAndAnalyze(String... keys) throws Exception {
        File dump = new File(folder.getRoot(), "heap.hprof");
        ShadowHeapDump.dumpHprofData(dump.getPath());
        return new HeapAnalyzer().analyze(dump, keys);
    }

    @Test
    public void leaksTraceTheShortestPathFromStaticFieldsArraysAndThreadLocals() throws Exception {
        viaStatic = new Page();
        viaArray = new Object[]{"a", new Page()};
        WATCHED.add(new KeyedWeakReference(viaStatic, "static", "", QUEUE));
        // a UTF-16 key: the dump stores it as bytes with a coder of 1
        WATCHED.add(new KeyedWeakReference(viaArray[1], "数组", "", QUEUE));
        // watched lets the dump start only after the thread has registered its page. dumped keeps
        // the thread, and so its local, alive until analysis is done.
        CountDownLatch watched = new CountDownLatch(1);
        CountDownLatch dumped = new CountDownLatch(1);
        Thread holder = new Thread(() -> {
            Page page = new Page();
            WATCHED.add(new KeyedWeakReference(page, "local", "", QUEUE));
            watched.countDown();
            try {
                dumped.await();
            } catch (InterruptedException ignored) {
            }
            // reachabilityFence keeps page strongly reachable from the thread's frame up to this
            // point, so the local cannot be dropped before the dump.
            Reference.reachabilityFence(page);
        }, "holder");
        holder.start();
        watched.await();
        LeakAnalyzeResult[] results = dumpAndAnalyze("static", "数组", "local");
        // Released only after analysis, so the thread stays inside its frame while the dump is
        // written.
        dumped.countDown();

        for (LeakAnalyzeResult result : results) {
            assertTrue(result.referenceKey, result.leakFound);
            assertEquals(Page.class.getName(), result.className);
        }
        List<LeakElement> elements = results[0].leakTrace.elements;
        // A static-field chain has two elements: the class declaring viaStatic, then the leaked
        // Page, whose element has no outgoing reference.
        assertEquals(2, elements.size());
        assertEquals(getClass().getName(), elements.get(0).className);
        assertEquals(LeakElement.Type.STATIC_FIELD, elements.get(0).reference.type);
        assertEquals("viaStatic", elements.get(0).reference.getName());
        assertNull(elements.get(1).reference);

        elements = results[1].leakTrace.elements;
        // Through the array there are three elements: the static field, the array with the element
        // index [1], then the Page.
        assertEquals(3, elements.size());
        assertEquals("viaArray", elements.get(0).reference.getName());
        assertEquals(LeakElement.Holder.ARRAY, elements.get(1).referenceType);
        assertEquals("[1]", elements.get(1).reference.getName());

        elements = results[2].leakTrace.elements;
        // A thread's local yields two elements, the first being the thread itself, with its name
        // given in extra.
        assertEquals(2, elements.size());
        assertEquals(LeakElement.Holder.THREAD, elements.get(0).referenceType);
        assertEquals("(named 'holder')", elements.get(0).extra);
    }

    @Test
    public void keysAbsentFromTheDumpOrOnlyWeaklyHeldAreNoLeaks() throws Exception {
        // WATCHED holds the SoftReference so the reference survives into the dump, while no strong
        // path leads to the page.
        SoftReference<Object> soft = new SoftReference<>(new Page());
        WATCHED.add(soft);
        WATCHED.add(new KeyedWeakReference(soft.get(), "soft", "", QUEUE));
        LeakAnalyzeResult[] results = dumpAndAnalyze("soft", "absent");

        // the page was in the dump, reachable through the soft and the weak reference only
        assertNotNull(soft.get());

        // Both keys come back in request order with leakFound false and no trace, whether the
        // object was only softly held or the key was absent.
        assertEquals(2, results.length);
        assertEquals("soft", results[0].referenceKey);
        assertEquals("absent", results[1].referenceKey);
        for (LeakAnalyzeResult result : results) {
            assertFalse(result.leakFound);
            assertNull(result.leakTrace);
        }
    }
}
