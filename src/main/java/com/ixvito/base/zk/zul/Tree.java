package com.ixvito.base.zk.zul;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.DropEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.OpenEvent;
import org.zkoss.zk.ui.event.SelectEvent;
import org.zkoss.zk.ui.event.SerializableEventListener;
import org.zkoss.zul.Auxhead;
import org.zkoss.zul.Auxheader;
import org.zkoss.zul.TreeModel;
import org.zkoss.zul.Treechildren;

import com.ixvito.base.zk.ui.event.AddChildEntityEvent;
import com.ixvito.base.zk.ui.event.AfterDragDropTreeitemEvent;
import com.ixvito.base.zk.ui.event.AfterMoveTreeitemEvent;
import com.ixvito.base.zk.ui.event.BeforeAddChildEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeDragDropTreeitemEvent;
import com.ixvito.base.zk.ui.event.ContinuableEvent;
import com.ixvito.base.zk.ui.event.LoadChildrenEvent;
import com.ixvito.base.zk.ui.event.RenderEntityEvent;
import com.ixvito.base.zk.util.Labels;

/**
 * Tree that shows the entities of a {@link DeferredTreeModel}: the children of a node are asked
 * for with {@code onLoadChildren} ({@link LoadChildrenEvent}) when the model is set (top level) or
 * the node is first opened, and kept in the model. Every item is a clone of the first
 * {@link Treeitem} declared in the page; its fld-bound components are filled from the entity and
 * {@code onRenderEntity} (container = the {@link Treerow}) is sent. Button bar ({@link #setBtns}):
 * A = add child (onBeforeAddChildEntity → onAddChildEntity; the new item is selected), V = move
 * up/down (onAfterMoveTreeitem). Items can be dragged onto others when someone listens to
 * onBeforeDragDropTreeitem or onAfterDragDropTreeitem.
 */
public class Tree extends org.zkoss.zul.Tree {
	private static final long serialVersionUID = 1L;

	/** Attribute of an item whose entity was added and is not saved yet. */
	static final String NEW_ENTITY = "base.newEntity";

	private TreeModel<?> treeModel;
	private org.zkoss.zul.Treeitem template;
	private boolean templateTaken;
	private String btns = "";
	private boolean addChildDisabled;
	/** Set when a window template binds forms to this tree's selection. */
	Form.Binding binding;

	private Auxhead bar;
	private org.zkoss.zul.Button addChildBtn, upBtn, downBtn;

	@Override
	public void setModel(TreeModel<?> model) {
		// The template leaves the page before the top items are cleared, which would otherwise
		// throw away the declared first item.
		takeTemplate();
		treeModel = model;
		Treechildren top = getTreechildren();
		if (top == null) {
			top = new Treechildren();
			top.setParent(this);
		}
		// All existing items go; they are rebuilt from the new model.
		top.getChildren().clear();
		if (model != null) {
			// Only the top level is loaded now; deeper levels load when first opened.
			loadChildren(model.getRoot(), top);
		}
		if (binding != null) {
			binding.modelChanged();
		}
		// Keeps the button bar's span in step with the columns.
		updateButtons();
	}

	@Override
	@SuppressWarnings("rawtypes")
	public TreeModel getModel() {
		return treeModel;
	}

	@Override
	public Treeitem getSelectedItem() {
		return (Treeitem) super.getSelectedItem();
	}

	/** Button letters: A = add child, V = move up/down; null or "" = none. */
	public void setBtns(String btns) {
		// null becomes "", so the letter checks never see null.
		this.btns = btns == null ? "" : btns;
		updateButtons();
	}

	public void setDisabledOfAddChildButton(boolean disabled) {
		this.addChildDisabled = disabled;
		updateButtons();
	}

	/** Loads the children of item again (onLoadChildren) and shows them. */
	public void reloadChildren(Treeitem item) {
		Object entity = item.getValue();
		if (treeModel instanceof DeferredTreeModel) {
			((DeferredTreeModel) treeModel).resetChildren(entity);
		}
		Treechildren children = item.getTreechildren();
		if (children == null) {
			children = new Treechildren();
			children.setParent(item);
		}
		children.getChildren().clear();
		loadChildren(entity, children);
		item.setOpen(true);
	}

