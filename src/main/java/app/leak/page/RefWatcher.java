/*
 * Tracks objects through weak references keyed by random UUIDs. Collected objects appear in the
 * shared queue and are dropped from watchedObjects. collectLeaks forces a GC, drops those again,
 * and returns the references whose referents are still alive.
 */
package app.leak.page;

import android.os.Debug;

import com.galravan.radar.memory.leak.KeyedWeakReference;

import java.lang.ref.ReferenceQueue;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RefWatcher {

    public final ReferenceQueue<Object> queue = new ReferenceQueue<>();

    public final Map<String, TagWeakReference> watchedObjects = new ConcurrentHashMap<>();

    /**
     * A null object or name fails the precondition. The key links the reference to its map entry
     * and to LeakDetector's tag map.
     */
    public void watch(Object watchedReference, String referenceName, Object tag) {
        Preconditions.checkNotNull(watchedReference, "watchedReference");
        Preconditions.checkNotNull(referenceName, "referenceName");

        final String key = UUID.randomUUID().toString();
        final TagWeakReference reference =
                new TagWeakReference(watchedReference, key, referenceName, tag, queue);
        watchedObjects.put(key, reference);
    }

    public Set<TagWeakReference> collectLeaks() {
        removeStaleRefs();
        // With a debugger attached it returns null without clearing the map, so the watched
        // objects are checked again on a later call.
        if (Debug.isDebuggerConnected() || watchedObjects.isEmpty()) {
            return null;
        }
        gcAndFinalize();
        removeStaleRefs();
        if (watchedObjects.isEmpty()) {
            return null;
        }
        // references still reachable after GC are reported; all watched entries are cleared
        Set<TagWeakReference> res = new HashSet<TagWeakReference>();
        Iterator<Map.Entry<String, TagWeakReference>> iterator = watchedObjects.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, TagWeakReference> entry = iterator.next();
            TagWeakReference reference = entry.getValue();
            if (reference.getKeyedWeakReference().get() != null) {
                res.add(reference);
            }
            // Each entry is removed whether its referent is alive or not, so each watched object
            // is reported at most once.
            iterator.remove();
        }
        if (res.isEmpty()) {
            return null;
        }
        return res;
    }

    /**
     * Calls {@link Runtime#gc()}, sleeps briefly and then calls {@link System#runFinalization()}.
     */
    public void gcAndFinalize() {
        Runtime.getRuntime().gc();
        sleepBriefly();
        System.runFinalization();
    }

    public final void removeStaleRefs() {
        KeyedWeakReference ref;
        // Queue entries are KeyedWeakReference instances whose key matches the map key.
        while ((ref = (KeyedWeakReference) queue.poll()) != null) {
            watchedObjects.remove(ref.key);
        }
    }

    public final void sleepBriefly() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // An interrupt is turned into an AssertionError instead of being ignored.
            throw new AssertionError();
        }
    }
}
