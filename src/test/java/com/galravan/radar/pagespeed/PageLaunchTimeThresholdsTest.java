package com.galravan.radar.pagespeed;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import app.radar.sdk.task.PageLoadTask;
import app.radar.sdk.task.TaskMonitor;

import com.galravan.radar.core.Kit;
import com.galravan.radar.core.RadarTestSupport;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageLaunchTimeThresholdsTest {

    /**
     * A task of the given cost finishes; current says whether it is still the kit's tracked task or
     * one a newer create has replaced.
     */
    static void finish(PageLaunchTimeKit kit, long cost, boolean current) {
        PageLoadTask task = new PageLoadTask();
        kit.mTaskPair = Pair.create(null, task);
        task.setId(kit.mTaskPair.hashCode());
        if (!current) {
            kit.mTaskPair = Pair.create(null, new PageLoadTask());
        }
        task.begin();
        task.endTime = task.startTime + cost;
        TaskMonitor.finish(task);
    }

    @Test
    public void onlyTheTrackedTaskAboveMinAndUpToMaxIsRecorded() throws Exception {
        PageLaunchTimeKit kit = new PageLaunchTimeKit();
        RadarTestSupport.start(kit);
        long min = PageLaunchTimeKit.minCostTime;
        long max = PageLaunchTimeKit.MAX_COST_TIME;
        finish(kit, min, true);
        finish(kit, max + 1, true);
        finish(kit, min + 1, false);
        finish(kit, min + 1, true);
        finish(kit, max, true);

        // Records are written in order, so a dropped task would show among the first two.
        List<JSONObject> records = RadarTestSupport.awaitRecords(Kit.TYPE_PAGE_SPEED, 2, 10000);
        assertEquals(2, records.size());
        assertEquals(min + 1, records.get(0).getLong("totalTime"));
        assertEquals(max, records.get(1).getLong("totalTime"));
    }
}
