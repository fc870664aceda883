package com.ixvito.base.zk.zul;

/**
 * Item of a {@link Tree}; its value is the entity it shows.
 */
public class Treeitem extends org.zkoss.zul.Treeitem {
	private static final long serialVersionUID = 1L;

	@Override
	public Treeitem getParentItem() {
		// The cast holds only while the parent item is of this class; a plain ZK Treeitem parent
		// throws ClassCastException.
		return (Treeitem) super.getParentItem();
	}

	/** Opening an item from code loads its children too, as a click on its open icon does. */
	@Override
	public void setOpen(boolean open) {
		super.setOpen(open);
		// Only a Tree of this package loads children here; opening under another tree type just
		// opens the item.
		if (open && getTree() instanceof Tree) {
			((Tree) getTree()).opened(this);
		}
	}

	/**
	 * Items are filled by {@link Tree} itself, never by ZK's model renderer.
	 */
	@Override
	public boolean isLoaded() {
		return true;
	}
}
