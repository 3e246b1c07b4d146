/*
 * Tests the place-type picker page and the TreeAdapter behind its tree. Picker tests open
 * SelectWiFiPlaceActivity through open() and idle the main looper. They then find views by their
 * shown text, click them with tap, and read the result code and intent the page sets as it
 * finishes. The adapter tests build TreeAdapter directly, once over places from WiFiPlaceLoader
 * and once over a small Level tree, to check row counts, path indexes and selection.
 */
package com.sysaren.linkme.app.w.ui.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sysaren.linkme.app.w.ui.test.entity.WiFiPlace;
import com.sysaren.linkme.app.wifi.connect.WiFiPlaceLoader;
import com.sysaren.linkme.app.wifi.ui.test.adapter.TreeAdapter;
import com.sysaren.linkme.app.wifi.ui.test.adapter.TreeNode;
import com.sysaren.linkme.app.wifi.ui.test.adapter.WiFiPlaceNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
@RunWith(RobolectricTestRunner.class)
public class SelectWiFiPlaceActivityTest {

    /** Each page a test starts, stopped after it as the user would leave it. */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void leavePages() {
        for (ActivityController<?> page : started) {
            page.pause().stop().destroy();
        }
    }

    /**
     * setup takes the page through create to resume; the controller is kept so leavePages can end
     * it.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> page = Robolectric.buildActivity(type, intent).setup();
        started.add(page);
        return page.get();
    }

    @Test
    public void pickerReturnsTheChosenPlaceType() {
        SelectWiFiPlaceActivity picker = open(SelectWiFiPlaceActivity.class, new Intent());
        // Idling runs the work the page posted during setup, so the tree rows exist before find
        // searches for them.
        shadowOf(Looper.getMainLooper()).idle();
        // The first place opens with its types; a tap on one selects it and 完成 returns it.
        tap(picker, "咖啡厅");
        tap(picker, "完成");
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent data = shadowOf(picker).getResultIntent();
        // The result carries the opened place as the first category and the tapped type as the
        // second.
        assertEquals("餐饮", data.getStringExtra("feed_back_first_category"));
        assertEquals("咖啡厅", data.getStringExtra("feed_back_second_category"));
    }

    @Test
    public void pickerOpensOnThePlaceChosenBefore() {
        Intent intent = new Intent().putExtra("feed_back_first_category", "交通")
                .putExtra("feed_back_second_category", "火车站");
        SelectWiFiPlaceActivity picker = open(SelectWiFiPlaceActivity.class, intent);
        shadowOf(Looper.getMainLooper()).idle();
        // That place is open with its type selected; the first place stays closed.
        assertTrue(find(picker.getWindow().getDecorView(), "火车站").isSelected());
        // find matches only shown views, so null here means the first place's types are not on
        // screen.
        assertNull(find(picker.getWindow().getDecorView(), "咖啡厅"));
        tap(picker, "完成");
        Intent data = shadowOf(picker).getResultIntent();
        assertEquals("交通", data.getStringExtra("feed_back_first_category"));
        assertEquals("火车站", data.getStringExtra("feed_back_second_category"));
    }

    @Test
    public void aRootIndexPastTheRootsReachesNoNode() {
        List<WiFiPlaceNode> places = new ArrayList<>();
        for (WiFiPlace place : new WiFiPlaceLoader().loadPlaces(RuntimeEnvironment.getApplication())) {
            places.add(new WiFiPlaceNode(place));
        }
        int roots = places.size();
        TreeAdapter<WiFiPlaceNode> adapter = new TreeAdapter<>(places, RuntimeEnvironment.getApplication());
        // Opening root 0 adds its children as rows, which is why the row count must exceed the
        // root count.
        adapter.expandPath(true, 0);
        int rows = adapter.getItemCount();
        assertTrue(rows > roots);

        // roots is one past the last root index: indexOfPath gives -1, and selecting or expanding
        // there leaves the selection empty and the row count unchanged.
        assertEquals(-1, adapter.indexOfPath(roots));
        adapter.setSelectedPath(true, roots, 0);
        assertTrue(adapter.getSelectedNodes().isEmpty());
        adapter.expandPath(true, roots);
        assertEquals(rows, adapter.getItemCount());
    }

    @Test
    public void aReopenedNodeShowsItsChildrenClosed() {
        // Each root has depth 2: two children, each with two leaves.
        Level first = new Level(2);
        TreeAdapter<Level> adapter = new TreeAdapter<>(new ArrayList<>(List.of(first, new Level(2))),
                RuntimeEnvironment.getApplication());
        // Toggles by row position. Row 0 opens the first root, giving first, c0, c1, second (4
        // rows). Row 1 then opens c0, giving 6 rows. Row 0 closes the first root (2 rows) and row
        // 0 reopens it, giving 4 rows with c0 closed again.
        adapter.onNodeToggled(0);
        adapter.onNodeToggled(1);
        adapter.onNodeToggled(0);
        adapter.onNodeToggled(0);
        // rows: first, its two children (closed), the second root
        assertFalse(first.getChildren().get(0).isExpanded());
        assertEquals(3, adapter.indexOfPath(1));
        // Row 1 is c0 again; opening it adds its two leaves, 4 + 2 = 6 rows.
        adapter.onNodeToggled(1);
        assertEquals(6, adapter.getItemCount());
    }

    /** A node with two children on each level down to the given depth. */
    static class Level extends TreeNode<Integer> {
        Level(int depth) {
            super(depth);
        }

        @Override
        protected List<TreeNode> createChildren(Integer depth) {
            // At depth 0 no children are made; each deeper level makes two nodes one level lower.
            return depth == 0 ? null : List.of(new Level(depth - 1), new Level(depth - 1));
        }

        @Override
        public void bindViewHolder(TreeAdapter.TreeViewHolder holder) {
        }

        @Override
        protected int getLayoutId(Integer depth) {
            // Layout id 0 and an empty bind are enough here because these tests only count rows
            // and never create or bind views.
            return 0;
        }
    }

    static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        // Climbs from the matched text to the nearest ancestor that has a click listener, since a
        // row's listener may sit on a container; it stops at the root, whose parent is not a View.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Idles afterwards so the work the click posted has run before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View view, String text) {
        // Only a shown TextView whose text equals the argument matches. The search is depth first
        // in child order; the first match wins, and null means no view shows the text.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
