/*
 * Saves two leaks through the kit's callback, opens LeakListActivity and checks each row's page
 * name and time. A row click must open LeakDetailActivity with a LeakInfo whose first trace line
 * is the page name. Clear must remove the files and show the empty tip. trace() and await() are
 * shared with LeakDetailActivityTest.
 */
package com.galravan.radar.memory.leak.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.device.util.CacheDirs;
import app.leak.page.data.PageLeakData;
import app.leak.page.report.LeakInfo;
import app.leak.trace.LeakElement;
import app.leak.trace.LeakReference;
import app.leak.trace.LeakTrace;

import com.galravan.radar.core.R;
import com.galravan.radar.core.Radar;
import com.galravan.radar.core.RadarTestSupport;
import com.galravan.radar.memory.leak.MemoryLeakKit;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LeakListActivityTest {

    /**
     * A two-element trace: the class a.Cache holding the leaked object through the static field
     * sPage, then the leaked object, which has no outgoing reference.
     */
    static LeakTrace trace(String leaked) {
        return new LeakTrace(Arrays.asList(
                new LeakElement(new LeakReference(LeakElement.Type.STATIC_FIELD, "sPage"),
                        LeakElement.Holder.CLASS, "a.Cache", null, null),
                new LeakElement(null, LeakElement.Holder.OBJECT, leaked, null, null)));
    }

    /**
     * Polls up to 10 s, idling the main looper each round so posted work runs, then asserts the
     * condition; the test fails if it never held.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void listsSavedLeaksOpensOneAndClearsThem() throws Exception {
        MemoryLeakKit kit = new MemoryLeakKit();
        Radar.with(RadarTestSupport.config(kit).forceTurnOn(true).analyzeLeakForeground(true).build());
        kit.leakCallback.onLeakFound(trace("a.PageA"), new PageLeakData(new JSONArray("[{\"PageA\":1}]"), "a.PageA"));
        kit.leakCallback.onLeakFound(trace("a.PageB"), new PageLeakData(new JSONArray("[{\"PageB\":2}]"), "a.PageB"));
        // Leaks are saved off the main thread; two files in the leak directory mean both were
        // written.
        await(() -> CacheDirs.getLeakDir().list().length == 2);

        LeakListActivity list = Robolectric.buildActivity(LeakListActivity.class).setup().get();
        await(() -> list.adapter != null);
        ListView listView = list.findViewById(R.id.list);
        String names = "";
        // Row order is not asserted, only that both names appear. Each time must start with a
        // yyyy-MM-dd date followed by a space.
        for (int i = 0; i < 2; i++) {
            View row = list.adapter.getView(i, null, listView);
            names += ((TextView) row.findViewById(R.id.page_name)).getText();
            assertTrue(((TextView) row.findViewById(R.id.time)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d .*"));
        }
        assertTrue(names, names.contains("a.PageA") && names.contains("a.PageB"));

        // Clicking row 0 starts an activity whose LeakInfo extra has that row's page name as its
        // first trace line.
        shadowOf(listView).performItemClick(0);
        Intent opened = shadowOf(list).getNextStartedActivity();
        LeakInfo info = opened.getParcelableExtra("leakinfo");
        assertEquals(list.adapter.getItem(0).getPageName(), info.getLeakTrace()[0]);
        // The detail page built from that intent shows the page name, then the static root line.
        LeakDetailActivity detail = Robolectric.buildActivity(LeakDetailActivity.class, opened).setup().get();
        ListView lines = detail.findViewById(R.id.list_view);
        assertArrayEquals(new String[]{info.getPageName(), "static  a.Cache.sPage"},
                new String[]{(String) lines.getAdapter().getItem(0), (String) lines.getAdapter().getItem(1)});

        // Clear works asynchronously, emptying the adapter and the leak directory, after which the
        // empty tip is visible.
        list.findViewById(R.id.clear).performClick();
        await(() -> list.adapter.getCount() == 0);
        assertEquals(0, CacheDirs.getLeakDir().list().length);
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_tip).getVisibility());
    }
}
