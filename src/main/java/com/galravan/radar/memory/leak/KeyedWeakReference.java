/*
 * Wraps an object in a weak reference that carries a key and a name and is registered with a
 * reference queue, so the queue can report when the object is collected. All four constructor
 * arguments are null-checked before they are stored.
 */
package com.galravan.radar.memory.leak;

import app.leak.page.Preconditions;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public class KeyedWeakReference extends WeakReference<Object> {

    public final String key;
    public final String name;

    public KeyedWeakReference(Object referent, String key, String name,
                              ReferenceQueue<Object> referenceQueue) {
        super(Preconditions.checkNotNull(referent, "referent"), Preconditions.checkNotNull(referenceQueue, "referenceQueue"));
        this.key = Preconditions.checkNotNull(key, "key");
        this.name = Preconditions.checkNotNull(name, "name");
    }

    @Override
    public String toString() {
        // get() returns null once the referent has been collected, so the object part of this text
        // then prints null.
        return "KeyedWeakReference{" + "key='" + key + '\'' + ", name='"
                + name + '\'' + ", object='" + this.get() + '\'' + '}';
    }
}
