/*
 * Lists stored leaks by page name and time and opens LeakDetailActivity for a tapped entry.
 * onCreate starts LoadLeaksTask in the background, which posts ShowLeaksRunnable to build the
 * adapter and enable the clear button. Clearing follows the same background-then-UI order through
 * ClearLeaksTask and ClearLeaksRunnable. Those helper classes reach the views and adapter through
 * the static accessors. Like the detail screen, it finishes at once unless the config enables
 * foreground leak analysis.
 */
package com.galravan.radar.memory.leak.view;

import app.device.util.Logger;
import app.device.util.TaskExecutor;
import app.leak.page.report.LeakInfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galravan.radar.core.R;
import com.galravan.radar.core.Radar;

import java.util.List;

public class LeakListActivity extends Activity {

    public ListView listView;
    public View clearView;
    public View emptyTip;
    public ProgressBar progressBar;
    public LeakAdapter adapter;

    /**
     * The static getters and setters below are how the task and runnable classes in this package
     * read and replace the activity's views and adapter.
     */
    public static ProgressBar getProgressBar(LeakListActivity activity) {
        return activity.progressBar;
    }

    public static View getEmptyTip(LeakListActivity activity) {
        return activity.emptyTip;
    }

    public static View getClearView(LeakListActivity activity) {
        return activity.clearView;
    }

    public static void clearLeaks(LeakListActivity activity) {
        activity.clearLeaks();
    }

    public static LeakAdapter setAdapter(LeakListActivity activity, LeakAdapter adapter) {
        activity.adapter = adapter;
        return adapter;
    }

    public static LeakAdapter getAdapter(LeakListActivity activity) {
        return activity.adapter;
    }

    public static ListView getListView(LeakListActivity activity) {
        return activity.listView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Radar.getConfig() != null && Radar.getConfig().isAnalyzeLeakForeground()) {
            setContentView(R.layout.radar_layout_leak_list);
            listView = findViewById(R.id.list);
            progressBar = findViewById(R.id.progressbar);
            clearView = findViewById(R.id.clear);
            emptyTip = findViewById(R.id.empty_tip);

            // The clear button stays hidden until ShowLeaksRunnable finds at least one leak and
            // attaches its click handler.
            clearView.setVisibility(View.INVISIBLE);
            // Loading runs off the UI thread, and the progress bar from the layout stays visible
            // until ShowLeaksRunnable hides it.
            TaskExecutor.execute(new LoadLeaksTask(this));

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // adapter is null until ShowLeaksRunnable sets it, but the list has no rows
                    // before then, so no click reaches this line earlier. The whole LeakInfo goes
                    // under the leakinfo extra, which the detail screen reads first.
                    LeakInfo leakInfo = adapter.getItem(position);
                    Intent intent = new Intent();
                    intent.putExtra("leakinfo", leakInfo);
                    intent.setClass(LeakListActivity.this, LeakDetailActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            Logger.debug("not debuggable, can not create LeakListActivity");
            LeakListActivity.this.finish();
        }
    }

    /**
     * Shows the progress bar, which ClearLeaksRunnable hides once storage has been cleared.
     */
    public final void clearLeaks() {
        progressBar.setVisibility(View.VISIBLE);
        TaskExecutor.execute(new ClearLeaksTask(this));
    }

    public class LeakAdapter extends ArrayAdapter<LeakInfo> {
        public int layoutId;

        public LeakAdapter(Context context, int resource, List<LeakInfo> objects) {
            super(context, resource, objects);
            layoutId = resource;
        }

        /**
         * Uses the same row-recycling pattern as the detail adapter: the time and name views are
         * looked up once per inflated row and cached in its tag.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            final LeakInfo leakInfo = getItem(position);
            View view;
            final ViewHolder viewHolder;
            if (convertView == null) {
                view = LayoutInflater.from(getContext()).inflate(layoutId, null);
                viewHolder = new ViewHolder();
                viewHolder.timeView = view.findViewById(R.id.time);
                viewHolder.nameView = view.findViewById(R.id.page_name);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.nameView.setText(leakInfo.getPageName());
            viewHolder.timeView.setText(leakInfo.getTime());
            return view;
        }

        public class ViewHolder {
            public TextView timeView;
            public TextView nameView;
        }
    }
}
