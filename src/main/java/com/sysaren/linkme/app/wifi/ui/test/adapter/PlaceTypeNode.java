/*
 * Leaf node for one WiFi place type: it has no children, shows the type name, and takes one grid
 * column.
 */
package com.sysaren.linkme.app.wifi.ui.test.adapter;

import android.widget.TextView;

import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.app.w.ui.test.entity.WiFiPlace;

import java.util.List;

public class PlaceTypeNode extends TreeNode<WiFiPlace.WiFiPlaceType> {

    public PlaceTypeNode(WiFiPlace.WiFiPlaceType datum) {
        super(datum);
    }

    @Override
    protected List<TreeNode> createChildren(WiFiPlace.WiFiPlaceType data) {
        // No children makes hasChildren false, so TreeAdapter treats this node as a selectable
        // leaf.
        return null;
    }

    @Override
    public void bindViewHolder(TreeAdapter.TreeViewHolder holder) {
        TextView nameView = (TextView) holder.findViewCached(R.id.tv_place_type_name);
        nameView.setText(data.getPlaceTypeName());
        // The view's selected state follows the node's flag and is refreshed on each rebind.
        nameView.setSelected(selected);
    }

    @Override
    protected int getLayoutId(WiFiPlace.WiFiPlaceType data) {
        return R.layout.layout_wifi_place_type_item;
    }

    @Override
    public int getSpanSize() {
        return 1;
    }
}
