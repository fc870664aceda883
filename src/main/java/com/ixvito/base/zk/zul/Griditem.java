package com.ixvito.base.zk.zul;

import org.zkoss.zk.ui.Component;

/**
 * Row of a {@link Grid}, cloned from the row template of the page for each model entity.
 */
public class Griditem extends org.zkoss.zul.Row {
	private static final long serialVersionUID = 1L;

	/**
	 * Returns the component of this row that has the given id in the row template, or null.
	 */
	public Component getComponent(String id) {
		// The search covers this row's own components only.
		return Listitem.findComponent(this, id);
	}

	/** A {@link Grid} as parent puts the row into the grid's rows. */
	@Override
	public void setParent(Component parent) {
		if (parent instanceof Grid) {
			// Goes through Grid.insertBefore, so the row is appended to the grid's rows instead of
			// becoming a direct child.
			parent.insertBefore(this, null);
		} else {
			super.setParent(parent);
		}
	}
}
