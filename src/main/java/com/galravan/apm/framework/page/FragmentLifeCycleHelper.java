/*
 * Bridges the platform fragment lifecycle to the app's FragmentLifecycleCallbacks. One activity
 * lifecycle callback on the Application registers, in each newly created activity, a platform
 * fragment callback. That callback forwards only the view-destroyed and destroyed events.
 * Activities that already exist when the method runs never get one.
 */
package com.galravan.apm.framework.page;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;

import com.galravan.radar.core.Radar;

import app.radar.ActivityCallbacksAdapter;

/**
 * Hands the platform's fragment lifecycle to FragmentLifecycleCallbacks: each activity created
 * from now on gets, on its android.app.FragmentManager, callbacks for its fragments and their
 * children. Those callbacks exist from Android 8.0 on.
 */
public class FragmentLifeCycleHelper {

    public static void registerFragmentLifecycleCallbacks(final FragmentLifecycleCallbacks callbacks) {
        // Below Android 8.0 nothing is registered, so the given callbacks never fire.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // getApplicationContext() must return an Application here, or the cast throws.
        Application application = (Application) Radar.getContext().getApplicationContext();
        application.registerActivityLifecycleCallbacks(new ActivityCallbacksAdapter() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // The trailing true makes the platform also report fragments nested inside other
                // fragments.
                activity.getFragmentManager().registerFragmentLifecycleCallbacks(
                        new FragmentManager.FragmentLifecycleCallbacks() {
                            @Override
                            public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
                                callbacks.onFragmentViewDestroyed(fm, f);
                            }

                            @Override
                            public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
                                callbacks.onFragmentDestroyed(fm, f);
                            }
                        }, true);
            }
        });
    }
}
