/*
 * Empty base for fragment destruction hooks. Because the manager and the fragment are typed as
 * Object, FragmentLifeCycleHelper can forward platform fragments through these same methods.
 */
package com.galravan.apm.framework.page;

/**
 * Hears destroyed fragments and fragment views, whatever Fragment class the app uses. Every
 * callback does nothing, so subclasses override only what they need and may call super.
 */
public class FragmentLifecycleCallbacks {

    public void onFragmentDestroyed(Object fragmentManager, Object fragment) {
    }

    public void onFragmentViewDestroyed(Object fragmentManager, Object fragment) {
    }
}
