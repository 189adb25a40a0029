/*
 * Turns the flat, unordered node list of a section into the rows the browser ListView shows.
 * setNodes sorts the nodes by their order in the parent and stores them. Every
 * notifyDataSetChanged rebuilds visibleItems as a depth-first walk from the parent uid, nesting
 * the children of open nested sections under them. Each row is a NodeCacheEntry that carries the
 * node, its depth and its direct children. The node builds its own row view and picks a view type
 * from its media source or its prototype index.
 */
package com.welvizo.MR.main.controllers.Browser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.welvizo.MR.BaseApplication;
import com.welvizo.MR.datamodel.NodeCacheEntry;
import com.welvizo.MR.datamodel.NodeFactory;
import com.welvizo.MR.datamodel.nodes.AudioNode;
import com.welvizo.MR.datamodel.nodes.BaseNode;
import com.welvizo.MR.datamodel.nodes.SectionNode;
import com.welvizo.MR.datamodel.nodes.VideoNode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

public final class NodeListAdapter extends ArrayAdapter {

	private static int TYPE_AUDIO_LOCAL = 1001;
	private static int TYPE_AUDIO_SOUNDCLOUD = 1002;
	private static int TYPE_VIDEO_LOCAL = 1003;
	private static int TYPE_VIDEO_VIMEO = 1004;
	private static int TYPE_VIDEO_YOUTUBE = 1005;
	private static int TYPE_VIDEO_REELDX = 1006;
	/**
	 * Media types use the values 1001 to 1006, so the count is 1007; every value getItemViewType
	 * returns has to stay below it.
	 */
	private static int VIEW_TYPE_COUNT = 1007;

	private ArrayList<NodeCacheEntry> visibleItems = null;
	private ArrayList<BaseNode> sourceNodes = null;

	private String parentUid = null;
	protected WeakReference<BrowserFragment> browserRef;
	Context context = BaseApplication.getAppContext();

	public NodeListAdapter(BrowserFragment browserFragment) {
		super(BaseApplication.getAppContext(), 0);
		this.browserRef = new WeakReference<>(browserFragment);
	}

	/**
	 * Returns null when sourceNodes or the parent is null, and an empty list when there are no
	 * nodes. Otherwise it keeps the visible nodes whose parent is parentUID, in sorted order. For
	 * example, with A and C under the parent and B under an open nested section A, the result is A
	 * at depth 0, B at depth 1, then C at depth 0.
	 */
	private ArrayList<NodeCacheEntry> buildVisibleItems(ArrayList<BaseNode> sourceNodes, String parentUID, int depth) {
        /*
         * not the most efficient implementation but simple to code & read....
         */
		if (sourceNodes == null)
			return null;
		ArrayList<NodeCacheEntry> newVisibleItems = new ArrayList<NodeCacheEntry>();
		if (sourceNodes.size() == 0)
			return newVisibleItems;
		if (parentUID == null)
			return null;
		for (int n = 0; n < sourceNodes.size(); n++) {
			BaseNode testNode = sourceNodes.get(n);
			if (!testNode.isInvisible() && parentUID.equals(testNode.getParent())) {					// this node must be visible
                /*
                 * Check to see if this node is a section & if so is it open at the moment?
                 */
				NodeCacheEntry currentCacheEntry = new NodeCacheEntry(testNode, depth);
				// Every node is scanned again to collect this entry's direct children, whether or
				// not the section is expanded.
				for(BaseNode occo : sourceNodes) {														// now find if it has any children
					if (currentCacheEntry.node.getUid().equals(occo.getParent())) {						// if so add using cache pointer
						if (currentCacheEntry.nodes == null)
							currentCacheEntry.nodes =new ArrayList<>();
						currentCacheEntry.nodes.add(occo);
					}
				}
				newVisibleItems.add(currentCacheEntry);
				// Only nested sections that are not collapsed add their children inline; other
				// sections show as a single row.
				if (testNode instanceof SectionNode && ((SectionNode)testNode).isNested())
					if (!((SectionNode)testNode).isCollapsed())
						newVisibleItems.addAll(buildVisibleItems(sourceNodes, testNode.getUid(), depth+1));
			}
		}
		return newVisibleItems;
	}

