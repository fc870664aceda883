/*
 * Checks two paths of the custom Listbox, each test with a ZK execution started before it and
 * stopped after it. In the first, a template row's fld-bound labels are filled and then changed by
 * an onRenderEntity handler. In the second, a multiple-select model's selection changes reach the
 * rows through the list box's data listener. Each test builds its own list box and model.
 */
package com.ixvito.base.zk.zul;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.ListModelList;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.zk.ui.event.RenderEntityEvent;

/**
 * onRenderEntity of a list box row: values its handler puts into the entity are shown. The rows
 * follow the selection of the model.
 */
class ListboxRenderTest {
	@BeforeEach
	void setUp() {
		ZkTestExecution.start();
	}

	@AfterEach
	void tearDown() {
		ZkTestExecution.stop();
	}

	/**
	 * Adds to cell a label with the given id and fld binding; the id is how the test finds the
	 * label again inside the cloned row through getComponent.
	 */
	private static Label label(String id, String fld, Listcell cell) {
		Label label = new Label();
		label.setId(id);
		label.setFld(fld);
		label.setParent(cell);
		return label;
	}

	@Test
	void valuesPutByTheRenderHandlerAreShownAndLabelsItSetItselfAreKept() {
		Listbox lbox = new Listbox();
		Listitem template = new Listitem();
		Listcell cell = new Listcell();
		label("pathLbl", "TREE_PATH_NM", cell);
		label("nameLbl", "NAME", cell);
		cell.setParent(template);
		// Being the first row added before setModel, the template is hidden by insertBefore, then
		// detached by setModel and cloned once per entity.
		template.setParent(lbox);
		lbox.addEventListener(RenderEntityEvent.EVENT_NAME, new EventListener<RenderEntityEvent>() {
			public void onEvent(RenderEntityEvent event) {
				MapBean bean = (MapBean) event.getEntity();
				// Changing the entity inside the handler shows that the list box fills pathLbl
				// again after the event, while nameLbl keeps the text the handler set directly.
				bean.putAsInitial("TREE_PATH_NM", "root/" + bean.get("NAME"));
				((Label) ((Listitem) event.getContainer()).getComponent("nameLbl")).setValue("set by handler");
			}
		});
		// One entity with NAME "a", so the handler makes TREE_PATH_NM "root/a".
		lbox.setModel(new ListModelList<MapBean>(Arrays.asList(new MapBean("NAME", "a"))));

		Listitem row = (Listitem) lbox.getItemAtIndex(0);
		assertEquals("root/a", ((Label) row.getComponent("pathLbl")).getValue());
		assertEquals("set by handler", ((Label) row.getComponent("nameLbl")).getValue());
	}

	@Test
	void rowsDeselectedInTheModelAreDeselected() {
		Listbox lbox = new Listbox();
		lbox.setMultiple(true);
		ListModelList<String> model = new ListModelList<String>(Arrays.asList("a", "b"));
		model.setMultiple(true);
		lbox.setModel(model);
		// The model is already set, so each of these calls reaches syncSelection; after all three,
		// only "b" is still selected.
		model.addToSelection("a");
		model.addToSelection("b");
		model.removeFromSelection("a");

		assertEquals(false, lbox.getItemAtIndex(0).isSelected());
		assertEquals(true, lbox.getItemAtIndex(1).isSelected());
	}
}
