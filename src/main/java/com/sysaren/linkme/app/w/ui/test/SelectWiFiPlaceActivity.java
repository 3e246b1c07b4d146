/*
 * Lets the user pick a WiFi place type from a three-column grid in which each place is a
 * full-width header with its types below it, and returns the chosen type's two category strings as
 * the activity result. initData loads the places, wraps each in a WiFiPlaceNode for a TreeAdapter,
 * selects and opens the path that matches the categories passed in the intent, and scrolls to it.
 * initData uses the RecyclerView found in initComp, so initComp must run first. scrollToPosition
 * and ScrollListener share targetPosition and pendingScroll: a target below the screen is first
 * brought into view and then aligned to the top once scrolling stops.
 */
package com.sysaren.linkme.app.w.ui.test;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.app.wifi.connect.WiFiPlaceLoader;
import com.sysaren.linkme.app.wifi.ui.test.adapter.PlaceTypeNode;
import com.sysaren.linkme.app.wifi.ui.test.adapter.TreeAdapter;
import com.sysaren.linkme.app.wifi.ui.test.adapter.TreeNode;
import com.sysaren.linkme.app.wifi.ui.test.adapter.WiFiPlaceNode;
import com.sysaren.linkme.app.w.ui.test.entity.WiFiPlace;
import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.lib.widget.activity.BasicActivity;

import java.util.ArrayList;
import java.util.List;

public class SelectWiFiPlaceActivity extends BasicActivity {

    private TreeAdapter<WiFiPlaceNode> adapter;
    private RecyclerView recyclerView;
    /**
     * Read from the intent extras in initData; null when an extra is absent.
     */
    private String firstCategory = null;
    private String secondCategory = null;
    private List<WiFiPlace> places;
    private List<WiFiPlaceNode> placeNodes;
    private WiFiPlaceLoader placeRepository;
    private GridLayoutManager layoutManager;

