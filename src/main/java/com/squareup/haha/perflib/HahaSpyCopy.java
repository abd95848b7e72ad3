/*
 * Finds the thread object that allocated a heap instance.
 */
package com.squareup.haha.perflib;

public final class HahaSpyCopy {
    public HahaSpyCopy() {
        throw new AssertionError();
    }

    public static Instance allocatingThread(Instance instance) {
        Snapshot snapshot = instance.mHeap.mSnapshot;
        // Roots carry their thread serial directly; other instances take it from their allocation
        // stack.
        int threadSerialNumber = (instance instanceof RootObj) ? ((RootObj) instance).mThread : instance.mStack.mThreadSerialNumber;
        return snapshot.findInstance(snapshot.getThread(threadSerialNumber).mId);
    }
}
