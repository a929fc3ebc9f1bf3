/*
 * Models a tree of nodes, each holding a data object and an optional Renderer that lazily builds
 * and caches its wrapped view. A parent gives each added child a 1-based index from its own
 * counter and copies width and height from the child's NodeSource.Entry data. createRoot makes an
 * invisible node with null data that serves only as a container.
 */
package app.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.telvotec.nationale.R;
import com.telvotec.nationale.activities.NodeSource;
import com.telvotec.nationale.views.NodeWrapper;
import com.telvotec.nationale.views.TreeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TreeNode {

	private boolean visible = true;
	private boolean expanded;
	/**
	 * Exposed only as an unmodifiable view, so changes go through addChild, addChildren and
	 * clearChildren.
	 */
	private final List<TreeNode> children = new ArrayList<TreeNode>();
	private TreeNode parent;
	private Object data;

	private int index;
	/**
	 * Counts the children ever added to this node; clearChildren does not reset it, so indexes
	 * keep rising after a clear.
	 */
	private int counter;
	private long width;
	private long height;
	private Renderer renderer;
	private NodeFilter filter;
	private NodeListener clickListener;

	public TreeNode(Object data) {
		this.data = data;
	}

	/**
	 * The root's null data means it must not be passed to addChild, which reads width and height
	 * from the data.
	 */
	public static TreeNode createRoot() {
		TreeNode root = new TreeNode(null);
		root.setVisible(false);
		return root;
	}

	/**
	 * Links the renderer back to this node; buildView reads that link, so a renderer must be
	 * attached before its view is requested.
	 */
	@SuppressWarnings("rawtypes")
	public TreeNode setRenderer(Renderer renderer) {
		this.renderer = renderer;
		if(renderer != null)
			renderer.node = this;
		return this;
	}

	private int nextId() {
		return ++counter;
	}

	/**
	 * Builds the node's content through createView and wraps it once in a NodeWrapper of the
	 * current view type.
	 */
	public abstract static class Renderer<E> {
		private View view;
		protected TreeNode node;
		protected TreeView host;
		protected Context context;
		protected int viewType;
		public Renderer(Context context) {
			this.context = context;
		}

		public void setHost(TreeView host){
			this.host = host;
		}

		public abstract View createView(TreeNode node, E data);
		public void onExpanded(boolean expanded){}
		public void onSelected(boolean selected){}

		/**
		 * Builds the view first if needed; findViewById returns null when the content has no
		 * node_items child.
		 */
		public ViewGroup getItemsContainer() {
			return (ViewGroup) getView().findViewById(R.id.node_items);
			
		}

		public View buildView() {
			return createView(node, (E) node.getData());
		}

		public TreeView getHost() {
			return host;
		}

		/**
		 * The first call builds and caches the wrapper, so calling setViewType afterwards has no
		 * effect on the returned view.
		 */
		public View getView() {
			if(view == null) {
				View content = buildView();
				Context context = content.getContext();

				int type = getViewType();

				NodeWrapper wrapper = new NodeWrapper(context, type);
				wrapper.setContent(content);
				return view =wrapper;
			}

			return view;
		}

		public void setViewType(int viewType) {
			this.viewType = viewType;
		}

		public int getViewType() {
			return viewType;
		}
	}

	/**
	 * To add multiple children
	 *
	 * @param children TreeNodes
	 */
	public TreeNode addChildren(TreeNode... children) {
		// Each child goes through addChild in argument order, so indexes follow that order.
		for (TreeNode child : children) {
			addChild(child);
		}
		return this;
	}

	/**
	 * To clear children of the node
	 */
	public void clearChildren() {
		// Removes children without detaching them: their parent and index fields keep their old
		// values.
		children.clear();
	}


	public TreeNode addChild(TreeNode child) {
		// Re-parents the child without removing it from any earlier parent's list.
		child.parent = this;
		// For example, the third child added to a node gets index 3.
		child.index = nextId();

		// The child's data must be a NodeSource.Entry: other types throw ClassCastException, and
		// null data throws NullPointerException when width is read.
		NodeSource.Entry entry = (NodeSource.Entry) child.getData();
		child.width = entry.width;
		child.height = entry.height;

		children.add(child);
		return this;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Method get the node width
	 */
	public long getWidth(){
		return width;
	}

	/**
	 * Method get the node height
	 */
	public long getHeight(){
		return height;
	}

	public TreeNode setExpanded(boolean expanded) {
		this.expanded = expanded;
		return this;
	}

	public List<TreeNode> getChildren() {
		return Collections.unmodifiableList(children);
	}

	/**
	 * Method get the node click listener
	 */
	public NodeListener getClickListener() {
		return clickListener;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Method get the node filter
	 */
	public NodeFilter getFilter() {
		return filter;
	}

	public Object getData() {
		return data;
	}

	public Renderer getRenderer() {
		return renderer;
	}

	/**
	 * To check if the node is expanded or not
	 * @return boolean true or false
	 */
	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * Callback interface for getting the node click event
	 */
	public interface NodeListener {
		public void onNodeClick(TreeNode node, Object data);
	}

	/**
	 * Callback interface for getting the node filter
	 */
	public interface NodeFilter {
		boolean accept(TreeNode node, Object data);
	}
}
