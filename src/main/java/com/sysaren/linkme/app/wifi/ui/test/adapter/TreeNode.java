package com.sysaren.linkme.app.wifi.ui.test.adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Tree node holding a datum, its children, expanded and selected flags, a layout id used as view
 * type, and a grid span size.
 */
public abstract class TreeNode<D> {

    protected D data;
    protected List<TreeNode> children;
    protected boolean expanded = false;
    protected boolean selected = false;
    protected int layoutId;
    protected int spanSize;

    // Subclasses must implement this abstract method to provide a collection
    // of children associated with the specified parent datum, which may be empty
    // or null if the datum has no children.
    protected abstract List<TreeNode> createChildren(D data);

    /**
     * data must be set before createChildren, since subclasses read this.data there. Subclass
     * fields are not yet initialised during these calls.
     */
    public TreeNode(D datum) {
        data = datum;
        children = createChildren(data);
        spanSize = computeSpanSize();
        layoutId = getLayoutId(datum);
    }

    // Datum accessor.
    public D getData() {
        return data;
    }

    public abstract void bindViewHolder(TreeAdapter.TreeViewHolder holder);
    protected abstract int getLayoutId(D data);

    public boolean hasChildren() {
        return children != null && children.size() > 0;
    }

    // Children accessor. May be null or empty if there are no children.
    public List<TreeNode> getChildren() {
        return children;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        expanded = true;
    }

    public void collapse() {
        expanded = false;
    }

    public boolean isSelected() {
        return selected;
    }

    public void select() {
        selected = true;
    }

    public void deselect() {
        selected = false;
    }

    /**
     * Returns the field itself, which is still 0 during construction, so by default the node spans
     * the whole grid row.
     */
    protected int computeSpanSize() {
        return spanSize;
    }

    /**
     * The view type is the layout resource id, which the adapter inflates directly.
     */
    public int getViewType() {
        return layoutId;
    }

    public int getSpanSize() {
        return spanSize;
    }

    /**
     * Returns every descendant depth-first, each parent before its children, whatever their
     * expanded state. Empty, never null, when there are no children.
     */
    public List<TreeNode> getDescendants() {
        List<TreeNode> descendants = new ArrayList<>();
        if (children != null) {
            for (TreeNode child : children) {
                descendants.add(child);
                if (child.hasChildren()) {
                    List<TreeNode> childDescendants = child.getDescendants();
                    if (childDescendants != null && childDescendants.size() > 0) {
                        descendants.addAll(childDescendants);
                    }
                }
            }
        }
        return descendants;
    }
}
