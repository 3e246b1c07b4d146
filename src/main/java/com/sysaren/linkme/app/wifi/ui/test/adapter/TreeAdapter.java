/*
 * Shows a tree of TreeNodes in a RecyclerView as a flat list of rows, where nodes holds the rows
 * now shown: opening a parent inserts its children right after it, and closing it removes all its
 * descendants. A row click goes through the holder's listener to onNodeToggled, which opens or
 * closes a parent or flips a leaf's selection, and then to the ItemClickListener. Index paths give
 * a root index and then child indexes; findNodeByPath and setExpandedPath turn the root index into
 * a row with getRootParent. Selection lives both in each leaf's flag and in selectedNodes, and
 * setSelected keeps the two in step.
 */
package com.sysaren.linkme.app.wifi.ui.test.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sysaren.linkme.immutable.log.Lg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TreeAdapter<T extends TreeNode> extends RecyclerView.Adapter<TreeAdapter.TreeViewHolder> {
    /**
     * Rows in display order; when the tree is not flattened, this is the caller's list itself and
     * is changed in place.
     */
    protected List<T> nodes;
    protected Context context;
    protected boolean flattenTree;
    protected boolean singleSelect;
    private ItemClickListener itemClickListener;
    /**
     * Leaves that are selected, in the order they were selected; getSelectedNodes hands out this
     * same list.
     */
    private List<T> selectedNodes;

    public TreeAdapter(List<T> rootNodes, Context context) {
        // Always unflattened and single-select: at first only the roots are rows, and selecting a
        // leaf clears every other leaf.
        initNodes(rootNodes, false, true, context);
    }

    // Appends the nodes and all of their descendants to the flat list,
    // marking every parent node as expanded or collapsed.
    private void flattenNodes(List<T> nodeList, boolean flatten) {
        for (int i = 0; i < nodeList.size(); i++) {
            TreeNode n = nodeList.get(i);
            ((List<TreeNode>) nodes).add(n);
            if (n.hasChildren()) {
                // Called only with flatten true from initNodes, so every parent is marked open,
                // matching the child rows appended after it.
                setExpanded((T) n, flatten);
                flattenNodes(n.getChildren(), flatten);
            }
        }
    }

    private void initNodes(List<T> rootNodes, boolean flattenTree, boolean singleSelect, Context context) {
        this.context = context;
        this.flattenTree = flattenTree;
        this.singleSelect = singleSelect;
        selectedNodes = new ArrayList<>();

        // Flattening copies every node into a new list; otherwise the roots are used as given,
        // with no rows for their children.
        if (this.flattenTree) {
            this.nodes = new ArrayList<T>();
            flattenNodes(rootNodes, this.flattenTree);
        } else {
            this.nodes = rootNodes;
        }
    }

    // Follows the index path from a root node down through its children and
    // returns the last node reached, or null if none was reached.
    private T findNodeByPath(int... position) {
        T searchNode = null;
        List<T> searchList = nodes;

        // The first index selects a root node, each further index a child of
        // the node found before. E.g.: position (3, 2) would indicate
        // child 2 of root node 3, both counted from zero.
        if (position != null) {
            for (int pathIndex = 0; pathIndex < position.length; pathIndex++) {
                int targetIndex = position[pathIndex];
                // An index that is too large stops the walk and keeps the deepest node found so
                // far; e.g. path (1, 9) under a root with 6 children returns root 1.
                if (searchList == null || targetIndex >= searchList.size()) {
                    break;
                }
                if (pathIndex == 0) {
                    // The first index counts roots only, while nodes also holds the children that
                    // are shown, so getRootParent skips over them. The size check above compares
                    // against all rows, and getRootParent returns null past the last root.
                    searchNode = getRootParent(nodes, targetIndex);
                } else if (searchList != null) {
                    // Children lists hold nodes whether or not they are shown, so a path can reach
                    // a node inside a closed parent.
                    searchNode = searchList.get(targetIndex);
                }
                if (searchNode != null && searchNode.hasChildren()) {
                    searchList = searchNode.getChildren();
                } else {
                    searchList = null;
                }
            }
        }
        return searchNode;
    }

    /**
     * Changes only leaves, reaching them through the children lists, so leaves inside closed
     * parents change as well. Shown children are visited twice, and setting the same flag twice
     * has no further effect.
     */
    private void setSelectedRecursive(List<T> nodeList, boolean select) {
        for (T node : nodeList) {
            if (node.hasChildren()) {
                setSelectedRecursive(node.getChildren(), select);
            } else {
                setSelected(node, select);
            }
        }
    }

    /**
     * Walks a path as findNodeByPath does, but opens or closes each parent it passes and edits the
     * rows to match; it returns the last node reached.
     */
    private T setExpandedPath(boolean expanded, int... position) {
        T searchNode = null;
        List<T> searchList = nodes;
        if (position != null) {
            for (int i = 0; i < position.length; i++) {
                int targetIndex = position[i];
                if (searchList == null || targetIndex >= searchList.size()) {
                    break;
                }

                if (i == 0) {
                    searchNode = getRootParent(nodes, targetIndex);
                } else if (searchList != null) {
                    searchNode = searchList.get(targetIndex);
                }
                if (searchNode != null && searchNode.hasChildren()) {
                    searchList = searchNode.getChildren();

                    // Rows change only when the flag changes, so opening a node that is already
                    // open does not insert its children twice.
                    if (expanded != searchNode.isExpanded()) {
                        setExpanded(searchNode, expanded);
                        if (expanded) {
                            // Only direct children are inserted; they were closed when their
                            // parent closed, so none of them has shown children. With a longer
                            // path, the next step opens the child just inserted.
                            int index = nodes.indexOf(searchNode);
                            nodes.addAll(index + 1, searchList);
                        } else {
                            // setExpanded has already closed the descendants, and all of them
                            // leave the rows.
                            nodes.removeAll(searchNode.getDescendants());
                        }
                    }
                } else {
                    searchList = null;
                }
            }
        }
        return searchNode;
    }

    // Counts the descendants of the specified TreeNode that are shown,
    // i.e. those below expanded nodes.
    public int countDescendants(T node) {
        int count = 0;
        if (node.hasChildren() && node.isExpanded()) {
            List<T> childNodes = node.getChildren();
            if (childNodes != null) {
                count = childNodes.size();
                for (TreeNode n : childNodes) {
                    // The recursion counts a child's rows only when that child is open, matching
                    // the rows actually present.
                    count += countDescendants((T) n);
                }
            }
        }
        return count;
    }

    /**
     * Row of the node at a path, or -1 when the path reaches nothing or the node sits inside a
     * closed parent and so has no row.
     */
    public int indexOfPath(int... position) {
        T node = findNodeByPath(position);
        int index = -1;
        if (node != null) {
            index = nodes.indexOf(node);
        }
        return index;
    }

    // Returns the root node with the given index, skipping the shown
    // descendants of the root nodes before it. Returns null for an empty
    // list, a negative index or an index past the last root.
    public T getRootParent(List<T> parentNodes, int position) {
        T foundItem = null;
        // E.g. rows [A, a1, a2, a3, B] with A expanded: position 1 gives index 0+1+3 = 4, which is
        // B, and position 2 walks past the rows and gives null.
        if (parentNodes != null && !parentNodes.isEmpty() && position >= 0) {
            // Expects parentNodes to be the shown rows, with each root followed by its shown
            // descendants, which is how nodes is kept.
            int parentIndex = 0;
            T node = parentNodes.get(parentIndex);
            int count = 0;
            while (count < position) {
                parentIndex += 1;
                parentIndex += countDescendants(node);
                if (parentIndex >= parentNodes.size()) {
                    return null;
                }
                node = parentNodes.get(parentIndex);
                ++count;
            }
            foundItem = parentNodes.get(parentIndex);
            Lg.i("TreeRecyclerViewAdapter getRootParent pos=" + position + " parentIndex=" + parentIndex);
        }
        return foundItem;
    }

    // Creates a holder for the layout given as view type; a click on it
    // toggles the node and notifies the listener.
    public TreeViewHolder createNodeViewHolder(ViewGroup parent, int viewType) {
        final TreeViewHolder holder = TreeViewHolder.create(parent.getContext(), parent, viewType);

        holder.itemView.setClickable(true);
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The position is read at click time, because rows move when parents open or
                // close.
                int pos = holder.getPosition();
                // Toggling runs first, so the listener sees the new state. The node is still at
                // pos afterwards, because rows are only inserted or removed after it.
                onNodeToggled(pos);
                if (itemClickListener != null) {
                    itemClickListener.onNodeClick(nodes.get(pos), pos);
                }
            }
        });

        return holder;
    }

    /**
     * The live list, not a copy; changes the caller makes affect the adapter.
     */
    public List<T> getSelectedNodes() {
        return selectedNodes;
    }

    public void onNodeToggled(int position) {
        T node = nodes.get(position);
        // Leaves flip their selection; parents open or close.
        if (!node.hasChildren()) {
            boolean hasSelected = node.isSelected();
            Lg.i("TreeRecyclerViewAdapter pos=" + position + " isSelected=" + hasSelected);
            if (singleSelect) {
                // In single-select mode every leaf is cleared first, which also empties
                // selectedNodes. The tapped leaf is then set to the opposite of its old state, so
                // tapping the selected leaf leaves nothing selected.
                setSelectedRecursive(nodes, false);
                if (!hasSelected) {
                    selectedNodes.clear();
                }
            }

            setSelected(node, !hasSelected);
        } else {

            if (node.isExpanded()) {
                List<T> descendants = node.getDescendants();
                // Closing removes all descendants, not just children, because open children had
                // their own rows; setExpanded then closes those children too.
                nodes.removeAll(descendants);
                setExpanded(node, false);
            } else {
                List<T> childNodes = node.getChildren();
                // Opening inserts only the direct children after the node; they come back closed.
                nodes.addAll(position + 1, childNodes);
                node.expand();
            }
        }
        // The whole list is refreshed because rows were inserted or removed.
        notifyDataSetChanged();
    }

    /**
     * Null nodes and leaves are ignored.
     */
    protected void setExpanded(T node, boolean expand) {
        if (node != null && node.hasChildren()) {
            if (expand) {
                node.expand();
            } else {
                node.collapse();
                // Its descendants leave the shown rows with it, so they are collapsed too and come
                // back collapsed when it is expanded again.
                for (TreeNode descendant : (List<TreeNode>) node.getDescendants()) {
                    descendant.collapse();
                }
            }
        }
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void bindNodeViewHolder(TreeViewHolder holder, int position) {
        T node = nodes.get(position);
        node.bindViewHolder(holder);
    }

    public void setSelectedPath(boolean select, int... position) {
        // The path is a root index followed by child indexes. In single-select mode all leaves are
        // cleared first, even when the path names a parent, which setSelected then ignores.
        if (position != null && position.length != 0) {
            if (singleSelect) {
                setSelectedRecursive(nodes, false);
                if (select) {
                    selectedNodes.clear();
                }
            }

            setSelected(findNodeByPath(position), select);
            notifyDataSetChanged();
        }
    }

    protected void setSelected(T node, boolean select) {
        // Only leaves can be selected; the flag and selectedNodes change together so they agree.
        if (node != null && !node.hasChildren()) {
            if (select) {
                node.select();
            } else {
                node.deselect();
            }

            if (select) {
                selectedNodes.add(node);
            } else if (selectedNodes.contains(node)) {
                selectedNodes.remove(node);
            }
        }
    }

    public void expandPath(boolean expand, int... position) {
        if (position != null && position.length != 0) {
            // Refreshes only when the path reached a node.
            T node = setExpandedPath(expand, position);
            if (node != null) {
                notifyDataSetChanged();
            }
        }
    }

    public int getItemCount() {
        return nodes.size();
    }

    public int getItemViewType(int position) {
        // The view type is the node's layout id, which TreeViewHolder.create inflates directly.
        return (nodes.get(position)).getViewType();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager layout = recyclerView.getLayoutManager();
        // The lookup is installed only when the grid layout manager is set before the adapter is
        // attached.
        if (layout instanceof GridLayoutManager) {
            final GridLayoutManager gridManager = (GridLayoutManager) layout;
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                public int getSpanSize(int position) {
                    TreeNode node = nodes.get(position);
                    // A span of zero or less fills the row: with 3 columns, a node of span 0 takes
                    // 3 columns and a node of span 1 takes 1.
                    return node.getSpanSize() <= 0 ? gridManager.getSpanCount() : node.getSpanSize();
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(TreeViewHolder holder, int position) {
        bindNodeViewHolder(holder, position);
    }

    @Override
    public TreeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createNodeViewHolder(parent, viewType);
    }

    public static class TreeViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views in this row, found by id. Because the view type is the layout id, a holder serves
         * only one layout, so cached lookups stay valid.
         */
        private Map<Integer,View> views = new HashMap<>();

        public TreeViewHolder(View itemView) {
            super(itemView);
        }

        public static TreeViewHolder create(Context context, ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(viewType, parent, false);
            return wrap(view);
        }

        public static TreeViewHolder wrap(View view) {
            return new TreeViewHolder(view);
        }

        public View findViewCached(int id) {
            View view;
            // Uses containsKey rather than a null check, so a missing id is looked up once and its
            // null result is cached.
            if (views.containsKey(id)) {
                view = views.get(id);
            } else {
                view = itemView.findViewById(id);
                views.put(id, view);
            }
            return view;
        }
    }

    /**
     * Called after the clicked row is toggled, with that row's position.
     */
    public interface ItemClickListener {
        void onNodeClick(TreeNode node, int position);
    }
}
