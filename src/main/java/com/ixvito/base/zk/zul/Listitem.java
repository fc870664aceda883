package com.ixvito.base.zk.zul;

import java.util.List;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.IdSpace;

/**
 * Row of a {@link Listbox}. A row rendered from a model is a clone of the row template declared
 * in the page; the clone's components lose their ids (several rows share one ID space) and are
 * found again by their template id with {@link #getComponent(String)}.
 */
public class Listitem extends org.zkoss.zul.Listitem {
	private static final long serialVersionUID = 1L;

	/** Attribute that keeps the template id of a component inside a cloned row. */
	static final String TEMPLATE_ID = "base.templateId";

	public Listitem() {
		super();
	}

	public Listitem(String label, Object value) {
		super(label, value);
	}

	/**
	 * Returns the component of this row that has the given id in the row template, or null.
	 */
	public Component getComponent(String id) {
		return findComponent(this, id);
	}

	/**
	 * Clones a row template: forwards and listeners go with the clone; the ids of the clone's
	 * components (up to nested ID spaces) are dropped and kept as {@link #TEMPLATE_ID}.
	 */
	static Component cloneTemplate(Component template) {
		Component row = (Component) template.clone();
		// moveIds only visits children, so the row's own id is moved here.
		if (row.getId().length() > 0) {
			row.setAttribute(TEMPLATE_ID, row.getId());
			row.setId("");
		}
		moveIds(row);
		return row;
	}

	private static void moveIds(Component comp) {
		for (Component child : comp.getChildren()) {
			String id = child.getId();
			if (id != null && id.length() > 0) {
				child.setAttribute(TEMPLATE_ID, id);
				child.setId("");
			}
			// Ids inside a nested ID space are unique only there, so they stay as declared.
			if (!(child instanceof IdSpace)) {
				moveIds(child);
			}
		}
	}

	/**
	 * Searches the descendants of root (not entering nested ID spaces) for the component with the
	 * given template id or id.
	 */
	static Component findComponent(Component root, String id) {
		List<Component> children = root.getChildren();
		// Direct children are checked before any subtree, so the nearest match wins.
		for (Component child : children) {
			// Matching the live id as well lets the same lookup work on rows that were not cloned.
			if (id.equals(child.getAttribute(TEMPLATE_ID)) || id.equals(child.getId())) {
				return child;
			}
		}
		for (Component child : children) {
			if (!(child instanceof IdSpace)) {
				Component found = findComponent(child, id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
