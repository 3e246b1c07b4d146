/*
 * Builds a grouped Wi-Fi network list for an Android ListView. updateItems sorts incoming scan
 * entries into three groups and flattens them into items, putting a null placeholder before each
 * non-empty group; that placeholder renders as a header row. groupTypes runs parallel to items and
 * records which group each header starts. getView picks a header or network row by whether the
 * entry is null, and reuses holder objects stored in view tags. The connecting and connected SSIDs
 * drive per-row indicators, and lockItems makes updateItems ignore new data until unlockItems is
 * called.
 */
package com.sysaren.linkme.app.wifi.ui.list;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.immutable.utils.UiUtil;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.entity.WifiType;

import java.util.ArrayList;
import java.util.List;

public class WifiListAdapter extends BaseAdapter {

    /**
     * Receives taps from row views, because rows report themselves disabled and the ListView's own
     * item click is not used; onItemClick gets the adapter position of the tapped network row.
     */
    public static interface WifiListListener {
        void onItemClick(int position);

        void onLuckIconClick();

        void onLuckWifiClick();
    }

    private static class ItemHolder {
        TextView nameView;
        ImageView levelView;
        View connectedView;
        View connectingView;

        View itemContainer;
    }

    private static class TitleHolder {
        TextView titleView;
        ImageView luckIconView;
        TextView luckTextView;
    }

    /**
     * ITEM_VIEW_TYPE also serves as the groupTypes marker for network rows, while the group ids 2
     * to 4 stay distinct from both view types so header and row markers never collide.
     */
    private final int ITEM_VIEW_TYPE = 1;
    private final int TITLE_VIEW_TYPE = 0;

    private final int TEST_SHARED_GROUP = 2;
    private final int PA_GROUP = 3;
    private final int NORMAL_GROUP = 4;

    private LayoutInflater inflater;

    private WifiListListener listener;
    private String connectedSsid;
    private String connectingSsid;
    private String lockedSsid;
    private boolean itemsLocked;

    /**
     * Flattened rows: null entries are headers and the rest are networks; groupTypes always has
     * the same length and order.
     */
    private List<WItem> items;
    private List<Integer> groupTypes;
    private List<WItem> testSharedItems;
    private List<WItem> paItems;
    private List<WItem> normalItems;

    public WifiListAdapter(Context context, WifiListListener listener) {
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.items = new ArrayList<WItem>();
        this.paItems = new ArrayList<WItem>();
        this.testSharedItems = new ArrayList<WItem>();
        this.normalItems = new ArrayList<WItem>();
        this.groupTypes = new ArrayList<Integer>();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Every row is disabled so the ListView neither highlights rows nor fires its item click;
        // taps reach the listener only through the click handlers set on inner views.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public int getRowCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return getWifiItem(position);
    }

    /**
     * Counts only test-shared networks, not their header row.
     */
    public int getTestSharedCount() {
        return testSharedItems == null ? 0 : testSharedItems.size();
    }

    public WItem getWifiItem(int position) {
        // Out-of-range positions yield null, which getItemViewType then treats as a header.
        if (items != null && position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns, 0 and 1, so the ListView keeps
        // separate recycle pools for headers and network rows.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        final WItem item = getWifiItem(position);
        if (item == null) {
            return TITLE_VIEW_TYPE;
        }
        return ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case TITLE_VIEW_TYPE:
                convertView = getTitleView(position, convertView, parent);
                break;
            case ITEM_VIEW_TYPE:
                convertView = getItemView(position, convertView, parent);
                break;
            default:
                break;
        }
        return convertView;
    }

