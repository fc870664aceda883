package com.ixvito.base.zk.zul;

/**
 * Item of a {@link Tree}; its value is the entity it shows.
 */
public class Treeitem extends org.zkoss.zul.Treeitem {
	private static final long serialVersionUID = 1L;

	@Override
	public Treeitem getParentItem() {
		return (Treeitem) super.getParentItem();
	}

	/**
	 * Items are filled by {@link Tree} itself, never by ZK's model renderer.
	 */
	@Override
	public boolean isLoaded() {
		return true;
	}
}
