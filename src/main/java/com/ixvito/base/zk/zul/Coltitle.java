package com.ixvito.base.zk.zul;

import org.zkoss.zul.Label;

/**
 * Title cell before a {@link Formcell} in a {@link Formrow}: a label and, for required fields, a
 * required marker.
 */
public class Coltitle extends Cell {
	private static final long serialVersionUID = 1L;

	private Label marker;
	private Label label;

	public Coltitle() {
		super();
	}

	public String getLabel() {
		return label == null ? null : label.getValue();
	}

	public void setLabel(String text) {
		if (label == null) {
			label = new Label();
			label.setSclass("base-coltitle");
			appendChild(label);
		}
		label.setValue(text);
	}

	public boolean isRequired() {
		return marker != null && marker.isVisible();
	}

	/** Shows or hides the required marker in front of the label. */
	public void setRequired(boolean required) {
		if (marker == null) {
			// No marker is created just to be hidden.
			if (!required) {
				return;
			}
			marker = new Label("*");
			marker.setSclass("base-coltitle-required");
			// Put before the first child so that it precedes the label; with no children,
			// insertBefore with a null reference appends.
			insertBefore(marker, getFirstChild());
		}
		marker.setVisible(required);
	}

	@Override
	public Object clone() {
		Coltitle clone = (Coltitle) super.clone();
		// The clone's children are copies, so the references to this title's labels are dropped
		// and found again among the copies by their style class.
		clone.marker = null;
		clone.label = null;
		for (Object child : clone.getChildren()) {
			if (child instanceof Label && "base-coltitle-required".equals(((Label) child).getSclass())) {
				clone.marker = (Label) child;
			} else if (child instanceof Label && "base-coltitle".equals(((Label) child).getSclass())) {
				clone.label = (Label) child;
			}
		}
		return clone;
	}
}