    /**
     * Row that a pending scroll should align to the top; ScrollListener reads it only while
     * pendingScroll is set.
     */
    private int targetPosition;
    private boolean pendingScroll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_place_select);
    }

    @Override
    protected void initComp() {
        navigationBar.setBackGroundColor(getResources().getColor(R.color.bg_net_speed_title_bar));
        navigationBar.setTitleColor(getResources().getColor(R.color.wifi_content_text_black));
        navigationBar.setLeftIcon(getResources().getDrawable(R.drawable.ic_back_black));
        navigationBar.showRightText();
        navigationBar.setRightTextColor(getResources().getColor(R.color.wifi_content_text_black));
        // The right-hand text is the confirm button: tapping it reaches onRightTxtClick, which
        // returns the selection.
        navigationBar.setRightText("完成");

        navigationBar.setTitle("WiFi所在场所");
        recyclerView = (RecyclerView) findViewById(R.id.recyclewView);
    }

    @Override
    protected void initData() {
        firstCategory = getIntent().getStringExtra("feed_back_first_category");
        secondCategory = getIntent().getStringExtra("feed_back_second_category");

        placeRepository = new WiFiPlaceLoader();
        // places may be null; the loop below then leaves placeNodes empty and the grid shows
        // nothing.
        places = placeRepository.loadPlaces(this);

        placeNodes = new ArrayList<>();
        if (places != null) {
            for (WiFiPlace place: places) {
                placeNodes.add(new WiFiPlaceNode(place));
            }
        }
        // The adapter keeps placeNodes itself as its row list and inserts or removes rows in it as
        // places open and close; it starts with one row per place.
        adapter = new TreeAdapter<>(placeNodes, this);
        adapter.setItemClickListener(selectionListener);

        // Set before setAdapter so the adapter, when attached, finds a GridLayoutManager and
        // installs its span lookup: place headers report span 0 and take all 3 columns, and types
        // take 1 each.
        layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOnScrollListener(new ScrollListener());
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter reads the path as a place index followed by a type index within that place;
        // null means no match and falls through to opening the first place.
        int[] indexPath = placeRepository.findPlaceTypeIndex(places, firstCategory, secondCategory);
        Lg.i("SelectWiFiPlaceActivity mSelectedFirstCatelogy=" + firstCategory + "  mSelectedSecondCategory=" + secondCategory);

        recyclerView.setAdapter(adapter);
        if (indexPath != null) {
            // Selection is resolved through the children lists, so it works before the place is
            // open. Opening the place then inserts the type rows, and only after that can
            // indexOfPath find the selected row; if the row is still not shown, indexOfPath
            // returns -1, which scrollToPosition ignores.
            adapter.setSelectedPath(true, indexPath);
            int[] newPath = placeRepository.trimIndexPath(indexPath);
            if (newPath != null) {
                adapter.expandPath(true, newPath);
            }
            scrollToPosition(adapter.indexOfPath(indexPath));
        } else {
            // Without a match, only the first place is opened.
            adapter.expandPath(true, 0);
        }

    }

    @Override
    protected void initListener() {
    }

    @Override
    public void onRightTxtClick(View view) {
        super.onRightTxtClick(view);
        // The result is built from the adapter's current selection.
        confirmSelection();
    }

    private void confirmSelection() {
        List<WiFiPlaceNode> selectedNodes = adapter.getSelectedNodes();
        Intent data = new Intent();
        // Only the first selected node is used; an empty list, or a node that is not a type, still
        // returns RESULT_OK, just without category extras.
        if (selectedNodes != null && selectedNodes.size() > 0) {
            TreeNode node = selectedNodes.get(0);
            if (node instanceof PlaceTypeNode) {
                PlaceTypeNode typeNode = (PlaceTypeNode)node;
                // The loader maps the type name back to its categories; fewer than two entries
                // leaves the extras out.
                String[] categories = placeRepository.findPlaceByTypeName(places, typeNode.getData().getPlaceTypeName());
                if (categories != null && categories.length >= 2) {
                    data.putExtra("feed_back_first_category", categories[0]);
                    data.putExtra("feed_back_second_category", categories[1]);
                }
            }
        }
        setResult(RESULT_OK, data);
        finish();
    }

    private void scrollToPosition(int position) {
        // Positions outside the current rows, including the -1 from indexOfPath, are ignored.
        if (position >= 0 && position < adapter.getItemCount()) {
            targetPosition = position;
            int firstItem = layoutManager.findFirstVisibleItemPosition();
            int lastItem = layoutManager.findLastVisibleItemPosition();
            // At or above the first visible row, smoothScrollToPosition stops with the target at
            // the top.
            if (position <= firstItem) {
                recyclerView.smoothScrollToPosition(position);
            } else if (position <= lastItem) {
                // Visible target: its child view is found by its offset from the first visible row
                // and scrolled up by its top. E.g. with rows 0 to 8 visible, position 5 gives
                // child 5; a top of 420 pixels scrolls by 420 and puts that row at the top.
                View view = recyclerView.getChildAt(position - firstItem);
                int top = view.getTop();
                recyclerView.smoothScrollBy(0, top);
            } else {
                // Below the screen, smoothScrollToPosition stops with the target at the bottom, so
                // the flag asks ScrollListener to finish aligning it once scrolling is idle.
                recyclerView.smoothScrollToPosition(position);
                pendingScroll = true;
            }
        }
    }

    TreeAdapter.ItemClickListener selectionListener = new TreeAdapter.ItemClickListener() {
        @Override
        public void onNodeClick(TreeNode node, int position) {
            // The adapter toggles the node before calling this listener, so isExpanded is the
            // state just reached: only a place that has just opened is handled here.
            if (node != null && node.hasChildren() && node.isExpanded()) {
                int first = layoutManager.findFirstVisibleItemPosition();
                int last = layoutManager.findLastVisibleItemPosition();

                // Row of the last child, because the children are inserted right after the place.
                // E.g. a place at row 4 with 6 types puts its last type at row 10; if row 10 is
                // off screen, the grid scrolls to it.
                int newPos = node.getChildren().size() + position;
                if (newPos < first || newPos > last) {
                    scrollToPosition(newPos);
                }
            }
        }
    };

    class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView view, int newState) {
            super.onScrollStateChanged(view, newState);
            // Runs once per pending scroll: the flag is cleared before the adjustment, so the idle
            // state that the adjustment itself ends in does nothing.
            if (pendingScroll && newState == RecyclerView.SCROLL_STATE_IDLE) {
                pendingScroll = false;
                int childIndex = targetPosition - layoutManager.findFirstVisibleItemPosition();
                // The target may have moved off screen by the time scrolling stops; then no
                // adjustment is made.
                if (childIndex >= 0 && childIndex < recyclerView.getChildCount()) {
                    View child = recyclerView.getChildAt(childIndex);
                    int top = child.getTop();
                    recyclerView.smoothScrollBy(0, top);
                }
            }
        }
    }
}
