package com.galravan.radar.pagespeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galravan.radar.core.Kit;
import com.galravan.radar.core.RadarTestSupport;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageLaunchTimeKitTest {

    public static class SlowActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            setContentView(new TextView(this));
        }
    }

    /**
     * Robolectric lays the window out but does not draw it: the decor view is drawn once, as the
     * device's renderer would.
     */
    static void launch(Class<? extends Activity> type) {
        View decor = Robolectric.buildActivity(type).setup().get().getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void slowPageLoadIsRecordedWithItsPage() throws Exception {
        // Robolectric's first activity takes seconds to set up; it runs before the SDK watches.
        launch(Activity.class);
        RadarTestSupport.start(new PageLaunchTimeKit());
        launch(SlowActivity.class);

        List<JSONObject> records = RadarTestSupport.awaitRecords(Kit.TYPE_PAGE_SPEED, 1, 10000);
        assertEquals(1, records.size());
        JSONObject record = records.get(0);
        assertEquals("SlowActivity", record.getString("pageName"));
        assertEquals(SlowActivity.class.getName(), record.getString("completePageName"));
        long cost = record.getLong("totalTime");
        assertTrue(cost + " ms", cost >= 300 && cost <= PageLaunchTimeKit.MAX_COST_TIME);
        assertTrue(record.getJSONArray("pagePath").length() > 0);
    }
}