	private void takeTemplate() {
		if (!templateTaken) {
			templateTaken = true;
			Treechildren top = getTreechildren();
			// Only a Treeitem as the first top child becomes the template; otherwise items are
			// built from plain rows.
			if (top != null && top.getFirstChild() instanceof org.zkoss.zul.Treeitem) {
				template = (org.zkoss.zul.Treeitem) top.getFirstChild();
				template.detach();
			}
		}
	}

	/** The children of parent: asked for with onLoadChildren (deferred model) or read from the model. */
	private void loadChildren(Object parent, Treechildren into) {
		List<?> children;
		if (treeModel instanceof DeferredTreeModel) {
			LoadChildrenEvent event = new LoadChildrenEvent(this, parent);
			Events.sendEvent(event);
			((DeferredTreeModel) treeModel).setChildren(parent, event.getChildren());
			children = ((DeferredTreeModel) treeModel).getChildList(parent);
		} else {
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < ((TreeModel) treeModel).getChildCount(parent); i++) {
				list.add(((TreeModel) treeModel).getChild(parent, i));
			}
			children = list;
		}
		// Iterates a copy, so onRenderEntity handlers that change the model's list do not break
		// the loop.
		for (Object child : new ArrayList<Object>(children)) {
			appendItem(child, into);
		}
		// A node with no children loses its Treechildren and shows as a leaf; the top level keeps
		// its own.
		if (children.isEmpty() && into.getParent() instanceof org.zkoss.zul.Treeitem) {
			into.detach();
		}
	}

	private boolean isLoadedLeaf(Object entity) {
		return treeModel instanceof DeferredTreeModel ? ((DeferredTreeModel) treeModel).isLeaf(entity)
				: ((TreeModel) treeModel).isLeaf(entity);
	}

	/** Creates, appends and renders the item of entity. */
	private Treeitem appendItem(Object entity, Treechildren into) {
		Treeitem item;
		if (template != null) {
			item = (Treeitem) Listitem.cloneTemplate(template);
			// Children cloned from the template are dropped; the model supplies them.
			if (item.getTreechildren() != null) {
				item.getTreechildren().detach();
			}
		} else {
			item = new Treeitem();
			Treerow row = new Treerow();
			row.appendChild(new Treecell());
			((Treecell) row.getFirstChild()).setLabel(String.valueOf(entity));
			row.setParent(item);
		}
		item.setValue(entity);
		into.appendChild(item);
		// A node not known to be a leaf gets an empty, closed Treechildren, so it shows an opener
		// before its children load.
		if (!isLoadedLeaf(entity)) {
			new Treechildren().setParent(item);
			item.setOpen(false);
		}
		item.addEventListener(Events.ON_OPEN, OpenListener.INSTANCE);
		// Drag and drop is set up only if someone listens when the item is created; listeners
		// added later do not reach existing items.
		if (Events.isListened(this, BeforeDragDropTreeitemEvent.EVENT_NAME, false)
				|| Events.isListened(this, AfterDragDropTreeitemEvent.EVENT_NAME, false)) {
			// Both sides use the same type, so items accept drops only from items of these trees.
			item.setDraggable("base-treeitem");
			item.setDroppable("base-treeitem");
			item.addEventListener(Events.ON_DROP, DropListener.INSTANCE);
		}
		renderEntityItem(item);
		return item;
	}

	/** Fills the row of item from its entity and sends onRenderEntity. */
	void renderEntityItem(org.zkoss.zul.Treeitem item) {
		Object entity = item.getValue();
		Form.fillFields(item.getTreerow(), entity, false);
		Form.sendRenderEntity(item.getTreerow(), entity, new RenderEntityEvent(this, entity, item.getTreerow(), false));
	}

	/** First opening of an item: its children are loaded. */
	void opened(Treeitem item) {
		Object entity = item.getValue();
		// Only the first opening loads; later openings show what was loaded.
		if (treeModel instanceof DeferredTreeModel && !((DeferredTreeModel) treeModel).isLoaded(entity)) {
			Treechildren children = item.getTreechildren();
			if (children == null) {
				children = new Treechildren();
				children.setParent(item);
			}
			loadChildren(entity, children);
		}
	}

	/** The loaded children list of parent (live list of the deferred model). */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private List<Object> childList(Object parent) {
		if (treeModel instanceof DeferredTreeModel) {
			return ((DeferredTreeModel) treeModel).getChildList(parent);
		}
		// Without a deferred model this is a throwaway list: adding or removing changes only the
		// items, and moving finds no index and does nothing.
		return new ArrayList();
	}

	private Object entityOf(org.zkoss.zul.Treeitem item) {
		// A null item stands for the top level, whose entity is the model's root.
		return item == null ? treeModel.getRoot() : item.getValue();
	}

	/**
	 * Adds entity as the last child of parentItem (null = top level), loading its siblings first;
	 * the item is marked new.
	 */
	Treeitem addChildItem(org.zkoss.zul.Treeitem parentItem, Object entity) {
		Object parent = entityOf(parentItem);
		Treechildren into;
		if (parentItem == null) {
			into = getTreechildren();
		} else {
			// Loads the existing siblings first, since a later first load would replace the list
			// the new entity is added to.
			if (treeModel instanceof DeferredTreeModel && !((DeferredTreeModel) treeModel).isLoaded(parent)) {
				opened((Treeitem) parentItem);
			}
			into = parentItem.getTreechildren();
			if (into == null) {
				into = new Treechildren();
				into.setParent(parentItem);
			}
			if (!parentItem.isOpen()) {
				// redrawn whole: the client cannot open an item whose new rows it has not drawn yet
				parentItem.setOpen(true);
				parentItem.invalidate();
			}
		}
		childList(parent).add(entity);
		if (treeModel instanceof DeferredTreeModel) {
			((DeferredTreeModel) treeModel).setChildren(entity, Collections.emptyList());
		}
		Treeitem item = appendItem(entity, into);
		item.setAttribute(NEW_ENTITY, Boolean.TRUE);
		return item;
	}

	/** Removes item and its entity. */
	void removeItem(org.zkoss.zul.Treeitem item) {
		Object parent = entityOf(item.getParentItem());
		List<Object> siblings = childList(parent);
		for (int i = 0; i < siblings.size(); i++) {
			// Entities are matched by identity, not equals, and only the first match is removed.
			if (siblings.get(i) == item.getValue()) {
				siblings.remove(i);
				break;
			}
		}
		item.detach();
	}

	/** The item showing entity, or null. */
	Treeitem findItem(Object entity) {
		for (org.zkoss.zul.Treeitem item : getItems()) {
			// Identity again, so an equal but different object is not found.
			if (item.getValue() == entity) {
				return (Treeitem) item;
			}
		}
		return null;
	}

	/** Selects item as the user would: onSelect is sent. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	void selectAndNotify(org.zkoss.zul.Treeitem item) {
		setSelectedItem(item);
		// The event gets a copy of the selection.
		Events.sendEvent(new SelectEvent(Events.ON_SELECT, this, new java.util.HashSet(getSelectedItems()), item));
	}

	// ------------------------------------------------------------------ actions

	void onAddChild() throws Exception {
		final Treeitem selected = getSelectedItem();
		final Object parent = entityOf(selected);
		new BeforeAddChildEntityEvent(this, parent).sendAndThen(new ContinuableEvent.Action() {
			public void perform() {
				AddChildEntityEvent event = new AddChildEntityEvent(Tree.this, parent);
				Events.sendEvent(event);
				Object entity = event.getNewEntity();
				// The parent is the item selected when the button was clicked, or the top level
				// when none was; a handler giving no entity adds nothing.
				if (entity != null) {
					selectAndNotify(addChildItem(selected, entity));
				}
			}
		});
	}

	/** Moves the selected item up (-1) or down (+1) among its siblings, then onAfterMoveTreeitem. */
	void onMove(int step) {
		Treeitem item = getSelectedItem();
		if (item == null) {
			return;
		}
		List<Object> siblings = childList(entityOf(item.getParentItem()));
		int index = -1;
		for (int i = 0; i < siblings.size(); i++) {
			// No break: with an entity listed twice, the last index is used.
			if (siblings.get(i) == item.getValue()) {
				index = i;
			}
		}
		int goal = index + step;
		// Moving the first item up gives goal -1, so nothing moves.
		if (index < 0 || goal < 0 || goal >= siblings.size()) {
			return;
		}
		// The model list is reordered first, then the components follow.
		siblings.add(goal, siblings.remove(index));
		Component other = step < 0 ? item.getPreviousSibling() : item.getNextSibling();
		if (step < 0) {
			item.getParent().insertBefore(item, other);
		} else {
			// Moving down is done by putting the next sibling in front of the item.
			item.getParent().insertBefore(other, item);
		}
		setSelectedItem(item);
		Events.sendEvent(new AfterMoveTreeitemEvent(this, item));
	}

	/** An item was dropped onto goal: onBeforeDragDropTreeitem (veto), onAfterDragDropTreeitem, move. */
	void dropped(final Treeitem moved, final Component goal) throws Exception {
		// Dropping an item on itself, or on anything but this package's Treeitem, does nothing.
		if (moved == goal || !(goal instanceof Treeitem)) {
			return;
		}
		// An item dropped into its own subtree would become its own descendant, so that drop is
		// ignored.
		for (Component comp = goal; comp != null; comp = comp.getParent()) {
			if (comp == moved) {
				return;
			}
		}
		new BeforeDragDropTreeitemEvent(this, moved, goal).sendAndThen(new ContinuableEvent.Action() {
			public void perform() {
				Treeitem goalItem = (Treeitem) goal;
				// The goal's children load first, since a later first load would replace the list
				// the moved entity joins.
				opened(goalItem);
				// Sent before anything moves, so handlers still see the item at its old place.
				Events.sendEvent(new AfterDragDropTreeitemEvent(Tree.this, moved, goal));
				Object entity = moved.getValue();
				removeItem(moved);
				childList(goalItem.getValue()).add(entity);
				Treechildren into = goalItem.getTreechildren();
				if (into == null) {
					into = new Treechildren();
					into.setParent(goalItem);
				}
				into.appendChild(moved);
				goalItem.setOpen(true);
			}
		});
	}

	// ------------------------------------------------------------------ button bar

	private void updateButtons() {
		// The bar is built the first time letters are set; afterwards it is kept and only hidden.
		if (bar == null) {
			if (btns.length() == 0) {
				return;
			}
			bar = new Auxhead();
			Auxheader header = new Auxheader();
			header.setParent(bar);
			addChildBtn = newButton(header, "base.btn.addChild", "add");
			upBtn = newButton(header, "base.btn.moveUp", "up");
			downBtn = newButton(header, "base.btn.moveDown", "down");
			// The bar goes in as the tree's first child.
			insertBefore(bar, getFirstChild());
		}
		((Auxheader) bar.getFirstChild()).setColspan(
				Math.max(1, getTreecols() == null ? 1 : getTreecols().getChildren().size()));
		addChildBtn.setVisible(btns.indexOf('A') >= 0);
		addChildBtn.setDisabled(addChildDisabled);
		upBtn.setVisible(btns.indexOf('V') >= 0);
		downBtn.setVisible(btns.indexOf('V') >= 0);
		bar.setVisible(btns.length() > 0);
	}

	private org.zkoss.zul.Button newButton(Component parent, String labelKey, final String action) {
		org.zkoss.zul.Button btn = new org.zkoss.zul.Button(Labels.getLabel(labelKey));
		btn.setSclass("base-tree-btn");
		btn.addEventListener(Events.ON_CLICK, new SerializableEventListener<Event>() {
			private static final long serialVersionUID = 1L;

			public void onEvent(Event event) throws Exception {
				if ("add".equals(action)) {
					onAddChild();
				} else {
					onMove("up".equals(action) ? -1 : 1);
				}
			}
		});
		btn.setParent(parent);
		return btn;
	}

	/** Loads the children of an item when it is opened (stateless). */
	private static class OpenListener implements SerializableEventListener<Event> {
		private static final long serialVersionUID = 1L;
		static final OpenListener INSTANCE = new OpenListener();

		public void onEvent(Event event) {
			Treeitem item = (Treeitem) event.getTarget();
			// Only openings load children; items outside this package's Tree are ignored.
			if (event instanceof OpenEvent && ((OpenEvent) event).isOpen() && item.getTree() instanceof Tree) {
				((Tree) item.getTree()).opened(item);
			}
		}
	}

	/** Moves a dropped item (stateless). */
	private static class DropListener implements SerializableEventListener<Event> {
		private static final long serialVersionUID = 1L;
		static final DropListener INSTANCE = new DropListener();

		public void onEvent(Event event) throws Exception {
			DropEvent drop = (DropEvent) event;
			Component dragged = drop.getDragged();
			Treeitem goal = (Treeitem) drop.getTarget();
			// Drops of anything but a tree item are ignored.
			if (dragged instanceof Treeitem && goal.getTree() instanceof Tree) {
				((Tree) goal.getTree()).dropped((Treeitem) dragged, goal);
			}
		}
	}
}
