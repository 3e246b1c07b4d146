/*
 * Fills a list with online devices, one row each. A row shows the supplier name (or the text
 * UnKnown when it is empty), the IP address, and a marker that appears only for the local device.
 * setDevices swaps in a new list and refreshes, and getView reuses rows through a holder kept in
 * each row's tag.
 */
package com.sysaren.linkme.app.wifi.ui.test.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.app.w.ui.test.entity.OnlineDeviceInfo;

import java.util.List;

public class DeviceAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<OnlineDeviceInfo> devices;

    public DeviceAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * A null list is ignored and the old rows stay; a non-null list is kept as given, so later
     * changes to it show after the next refresh.
     */
    public void setDevices(List<OnlineDeviceInfo> list) {
        if (list != null) {
            devices = list;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return devices == null ? 0 : devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices == null ? null : devices.get(position);
    }

    /**
     * The row index serves as the id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceViewHolder holder = null;
        // A new row looks up its three text views once and keeps them in the tag; a recycled row
        // reads them back from there.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.online_device_item, parent, false);
            holder = new DeviceViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            holder.ipView = (TextView) convertView.findViewById(R.id.tv_ip);
            holder.localView = (TextView) convertView.findViewById(R.id.tv_local);
            convertView.setTag(holder);
        } else {
            holder = (DeviceViewHolder) convertView.getTag();
        }

        OnlineDeviceInfo deviceInfo = devices.get(position);
        if (deviceInfo != null) {
            if (TextUtils.isEmpty(deviceInfo.getSupplier())) {
                holder.nameView.setText("UnKnown");
            } else {
                holder.nameView.setText(deviceInfo.getSupplier());
            }
            holder.ipView.setText("IP:" + deviceInfo.getIp());

            // Both branches are set because a recycled row may still carry the visibility of the
            // device it showed before.
            if (deviceInfo.isLocal()) {
                holder.localView.setVisibility(View.VISIBLE);
            } else {
                holder.localView.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    private class DeviceViewHolder {
        TextView nameView;
        TextView ipView;
        TextView localView;
    }
}
