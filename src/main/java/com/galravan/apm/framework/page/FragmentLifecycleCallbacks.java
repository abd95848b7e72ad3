package com.galravan.apm.framework.page;

/**
 * Skeleton: the memory leak issue gives it behaviour.
 */
public class FragmentLifecycleCallbacks {

    public void onFragmentDestroyed(Object fragmentManager, Object fragment) {
    }

    public void onFragmentViewDestroyed(Object fragmentManager, Object fragment) {
    }
}
