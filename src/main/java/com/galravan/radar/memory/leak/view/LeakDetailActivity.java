/*
 * Shows the trace of one leak as a list of text rows. The LeakInfo arrives either as a parcelable
 * extra and is shown at once, or as a file name extra. In the second case LoadRecordTask reads it
 * in the background, stores it through setLeakInfo and posts ShowLeakRunnable, which calls
 * showLeak. The screen finishes at once unless the config enables foreground leak analysis.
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galravan.radar.core.R;
import com.galravan.radar.core.Radar;

public class LeakDetailActivity extends Activity {

    public LeakInfo leakInfo;
    public ListView listView;
    public ProgressBar progressBar;

    /**
     * Static setter used by LoadRecordTask from its background thread. It returns the value it was
     * passed.
     */
    public static LeakInfo setLeakInfo(LeakDetailActivity activity, LeakInfo leakInfo) {
        activity.leakInfo = leakInfo;
        return leakInfo;
    }

    public static void showLeak(LeakDetailActivity activity) {
        activity.showLeakInfo();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Radar.getConfig() != null && Radar.getConfig().isAnalyzeLeakForeground()) {
            Logger.debug("create LeakDetailActivity");
            Intent intent = getIntent();
            setContentView(R.layout.radar_layout_leak_detail);
            listView = findViewById(R.id.list_view);
            progressBar = findViewById(R.id.progressbar);

            // The more button closes this screen and opens the full leak list.
            findViewById(R.id.more).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LeakDetailActivity.this.finish();
                    Intent intent = new Intent(LeakDetailActivity.this, LeakListActivity
                            .class);
                    startActivity(intent);
                }
            });
            // The parcelable extra is tried first. If neither extra is present, nothing loads and
            // the progress bar stays visible.
            leakInfo = intent.getParcelableExtra("leakinfo");
            if (leakInfo == null) {
                String fileName = intent.getStringExtra("file");
                if (fileName != null) {
                    TaskExecutor.execute(new LoadRecordTask(this, fileName));
                }
            } else {
                showLeakInfo();
            }
        } else {
            Logger.debug("not debuggable, can not create LeakDetailActivity");
            LeakDetailActivity.this.finish();
        }
    }

    /**
     * Reached directly from onCreate and through ShowLeakRunnable after a file load. A null record
     * logs an error and closes the screen.
     */
    public final void showLeakInfo() {
        if (leakInfo == null) {
            Logger.error("can not open LeakDetailActivity");
            LeakDetailActivity.this.finish();
            return;
        }
        Logger.debug(leakInfo.toString());
        // Hides the spinner that was visible while loading, then binds each trace string to one
        // row.
        progressBar.setVisibility(View.GONE);
        LeakTraceAdapter adapter = new LeakTraceAdapter(this,
                R.layout.radar_layoutt_leak_trace_item, leakInfo.getLeakTrace());
        listView.setAdapter(adapter);
    }

    public class LeakTraceAdapter extends ArrayAdapter<String> {
        public int layoutId;

        public LeakTraceAdapter(Context context, int resource, String[] objects) {
            super(context, resource, objects);
            layoutId = resource;
        }

        /**
         * When the list recycles a row, its view and cached ViewHolder are reused, so findViewById
         * runs only for newly inflated rows.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            String trace = getItem(position);
            View view;
            final ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(getContext()).inflate(layoutId, null);
                viewHolder.textView = view.findViewById(R.id.content);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.textView.setText(trace);
            return view;
        }

        public class ViewHolder {
            public TextView textView;
        }
    }
}
