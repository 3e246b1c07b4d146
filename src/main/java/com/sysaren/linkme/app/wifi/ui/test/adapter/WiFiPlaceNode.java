/*
 * Parent node for one WiFi place, with a PlaceTypeNode child for each of its place types. Its row
 * shows the place name and a checkbox that follows whether the place is open.
 */
package com.sysaren.linkme.app.wifi.ui.test.adapter;

import android.widget.CheckBox;
import android.widget.TextView;

import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.app.w.ui.test.entity.WiFiPlace;

import java.util.ArrayList;
import java.util.List;

/**
 * getSpanSize is not overridden, and spanSize is still 0 when computeSpanSize runs in the
 * constructor, so the row fills the whole grid width.
 */
public class WiFiPlaceNode extends TreeNode<WiFiPlace> {

    public WiFiPlaceNode(WiFiPlace datum) {
        super(datum);
    }

    @Override
    protected List<TreeNode> createChildren(WiFiPlace data) {
        // Reads this.data rather than the parameter; the constructor sets data before calling this
        // method, so both are the same place.
        List<WiFiPlace.WiFiPlaceType> placeTypes = this.data.getPlaceTypes();
        List<TreeNode> children = new ArrayList<>();
        // With no place types the list is empty, hasChildren is false, and TreeAdapter treats the
        // place as a leaf.
        if (placeTypes != null) {
            for (WiFiPlace.WiFiPlaceType type : placeTypes) {
                children.add(new PlaceTypeNode(type));
            }
        }
        return children;
    }

    @Override
    public void bindViewHolder(TreeAdapter.TreeViewHolder holder) {
        TextView nameView = (TextView) holder.findViewCached(R.id.tv_title_name);
        nameView.setText(data.getPlaceName());
        CheckBox cbDrop = (CheckBox) holder.findViewCached(R.id.cb_drop);
        // Rebinding after each toggle refreshes the checkbox to the new state.
        cbDrop.setChecked(expanded);
    }

    @Override
    protected int getLayoutId(WiFiPlace data) {
        return R.layout.layout_wifi_place_item;
    }
}