	// Use this to pass a new set of nodes to this list view
	public final void setNodes(ArrayList<BaseNode> newNodes, String newParentUID) {
		if (newNodes != null) {
			// Sorting in place puts the nodes in parent order, and buildVisibleItems keeps that
			// order among siblings.
			Collections.sort(newNodes, new OrderComparator(this));
		}
		sourceNodes = newNodes;
		parentUid = newParentUID;
		notifyDataSetChanged();
	}

	@Override
	public final boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public final int getCount() {
		return (visibleItems == null) ? 0 : (visibleItems.size());
	}

	@Override
	public final Object getItem(int position) {
		return (visibleItems == null) ? null : visibleItems.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// The id is the entry's last-used time rather than a position; since hasStableIds is
		// false, the list does not rely on it.
		return visibleItems.get(position).lastUsedTime;
	}

	@Override
	public final int getItemViewType(int position) {

		if (visibleItems == null || visibleItems.size() == 0) {
			return 0;
		}
		NodeCacheEntry nce = visibleItems.get(position);
		if (nce.node instanceof AudioNode) {
			// Audio with a source other than soundcloud, including an unknown one, uses the local
			// layout.
			if ("local".equals(((AudioNode) nce.node).getSource())) {
				return TYPE_AUDIO_LOCAL;
			} else if ("soundcloud".equals(((AudioNode) nce.node).getSource())) {
				return TYPE_AUDIO_SOUNDCLOUD;
			} else {
				return TYPE_AUDIO_LOCAL;
			}
		} else if (nce.node instanceof VideoNode) {
			if (((VideoNode) nce.node).getSource().equals("local")) {
				return TYPE_VIDEO_LOCAL;
			} else if (((VideoNode) nce.node).getSource().equals("youtube")) {
				return TYPE_VIDEO_YOUTUBE;
			} else if (((VideoNode) nce.node).getSource().equals("vimeo")) {
				return TYPE_VIDEO_VIMEO;
			} else if (((VideoNode) nce.node).getSource().equals("reeldx")) {
				return TYPE_VIDEO_REELDX;
			} else{
				// unknown sources fall back to local
				return TYPE_VIDEO_LOCAL;
			}
		} else {
			//Now lookup viewType from prototype
			for (int n = 0; n< NodeFactory.prototypes.size(); n++) {
				if (NodeFactory.prototypes.get(n).getType().equals(nce.node.getType())) {
					return n;
				}
			}
		}
		return 0;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		View convertedView = null;
		if (visibleItems != null && visibleItems.size() != 0) {
			NodeCacheEntry nce = visibleItems.get(position);
			// The node builds or reuses its own widget, and the entry is set as the tag so click
			// handlers can recover the node.
			convertedView = nce.node.generateWidgetView(nce, context, convertView, parent, browserRef.get());
			convertedView.setTag(nce);
		}
		return convertedView;
	}

	@Override
	public final int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public final boolean hasStableIds() {
		return false;
	}

	@Override
	public final boolean isEmpty() {
		return (visibleItems == null || visibleItems.size() == 0) ? true : false;
	}

	@Override
	public final boolean isEnabled(int position) {
		boolean isEnabled = false;
		if (visibleItems != null && visibleItems.size() != 0) {
			NodeCacheEntry nce = visibleItems.get(position);
			isEnabled = !nce.node.isDisabled();
		}
		return isEnabled;
	}

	@Override
	public final void notifyDataSetChanged() {
		// The visible rows are rebuilt from the stored nodes on every change notification before
		// the list is told to refresh.
		visibleItems = buildVisibleItems(sourceNodes, parentUid, 0);
		super.notifyDataSetChanged();
	}

	@Override
	public final void notifyDataSetInvalidated() {
		// Invalidating drops the rows until the next notifyDataSetChanged rebuilds them.
		visibleItems = null;
		super.notifyDataSetInvalidated();
	}
}
