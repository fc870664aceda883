package com.ixvito.base.zk.zul;

import java.util.List;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.SerializableEventListener;
import org.zkoss.zul.Hlayout;

import com.ixvito.base.zk.util.Labels;

/**
 * Row of an {@link Elistbox}. Besides its entity (the value) it knows whether it holds a new
 * entity or one marked for deletion, and in edit mode its first cell shows a "clear" button
 * (last child of the cell's first child) that drops a new row, restores a deleted one or refills
 * a changed one.
 */
public class Elistitem extends Listitem {
	private static final long serialVersionUID = 1L;

	private boolean deletable = true;
	private boolean newEntity;
	private boolean deleted;
	private org.zkoss.zul.Button clearBtn;

	public Elistitem() {
		super();
	}

	/** Whether this row may be deleted or cleared (set in onBeforeRenderEntity). */
	public void setDeletable(boolean deletable) {
		this.deletable = deletable;
		// The button exists only once the row has been shown in edit mode; before that, the flag
		// alone is kept.
		if (clearBtn != null) {
			clearBtn.setDisabled(!deletable);
		}
	}

	public boolean isDeletable() {
		return deletable;
	}

	/** Whether the row holds an entity added since the last save. */
	public boolean isNewEntity() {
		return newEntity;
	}

	void setNewEntity(boolean newEntity) {
		this.newEntity = newEntity;
	}

	/** Whether the row is marked for deletion. */
	public boolean isDeleted() {
		return deleted;
	}

	void setDeleted(boolean deleted) {
		this.deleted = deleted;
		// This replaces the whole sclass. Clearing the mark sets it to null, which also drops any
		// other class put on the row.
		setSclass(deleted ? "base-elistitem-deleted" : null);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public List getChildren() {
		return super.getChildren();
	}

	@Override
	public Object clone() {
		Elistitem clone = (Elistitem) super.clone();
		// The copied field would still point to this row's button, so the clone builds its own in
		// showClearButton.
		clone.clearBtn = null;
		// A clone always starts as a plain, deletable row that is neither new nor deleted.
		clone.newEntity = false;
		clone.deleted = false;
		clone.deletable = true;
		return clone;
	}

	/** Shows the clear button while the list is in edit mode. */
	void showClearButton(boolean visible) {
		if (clearBtn == null) {
			// If the button is to be hidden and was never built, nothing needs doing. A row
			// without cells has nowhere to put it.
			if (!visible || getFirstChild() == null) {
				return;
			}
			Hlayout holder = new Hlayout();
			Component cell = getFirstChild();
			// The holder goes in as the first child of the first cell, so the button is shown
			// ahead of that cell's content.
			cell.insertBefore(holder, cell.getFirstChild());
			clearBtn = new Basebutton();
			clearBtn.setSclass("base-elistitem-clear");
			clearBtn.setTooltiptext(Labels.getLabel("base.btn.clear"));
			clearBtn.setLabel("x");
			// One stateless listener serves every row; it finds the row from the event target.
			clearBtn.addEventListener(Events.ON_CLICK, ClearListener.INSTANCE);
			clearBtn.setParent(holder);
		}
		clearBtn.setDisabled(!deletable);
		// Visibility is set on the holder, so the button and its layout are hidden together.
		clearBtn.getParent().setVisible(visible);
	}

	/** Clears the row of the clicked button (stateless). */
	private static class ClearListener implements SerializableEventListener<Event> {
		private static final long serialVersionUID = 1L;
		static final ClearListener INSTANCE = new ClearListener();

		public void onEvent(Event event) throws Exception {
			Component comp = event.getTarget();
			// The target is the button; walk up from it to its row.
			while (comp != null && !(comp instanceof Elistitem)) {
				comp = comp.getParent();
			}
			// Only a row that sits directly in an Elistbox is cleared; any other click is ignored.
			if (comp != null && comp.getParent() instanceof Elistbox) {
				((Elistbox) comp.getParent()).clearRow((Elistitem) comp);
			}
		}
	}
}
