/*
 * Feeds one leak straight into the kit's callback, opens LeakDetailActivity from the resulting
 * notification intent, and checks its two lines: the leaked class and the static field holding it.
 * Clicking More finishes the detail page and starts LeakListActivity. Once analyzeLeakForeground
 * is turned off, both activities finish as soon as they are created.
 */
package com.galravan.radar.memory.leak.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.leak.page.data.PageLeakData;

import com.galravan.radar.core.R;
import com.galravan.radar.core.Radar;
import com.galravan.radar.core.RadarTestSupport;
import com.galravan.radar.memory.leak.MemoryLeakKit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LeakDetailActivityTest {

    @Test
    public void notifiedLeakOpensWithItsTraceAndMoreOpensTheList() throws Exception {
        MemoryLeakKit kit = new MemoryLeakKit();
        Radar.with(RadarTestSupport.config(kit).forceTurnOn(true).analyzeLeakForeground(true).build());
        // The trace from LeakListActivityTest.trace holds a.Page through the static field
        // a.Cache.sPage.
        kit.leakCallback.onLeakFound(LeakListActivityTest.trace("a.Page"), new PageLeakData(new JSONArray(), "a.Page"));
        NotificationManager manager = (NotificationManager) RadarTestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted asynchronously; await idles the main looper until it appears.
        LeakListActivityTest.await(() -> manager.getActiveNotifications().length == 1);
        Intent notified = shadowOf(manager.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();

        LeakDetailActivity detail = Robolectric.buildActivity(LeakDetailActivity.class, notified).setup().get();
        ListView lines = detail.findViewById(R.id.list_view);
        // The adapter may be set only after setup returns, so this waits for it.
        LeakListActivityTest.await(() -> lines.getAdapter() != null);
        ListAdapter adapter = lines.getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("a.Page", adapter.getItem(0));
        // The static root line has two spaces between the reference type and the holder.
        assertEquals("static  a.Cache.sPage", adapter.getItem(1));

        detail.findViewById(R.id.more).performClick();
        assertTrue(detail.isFinishing());
        assertEquals(LeakListActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // With the flag off, both screens finish in create, before any content is loaded.
        Radar.getConfig().analyzeLeakForeground = false;
        assertTrue(Robolectric.buildActivity(LeakDetailActivity.class, notified).create().get().isFinishing());
        assertTrue(Robolectric.buildActivity(LeakListActivity.class).create().get().isFinishing());
    }
}
