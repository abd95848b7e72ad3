package com.galravan.apm.framework.page;

/**
 * Skeleton: the memory leak issue gives it behaviour.
 */
public class FragmentLifeCycleHelper {

    public static void registerFragmentLifecycleCallbacks(FragmentLifecycleCallbacks callbacks) {
    }
}
