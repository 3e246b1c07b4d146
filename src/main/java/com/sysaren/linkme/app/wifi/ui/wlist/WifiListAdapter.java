/*
 * Shows scanned Wi-Fi networks in a RecyclerView, ordered by signal and grouped by kind. setItems
 * and rebuild both run groupItems, which sorts strongest first and puts each network into one
 * bucket. It then joins the buckets into items in a fixed order and stores each row's group number
 * in groupTypes under its absolute position. The connecting or connected network, if any, takes
 * row 0, so a status-only change refreshes just that row. Binding uses the group number to choose
 * the type icon, auth hint and message, taking the connection status from netStatus or, while that
 * is negative, from WifiListHelper.
 */
package com.sysaren.linkme.app.wifi.ui.wlist;

import android.content.Context;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.app.wifi.connect.WifiListHelper;
import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.entity.WifiType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WifiListAdapter extends RecyclerView.Adapter<WifiListAdapter.ItemViewHolder> {
  private List<WItem> items;
  /**
   * Scratch buckets that groupItems fills during one pass and clears at its end.
   */
  private List<WItem> paItems;
  private List<WItem> preSharedItems;
  private List<WItem> sharedItems;
  private List<WItem> openItems;
  private List<WItem> otherItems;
  /**
   * Maps a row position to its group: 1 connected, 2 connecting, 3 paSupport, 4 pre-shared, 5
   * TestShared, 6 open, 7 other.
   */
  private Map<Integer, Integer> groupTypes;
  
  private Context context;
  private OnItemClickListener listener;
  /**
   * connectedSsid and connectingSsid decide when the list is rebuilt and which item counts as
   * connecting; which item counts as connected is asked of WifiListHelper instead.
   */
  private String connectedSsid = "";
  private String connectingSsid;

  /**
   * -1 means no status has been reported yet, so resolveStatus asks WifiListHelper for each item.
   */
  private int netStatus = -1;

  private void setConnectingSsid(String ssid) {
    // Starting a new connection clears connectedSsid, so the next onConnectedSsid with any
    // non-null ssid counts as a change and rebuilds.
    connectingSsid = ssid;
    //连接中
    connectedSsid = null;
  }

  private void setConnectedSsid(String ssid) {
    connectedSsid = ssid;
    // A null or empty ssid leaves connectingSsid in place, so the connecting row stays on top.
    if(!TextUtils.isEmpty(ssid)) {
      //连接中
      connectingSsid = null;
    }
  }

  public WifiListAdapter(Context context, OnItemClickListener listener) {
    this.context = context;
    items = new ArrayList<>();

    paItems = new ArrayList<>();
    preSharedItems = new ArrayList<>();
    sharedItems = new ArrayList<>();
    openItems = new ArrayList<>();
    otherItems = new ArrayList<>();

    this.listener = listener;
    groupTypes = new HashMap<>();
  }

  private int resolveStatus(WItem item) {
    return (netStatus < 0) ? WifiListHelper.getConnectedStatus(item) : netStatus;
  }

  protected class ItemViewHolder extends RecyclerView.ViewHolder {

    ImageView levelIcon;
    ImageView typeIcon;
    TextView nameText;
    TextView msgText;
    TextView authText;

    public ItemViewHolder(View itemView) {
      super(itemView);
      bindViews(itemView);
    }

    private void bindViews(View itemView) {
      levelIcon = (ImageView) itemView.findViewById(R.id.iv_item_level);
      typeIcon = (ImageView) itemView.findViewById(R.id.iv_item_type);
      msgText = (TextView) itemView.findViewById(R.id.tv_item_msg);
      nameText = (TextView) itemView.findViewById(R.id.tv_item_name);
      authText = (TextView) itemView.findViewById(R.id.tv_auth_wifi);
    }
  }


  public ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
    View v = View.inflate(parent.getContext(), R.layout.layout_wifi_list_item, null);
    final ItemViewHolder itemHolder = new ItemViewHolder(v);
    itemHolder.itemView.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (listener != null) {
              final int itemAbsIndex = itemHolder.getPosition();
              // A row tapped while the data set changes has no position; the tap is dropped.
              if (itemAbsIndex == RecyclerView.NO_POSITION) return;
              // The group is looked up by the same absolute position the row was bound at, because
              // groupTypes keys match indices into items.
              int gType = groupTypes.get(itemAbsIndex);
              listener.onItemClick(itemAbsIndex, gType, items.get(itemHolder.getPosition()));
            }
          }
        }
    );

    return itemHolder;
  }

  public void bindItemHolder(ItemViewHolder holder, int position) {
    WItem wItem = items.get(position);

    int gType = groupTypes.get(position);

    //signal level
    holder.levelIcon.setImageResource(getSignalIcon(wItem));

    //SSID
    holder.nameText.setText(wItem.ssid);

    //bind status icon and msg
    bindIcon(wItem, gType, holder.typeIcon, holder.authText);
    bindText(wItem, gType, holder.msgText);
  }

  public interface OnItemClickListener {
    void onItemClick(int position, int type, WItem wItem);
  }

  public void onConnectedSsid(String ssid) {
    // Only a changed ssid triggers a rebuild; a null ssid never matches, so onConnectedSsid(null)
    // always rebuilds.
    if (!isSameSsid(connectedSsid, ssid)) {
      //connected a new network
      Lg.d("wf_WListAdapter setSsidOfConnected ssid:" + ssid);
      setConnectedSsid(ssid);
      rebuild();
    }

  }

  private boolean isConnectedItem(WItem item) {
    return WifiListHelper.isItemConnected(item);
  }

  private boolean isConnectingItem(WItem item) {
    return isSameSsid(connectingSsid, item.ssid);
  }

  public void onNetStatusChanged(String ssid, int netStatus) {
    if (!isSameSsid(connectedSsid, ssid)) {
      //connected a new network
      Lg.d("wf_WListAdapter setSsidOfConnected ssid:" + ssid + " netStatus:" + netStatus);
      setConnectedSsid(ssid);
      this.netStatus = netStatus;
      rebuild();
    }else {
      // Same network with only a new status: just row 0, where groupItems puts the connected or
      // connecting item, is redrawn.
      if(getItemCount() > 0 && this.netStatus != netStatus){
        Lg.d("wf_WListAdapter setSsidOfConnected onNetStatusChanged. netStatus:" + netStatus);
        this.netStatus = netStatus;
        notifyItemChanged(0);
      }
    }

  }

  private boolean isSameSsid(String ssid1, String ssid2) {
    // A null second argument is never equal, even to a null first argument; a null first argument
    // with a non-null second is also unequal.
    if (ssid2 == null) return false;
    if (ssid2.equals(ssid1))
      return true;
    else
      return false;
  }

  public int getItemCount() {
    return items == null ? 0 : items.size();
  }

  private int getSignalIcon(WItem item) {
    // calculateSignalLevel with 4 levels returns 0 to 3, so level is 1 to 4 here; a result of 3
    // gives level 4 and ic_wifi_level_4 or ic_wifi_level_lock_4.
    int level = WifiManager.calculateSignalLevel(item.level, 4) + 1;
    int signalIconRes = R.drawable.ic_wifi_level_0;

    // security 0 uses the icons without a lock
    if (level == 1) {
      signalIconRes = (item.security == 0) ? R.drawable.ic_wifi_level_1 : R.drawable.ic_wifi_level_lock_1;
    } else if (level == 2) {
      signalIconRes = (item.security == 0) ? R.drawable.ic_wifi_level_2 : R.drawable.ic_wifi_level_lock_2;
    } else if (level == 3) {
      signalIconRes = (item.security == 0) ? R.drawable.ic_wifi_level_3 : R.drawable.ic_wifi_level_lock_3;
    } else if (level == 4) {
      signalIconRes = (item.security == 0) ? R.drawable.ic_wifi_level_4 : R.drawable.ic_wifi_level_lock_4;
    } else {
      signalIconRes = (item.security == 0) ? R.drawable.ic_wifi_level_0 : R.drawable.ic_wifi_level_lock_0;
    }

    return signalIconRes;
  }

  private void bindIcon(WItem item, int gType, @NonNull ImageView typeIconIv, TextView authWifiTv) {
    int typeIconRes = 0;
    // Every branch below overwrites this; it ends up VISIBLE only for group 1 with status 14.
    int authVisiable = View.VISIBLE;

    // Rows with security 3 show neither the type icon nor the auth hint; groupItems already leaves
    // such items out.
    if (item.security == 3) {
      typeIconRes = 0;
      authVisiable = View.GONE;
    } else if (gType == 1) {
      typeIconRes = R.drawable.connected_wifi_ico;
      int netStatus = resolveStatus(item);
      // 11 and 12 keep the connected icon, 13 shows the no-network icon
      switch (netStatus) {
        case 11:
        case 12:
          break;

        case 13:
          typeIconRes = R.drawable.conected_no_network;
          break;
        default:
          typeIconRes = 0;
          break;
      }

      // status 14 shows the auth hint
      authVisiable = (netStatus == 14) ? View.VISIBLE : View.GONE;
    } else if (gType == 2) {
      typeIconRes = R.drawable.connecting_wifi_ico;
      authVisiable = View.GONE;
    } else if (gType == 3) {
      authVisiable = View.GONE;
      typeIconRes = R.drawable.pa_support_wifi_icon;
    } else if (gType == 4) {
      authVisiable = View.GONE;
      typeIconRes = R.drawable.pa_support_wifi_icon;
    } else if (gType == 5) {
      authVisiable = View.GONE;
      typeIconRes = R.drawable.luck_wifi_icon;
    } else {
      authVisiable = View.GONE;
      typeIconRes = 0;
    }

    if (typeIconRes != 0) {
      typeIconIv.setVisibility(View.VISIBLE);
      typeIconIv.setImageResource(typeIconRes);
    } else {
      typeIconIv.setVisibility(View.GONE);
    }

    authWifiTv.setVisibility(authVisiable != View.GONE ? View.VISIBLE : View.GONE);
  }

  /**
   * Picks the message and its color by group, and for group 1 by the resolved status in the order
   * 14, 13, 11, other.
   */
  private void bindText(WItem item, int gType, TextView textView) {
    String text = "";
    int textColor = Color.parseColor("");

    if (item.security != 3) {
      if (gType == 1) {
        int netStatus = resolveStatus(item);
        if (netStatus == 14) {
          text = "";
          textColor = Color.parseColor("");
        } else if (netStatus == 13) {
          text = "";
          textColor = Color.parseColor("");
        } else if (netStatus == 11) {
          text = "";
        } else {
          text = "";
        }

      } else if (gType == 2) {
        text = "";
      } else if (gType == 3) {

        if (item.gradeType == 1) {
          text = "";
        } else {
          text = "";
        }


      } else if (gType == 4) {
        text = "";
      } else if (gType == 5) {
        text = "";
      } else if (gType == 6) {
        text = "";
      }
    }

    // The message view is hidden when no text was chosen and shown otherwise.
    textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    textView.setText(text);
    textView.setTextColor(textColor);
  }

  public void setItems(List<WItem> items) {
    // groupItems rebuilds items and groupTypes together, so the full notify afterwards keeps every
    // position consistent.
    groupItems(items);
    notifyDataSetChanged();
  }

  private void groupItems(List<WItem> items) {
    this.items.clear();
    groupTypes.clear();

    // After clearing, a null list leaves the adapter empty.
    if(items == null) return;

    // Sorted on a copy, so the caller's list keeps its order.
    List<WItem> sortItems = new ArrayList<>(items);
    sortItems(sortItems);

    WItem connectedWItem = null;
    WItem connectingWItem = null;
    for (WItem item : sortItems) {
      if (item == null) {
        continue;
      }

      // items with security type 3 are not listed
      if (item.security == 3) {
        continue;
      }

      // The order of this chain sets priority: an item matching connectingSsid counts as
      // connecting even if WifiListHelper reports it as connected, and paSupport 1 wins over
      // pre-shared, TestShared and open. If several items fit the connecting or connected case,
      // the last one in sorted order, the weakest, is kept.
      if (isConnectingItem(item)) {
        connectingWItem = item;
      } else if (isConnectedItem(item)) {
        connectedWItem = item;
      } else if (item.paSupport == 1 && item.wifiType != WifiType.TestShared) {
        paItems.add(item);
      } else if (WifiListHelper.isPreShared(item)) {
        preSharedItems.add(item);
      } else if (item.wifiType == WifiType.TestShared) {
        sharedItems.add(item);
      } else if (WifiListHelper.isOpen(item)) {
        openItems.add(item);
      } else {
        otherItems.add(item);
      }
    }

    // Row 0 gets the connecting item if there is one, otherwise the connected item.
    if (connectingWItem != null) {
      //连接中网络排在第1个 最前面
      this.items.add(connectingWItem);

      markGroup(Arrays.asList(connectingWItem), 2);
    } else if (connectedWItem != null) {
      this.items.add(connectedWItem);

      markGroup(Arrays.asList(connectedWItem), 1);
    }

    if (paItems.size() > 0) {
      this.items.addAll(paItems);
      markGroup(paItems, 3);
    }


    if (preSharedItems.size() > 0) {
      this.items.addAll(preSharedItems);
      markGroup(preSharedItems, 4);
    }

    if (sharedItems.size() > 0) {
      this.items.addAll(sharedItems);
      markGroup(sharedItems, 5);
    }

    if (openItems.size() > 0) {
      this.items.addAll(openItems);
      markGroup(openItems, 6);
    }

    if (otherItems.size() > 0) {
      this.items.addAll(otherItems);
      markGroup(otherItems, 7);
    }

    // The buckets are fields reused across calls, so they are emptied here; otherwise the next
    // pass would add duplicates.
    paItems.clear();
    preSharedItems.clear();
    sharedItems.clear();
    openItems.clear();
    otherItems.clear();
  }

  private void markGroup(List<WItem> items, int gType) {
    if (items == null) return;
    for (int i = 0; i < items.size(); i++) {
      // The key is the next free row index, so markGroup must run right after each addAll and in
      // the same order: a connected row and three paSupport items give key 0 to group 1 and keys
      // 1, 2, 3 to group 3.
      groupTypes.put(groupTypes.size(), gType);
    }
  }

  private void sortItems(List<WItem> wItems) {
    Collections.sort(wItems, comparator);
  }

  Comparator<WItem> comparator = new Comparator<WItem>() {
    @Override
    public int compare(WItem lhs, WItem rhs) {
      return comapreItems(lhs, rhs);
    }

    // stronger signal first
    int comapreItems(WItem lhs, WItem rhs) {
      // Example: lhs level -40 and rhs -70 give -1, placing lhs first; equal levels give 0 and
      // keep their order because Collections.sort is stable.
      int retVal = -1;
      if (rhs.level >= lhs.level) {
        retVal = (rhs.level == lhs.level) ? 0 : 1;
      }
      return retVal;
    }
  };

  private void rebuild() {
    // Copies first because groupItems clears this.items before reading its argument; passing
    // this.items itself would regroup an empty list.
    List<WItem> items = new ArrayList<>(this.items);

    groupItems(items);
    notifyDataSetChanged();
  }

  public void onConnectingSsid(String ssid) {
    Lg.d("wf_WListAdapter setSsidOfConnecting ssid:" + ssid);
    // Always rebuilds, even when the ssid is unchanged.
    setConnectingSsid(ssid);
    rebuild();
  }

  @Override public void onBindViewHolder(ItemViewHolder holder, int position) {
    bindItemHolder(holder, position);
  }

  @Override public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createItemHolder(parent, viewType);
  }

}
