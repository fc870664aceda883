package com.ixvito.base.zk.zul;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.zkoss.zul.AbstractTreeModel;

/**
 * Tree model whose children are loaded on demand: a {@link Tree} fires
 * {@link com.ixvito.base.zk.ui.event.LoadChildrenEvent onLoadChildren} for a parent entity and
 * keeps the list the handler gives here; {@link #getChild} and {@link #getChildCount} answer from
 * that cache. The root is a sentinel object (compare with {@code == getRoot()}). Entities are
 * told apart by identity, not by equals (map beans with equal columns are different nodes).
 */
public class DeferredTreeModel extends AbstractTreeModel<Object> {
	private static final long serialVersionUID = 1L;

	/** Sentinel root. */
	private static class Root implements Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public String toString() {
			return "ROOT";
		}
	}

	/**
	 * Parents are keyed by reference, so two map beans with equal columns keep separate child
	 * lists; the sentinel root is a key like any other.
	 */
	private final Map<Object, List<Object>> children = new IdentityHashMap<Object, List<Object>>();

	public DeferredTreeModel() {
		super(new Root());
	}

	/** Whether the children of parent have been loaded. */
	public boolean isLoaded(Object parent) {
		return children.containsKey(parent);
	}

	/** Keeps the loaded children of parent (null counts as none). */
	public void setChildren(Object parent, List<?> list) {
		// Copied, so later changes to the handler's list do not reach the tree.
		List<Object> copy = new ArrayList<Object>();
		if (list != null) {
			copy.addAll(list);
		}
		children.put(parent, copy);
	}

	/** Forgets the loaded children of parent and of all its descendants. */
	public void resetChildren(Object parent) {
		List<Object> list = children.remove(parent);
		if (list != null) {
			for (Object child : list) {
				// Walks loaded children only; a child with no entry ends its branch. The recursion
				// goes as deep as the tree is loaded.
				resetChildren(child);
			}
		}
	}

	/** The loaded children of parent: a live list, empty if not loaded. */
	List<Object> getChildList(Object parent) {
		List<Object> list = children.get(parent);
		if (list == null) {
			list = new ArrayList<Object>();
			// Asking stores an empty list, so afterwards isLoaded gives true and isLeaf reports a
			// leaf.
			children.put(parent, list);
		}
		return list;
	}

	/** Position of child among the loaded children of parent (by identity), or -1. */
	public int indexOfChild(Object parent, Object child) {
		List<Object> list = children.get(parent);
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i) == child) {
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	public Object getChild(Object parent, int index) {
		List<Object> list = children.get(parent);
		// An unloaded parent or an index out of range gives null, not an exception.
		return list == null || index < 0 || index >= list.size() ? null : list.get(index);
	}

	@Override
	public int getChildCount(Object parent) {
		List<Object> list = children.get(parent);
		return list == null ? 0 : list.size();
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		return indexOfChild(parent, child);
	}

	/** A node is a leaf only once its children are loaded and there are none. */
	@Override
	public boolean isLeaf(Object node) {
		List<Object> list = children.get(node);
		// An unloaded node is not a leaf, so the tree shows it as expandable until its children
		// are known.
		return list != null && list.isEmpty();
	}
}
