/*
 * Tests Tree with a DeferredTreeModel whose children are fetched through LoadChildrenEvent. Each
 * item is a clone of a template holding a Label bound to NAME. The listener answers every parent
 * with two children and logs the parent it was asked for. The tests show that setModel loads only
 * the root level and that opening a node loads it once. reloadChildren fetches again without
 * duplicating items, and onMove(-1) swaps the selected item up in both the items and the model.
 */
package com.ixvito.base.zk.zul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Treechildren;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.zk.ui.event.AfterMoveTreeitemEvent;
import com.ixvito.base.zk.ui.event.LoadChildrenEvent;

class TreeTest {
	private Tree tree;
	/**
	 * Parents in the order their children were asked for; its size counts the loads.
	 */
	private final List<Object> loadedParents = new ArrayList<Object>();

	@BeforeEach
	void setUp() {
		ZkTestExecution.start();
		tree = new Tree();
		// The template item lives in the tree's Treechildren and is cloned for each loaded child.
		Treechildren children = new Treechildren();
		Treeitem template = new Treeitem();
		Treerow row = new Treerow();
		Treecell cell = new Treecell();
		Label nameLbl = new Label();
		nameLbl.setId("nameLbl");
		nameLbl.setFld("NAME");
		nameLbl.setParent(cell);
		cell.setParent(row);
		row.setParent(template);
		template.setParent(children);
		children.setParent(tree);
		// Every node has two children named after it: root -> 1, 2; 1 -> 1.1, 1.2 ...
		tree.addEventListener(LoadChildrenEvent.EVENT_NAME, new EventListener<Event>() {
			public void onEvent(Event event) {
				LoadChildrenEvent load = (LoadChildrenEvent) event;
				Object parent = load.getParentEntity();
				loadedParents.add(parent);
				// The root gets no prefix, so its children are 1 and 2; node 1 gets the prefix 1.,
				// so its children are 1.1 and 1.2.
				String prefix = parent == tree.getModel().getRoot() ? "" : ((MapBean) parent).get("NAME") + ".";
				load.setChildren(Arrays.asList(new MapBean("NAME", prefix + "1"), new MapBean("NAME", prefix + "2")));
			}
		});
	}

	@AfterEach
	void tearDown() {
		ZkTestExecution.stop();
	}

	private Treeitem topItem(int index) {
		return (Treeitem) tree.getTreechildren().getChildren().get(index);
	}

	@Test
	void childrenAreLoadedOnceAndAnsweredFromTheModel() {
		DeferredTreeModel model = new DeferredTreeModel();
		tree.setModel(model);
		// Setting the model loads only the root's children, once.
		assertEquals(Arrays.asList(model.getRoot()), loadedParents);
		assertEquals(2, model.getChildCount(model.getRoot()));
		assertEquals("2", ((Label) ((Treerow) topItem(1).getTreerow()).getComponent("nameLbl")).getValue());

		Treeitem first = topItem(0);
		tree.opened(first);
		// Opening the same node twice loads its children only once, so the count goes from 1 to 2.
		tree.opened(first);
		assertEquals(2, loadedParents.size());
		assertSame(first.getValue(), loadedParents.get(1));
		assertEquals("1.2", ((MapBean) model.getChild(first.getValue(), 1)).get("NAME"));
		assertEquals(2, first.getTreechildren().getChildren().size());

		tree.reloadChildren(first);
		assertEquals(3, loadedParents.size());
		// Reloading asks the listener again, making 3 loads, but the node still has 2 items and
		// not 4.
		assertEquals(2, first.getTreechildren().getChildren().size());
	}

	@Test
	void moveUpReordersModelAndItems() {
		final List<Object> moved = new ArrayList<Object>();
		tree.addEventListener(AfterMoveTreeitemEvent.EVENT_NAME, new EventListener<Event>() {
			public void onEvent(Event event) {
				moved.add(((AfterMoveTreeitemEvent) event).getItem());
			}
		});
		DeferredTreeModel model = new DeferredTreeModel();
		tree.setModel(model);
		Treeitem second = topItem(1);
		tree.setSelectedItem(second);
		// -1 moves the selected item one place up: item 2 goes to index 0 in both the tree and the
		// model, and the move event fires once for it.
		tree.onMove(-1);

		assertSame(second, topItem(0));
		assertSame(second.getValue(), model.getChild(model.getRoot(), 0));
		assertEquals(Arrays.asList((Object) second), moved);
	}
}