    private View getItemView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_list_item, parent, false);

            ItemHolder itemHolder = new ItemHolder();
            itemHolder.itemContainer = convertView.findViewById(R.id.ll_item);
            itemHolder.itemContainer.setOnClickListener(itemClickListener);
            itemHolder.nameView = (TextView) convertView.findViewById(R.id.tv_item_name);
            itemHolder.levelView = (ImageView) convertView.findViewById(R.id.iv_item_level);
            itemHolder.connectedView = convertView.findViewById(R.id.iv_item_connected);
            itemHolder.connectingView = convertView.findViewById(R.id.pb_item_connecting);

            convertView.setTag(itemHolder);
        }

        // The position is written on every bind because a recycled view may have shown another
        // row; onClick reads it back as an Integer.
        ItemHolder holder = (ItemHolder) convertView.getTag();
        holder.itemContainer.setTag(position);

        WItem item = getWifiItem(position);
        if (item != null) {

            holder.nameView.setText(item.ssid);

            holder.levelView.setImageResource(getSignalIcon(item));

            updateStatusViews(holder, item);
            updateExtraViews(holder, item);
        }
        return convertView;
    }

    private View getTitleView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_list_title_item, parent, false);
            TitleHolder titleHolder = new TitleHolder();
            titleHolder.titleView = (TextView) convertView.findViewById(R.id.tv_title_name);

            titleHolder.luckIconView = (ImageView) convertView.findViewById(R.id.img_what_luck_wifi);
            titleHolder.luckIconView.setOnClickListener(itemClickListener);

            titleHolder.luckTextView = (TextView) convertView.findViewById(R.id.tv_luck_wifi);
            titleHolder.luckTextView.setOnClickListener(itemClickListener);

            convertView.setTag(titleHolder);
        }

        TitleHolder holder = (TitleHolder) convertView.getTag();
        // Header positions hold a group id in groupTypes, for example 3 at position 0 when
        // networks with paSupport 1 are present.
        int groupType = groupTypes.get(position);
        // Only the test-shared header shows the extra icon and label, and both route taps to their
        // own listener callbacks.
        if (groupType == TEST_SHARED_GROUP) {

            UiUtil.setVisibility(holder.luckTextView, View.VISIBLE);
            UiUtil.setVisibility(holder.luckIconView, View.VISIBLE);

            holder.titleView.setText("手气WiFi");
        } else {
            UiUtil.setVisibility(holder.luckTextView, View.GONE);
            UiUtil.setVisibility(holder.luckIconView, View.GONE);

            if (groupType == PA_GROUP) {
                holder.titleView.setText("优联通免费WiFi");
            } else if (groupType == NORMAL_GROUP) {
                holder.titleView.setText("其它WiFi");
            }

        }

        return convertView;
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dispatches by view id, so one listener instance serves both network rows and header
            // controls.
            switch (v.getId()) {
                case R.id.ll_item:
                    if (listener != null) {
                        listener.onItemClick((Integer) v.getTag());
                    }
                    break;
                case R.id.img_what_luck_wifi:
                    if (listener != null) {
                        listener.onLuckIconClick();
                    }
                    break;
                case R.id.tv_luck_wifi:
                    if (listener != null) {
                        listener.onLuckWifiClick();
                    }
                    break;
            }
        }
    };

    private void updateExtraViews(ItemHolder holder, WItem item) {
    }

    /**
     * A non-empty connecting SSID takes precedence: the connected mark is hidden on every row and
     * only the matching row shows the progress view. Otherwise the progress view is hidden
     * everywhere and the connected mark appears only on the row whose SSID matches.
     */
    private void updateStatusViews(ItemHolder holder, WItem item) {
        if (!TextUtils.isEmpty(connectingSsid)) {
            holder.connectedView.setVisibility(View.GONE);

            boolean connecting = (WItem.equalsSSID(item.ssid, connectingSsid));
            if (connecting) {
                holder.connectingView.setVisibility(View.VISIBLE);
            } else {
                holder.connectingView.setVisibility(View.GONE);
            }

        } else {
            holder.connectingView.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(connectedSsid)) {
                boolean connected = WItem.equalsSSID(item.ssid, connectedSsid);
                if (connected) {
                    holder.connectedView.setVisibility(View.VISIBLE);
                } else {
                    holder.connectedView.setVisibility(View.GONE);
                }
            } else {
                holder.connectedView.setVisibility(View.GONE);
            }
        }
    }

    public static int getSignalIcon(WItem item) {

        // calculateSignalLevel returns 0 to 3 for four levels, so level is 1 to 4; for example an
        // RSSI of -55 dBm or stronger gives 3 + 1 = 4 and the level-4 icon.
        int level = WifiManager.calculateSignalLevel(item.level, 4) + 1;

        if (level == 1) {
            // Security 0 selects the open icon; any other security value selects the lock variant.
            return item.security == 0 ? R.drawable.ic_wifi_level_1
                    : R.drawable.ic_wifi_level_lock_1;
        } else if (level == 2) {
            return item.security == 0 ? R.drawable.ic_wifi_level_2
                    : R.drawable.ic_wifi_level_lock_2;
        } else if (level == 3) {
            return item.security == 0 ? R.drawable.ic_wifi_level_3
                    : R.drawable.ic_wifi_level_lock_3;
        } else if (level == 4) {
            return item.security == 0 ? R.drawable.ic_wifi_level_4
                    : R.drawable.ic_wifi_level_lock_4;
        } else {
            return item.security == 0 ? R.drawable.ic_wifi_level_0
                    : R.drawable.ic_wifi_level_lock_0;
        }
    }

    public void setConnectedSsid(String connectedSsid) {
        this.connectedSsid = connectedSsid;
        // Clearing connectingSsid is needed for the connected mark to show, since
        // updateStatusViews gives precedence to a connecting SSID; a null argument leaves any
        // connecting state as it is.
        if (connectedSsid != null) {
            this.connectingSsid = null;
        }
        notifyDataSetChanged();
    }

    public void updateItems(final List<WItem> newItems) {
        // While locked, incoming lists are dropped without a refresh, so the rows shown stay
        // unchanged.
        if (itemsLocked) {
            return;
        }

        items.clear();
        groupTypes.clear();
        testSharedItems.clear();
        paItems.clear();
        normalItems.clear();
        if (newItems != null) {
            for (WItem item : newItems) {
                // Entries with security 3 never appear; a test-shared type wins over paSupport
                // when both apply.
                if (item != null && item.security != 3) {
                    if (item.wifiType == WifiType.TestShared) {
                        testSharedItems.add(item);
                    } else if (item.paSupport == 1) {
                        paItems.add(item);
                    } else {
                        normalItems.add(item);
                    }
                }
            }

            // Groups are laid out in the fixed order PA, test-shared, normal, and empty groups get
            // no header. Example: inputs A (paSupport 1), B (normal), C (test-shared) give items
            // [null, A, null, C, null, B] and groupTypes [3, 1, 2, 1, 4, 1].
            if (paItems.size() > 0) {
                items.add(null);
                items.addAll(paItems);

                groupTypes.add(PA_GROUP);
                for (int i = 0; i < paItems.size(); i++) {
                    groupTypes.add(ITEM_VIEW_TYPE);
                }
            }

            if (testSharedItems.size() > 0) {
                items.add(null);
                items.addAll(testSharedItems);

                groupTypes.add(TEST_SHARED_GROUP);
                for (int i = 0; i < testSharedItems.size(); i++) {
                    groupTypes.add(ITEM_VIEW_TYPE);
                }
            }

            if (normalItems.size() > 0) {
                items.add(null);
                items.addAll(normalItems);

                groupTypes.add(NORMAL_GROUP);
                for (int i = 0; i < normalItems.size(); i++) {
                    groupTypes.add(ITEM_VIEW_TYPE);
                }
            }

        }
        // Runs even for a null input, which leaves the list empty.
        notifyDataSetChanged();
    }

    public void setConnectingSsid(String connectingSsid) {
        this.connectingSsid = connectingSsid;
        // Starting a new connection always drops the connected mark, so at most one indicator kind
        // is active.
        this.connectedSsid = null;
        notifyDataSetChanged();
    }

    public void unlockItems() {
        // Does not refresh the list; the next updateItems call rebuilds it.
        this.itemsLocked = false;
    }

    public void lockItems(String lockedSsid) {
        this.lockedSsid = lockedSsid;
        this.itemsLocked = true;
        notifyDataSetChanged();
    }

    public void clearLockedSsid() {
        this.lockedSsid = null;
        notifyDataSetChanged();
    }
}
