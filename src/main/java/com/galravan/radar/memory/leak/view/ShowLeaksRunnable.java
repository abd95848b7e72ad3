/*
 * UI-thread step after LoadLeaksTask. It hides the progress bar, then either shows the empty tip
 * for a null or empty array, or enables the clear button and installs a new LeakAdapter over the
 * leaks.
 */
package com.galravan.radar.memory.leak.view;

import app.leak.page.report.LeakInfo;

import android.view.View;

import com.galravan.radar.core.R;

import java.util.ArrayList;
import java.util.List;

/**
 * use for {@link LeakListActivity}, show the leaks
 *
 */
@SuppressWarnings("unchecked")
public class ShowLeaksRunnable implements Runnable {

    public final LeakInfo[] leaks;
    public final LoadLeaksTask task;

    public ShowLeaksRunnable(LoadLeaksTask task, LeakInfo[] leaks) {
        this.task = task;
        this.leaks = leaks;
    }

    @Override
    public void run() {
        LeakListActivity.getProgressBar(task.activity).setVisibility(View.GONE);
        if (leaks == null || leaks.length == 0) {
            LeakListActivity.getEmptyTip(task.activity).setVisibility(View.VISIBLE);
            return;
        }

        // The clear handler is attached only here, so clearing becomes possible only after at
        // least one leak has been shown.
        LeakListActivity.getClearView(task.activity).setVisibility(View.VISIBLE);
        LeakListActivity.getClearView(task.activity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LeakListActivity.clearLeaks(task.activity);
            }
        });

        // A growable ArrayList is used because ClearLeaksRunnable later calls clear on the
        // adapter, which removes entries from this list.
        List<LeakInfo> list = new ArrayList<LeakInfo>();
        for (LeakInfo leak : leaks) {
            list.add(leak);
        }
        // The adapter is stored on the activity before it is set on the list, so click handling
        // and clearing use the same instance the list shows.
        LeakListActivity.setAdapter(task.activity,
                task.activity.new LeakAdapter(task.activity, R.layout.radar_layout_leak_list_item, list));
        LeakListActivity.getListView(task.activity).setAdapter(LeakListActivity.getAdapter(task.activity));
    }
}
