/*
 * Binds rows directly through onCreateViewHolder and onBindViewHolder, without a RecyclerView, for
 * two hotspots: one 2.5 km away and one at distance 0. Each connect click is recorded in the
 * clicked list. The tests check the row text, that a click hands over the row's own hotspot, and
 * that updateList replaces the data.
 */
package com.dortevex.vitmesh.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.dortevex.vitmesh.models.Hotspot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HotspotAdapterTest {

    private final Hotspot near = new Hotspot(1, 10, "Ada", "", "AdaNet", "pw", 0, 0, 2.5);
    private final Hotspot here = new Hotspot(2, 20, "Bob", "", "BobNet", "pw", 0, 0, 0);
    private final List<Hotspot> clicked = new ArrayList<>();
    /**
     * clicked::add serves as the listener, so every click appends the hotspot it passed.
     */
    private final HotspotAdapter adapter = new HotspotAdapter(Arrays.asList(near, here), clicked::add);
    /**
     * The parent is built on a set-up activity so that inflated rows get an activity context.
     */
    private final FrameLayout parent =
            new FrameLayout(Robolectric.buildActivity(AppCompatActivity.class).setup().get());

    private HotspotAdapter.ViewHolder bind(int position) {
        // The adapter is given view type 0, and each call makes a fresh holder.
        HotspotAdapter.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    @Test
    public void rowShowsTheHotspotAndDistanceOnlyAboveZero() {
        HotspotAdapter.ViewHolder row = bind(0);
        assertEquals("AdaNet", row.ssidText.getText().toString());
        // A distance above zero adds " · 2.5 km away" after the host name.
        assertEquals("Hosted by Ada · 2.5 km away", row.hostNameText.getText().toString());
        // A distance of 0 leaves only "Hosted by Bob".
        assertEquals("Hosted by Bob", bind(1).hostNameText.getText().toString());
    }

    @Test
    public void connectHandsTheRowsHotspotToTheListener() {
        bind(1).connectBtn.performClick();
        assertEquals(Arrays.asList(here), clicked);
    }

    @Test
    public void updateListReplacesTheRows() {
        Hotspot other = new Hotspot(3, 30, "Cy", "", "CyNet", "pw", 0, 0, 0);
        // After the replacement, position 0 is the new hotspot and the old two rows are gone.
        adapter.updateList(Arrays.asList(other));
        assertEquals(1, adapter.getItemCount());
        assertEquals("CyNet", bind(0).ssidText.getText().toString());
        bind(0).connectBtn.performClick();
        // assertSame shows the listener receives the instance passed to updateList.
        assertSame(other, clicked.get(0));
    }
}
