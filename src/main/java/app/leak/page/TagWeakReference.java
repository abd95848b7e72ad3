/*
 * Pairs a KeyedWeakReference to a watched object, keyed by a watch UUID and name and registered
 * with the given reference queue, with a caller-chosen tag. The tag is held strongly, so a tag
 * that refers back to the referent keeps the referent reachable.
 */
package app.leak.page;

import com.galravan.radar.memory.leak.KeyedWeakReference;

import java.lang.ref.ReferenceQueue;

public class TagWeakReference {

    public final KeyedWeakReference keyedWeakReference;
    public final Object tag;

    public TagWeakReference(Object referent, String watchUUID,
                            String name, Object tag, ReferenceQueue<Object> referenceQueue) {
        keyedWeakReference = new KeyedWeakReference(referent, watchUUID,
                name, referenceQueue);
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public KeyedWeakReference getKeyedWeakReference() {
        return keyedWeakReference;
    }

    @Override
    public String toString() {
        return "TagWeakReference{" +
                "tag=" + tag +
                ", keyedWeakReference=" + keyedWeakReference +
                '}';
    }
}
