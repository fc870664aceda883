/*
 * Tests the link between a Listbox and a Form made by IndexAndFormWindow.ListBinding. Picking a
 * row shows its entity in the form, a new model empties the form, and form.onAdd puts the new
 * entity into the list model and selects it. onCancel takes an unsaved added entity out again.
 * onSave re-selects the saved row with an onSelect event, so listeners react as to a user's pick.
 */
package com.ixvito.base.zk.zul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.SelectEvent;
import org.zkoss.zul.ListModelList;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.zk.ui.event.AddEntityEvent;

class IndexAndFormBindingTest {
	private Listbox lbox;
	private Form form;
	private ListModelList<MapBean> model;

	@BeforeEach
	void setUp() {
		ZkTestExecution.start();
		lbox = new Listbox();
		form = new Form();
		Formrow row = new Formrow();
		Formcell cell = new Formcell();
		Textbox nameTbox = new Textbox();
		nameTbox.setFld("NAME");
		nameTbox.setParent(cell);
		cell.setParent(row);
		form.appendChild(row);
		// The binding has to be linked before the model is set, so the list's model change reaches
		// the form.
		new IndexAndFormWindow.ListBinding(lbox).link(form);
		// Two beans, A and B; the tests index into this model.
		model = new ListModelList<MapBean>(new ArrayList<MapBean>(Arrays.asList(new MapBean("NAME", "A"),
				new MapBean("NAME", "B"))));
		lbox.setModel(model);
	}

	@AfterEach
	void tearDown() {
		ZkTestExecution.stop();
	}

	@Test
	void formShowsTheSelectedEntityAndNothingAfterANewModel() {
		lbox.setSelectedIndex(1);
		// setSelectedIndex alone fires no onSelect, so the event a user's click would send is sent
		// here by hand.
		org.zkoss.zk.ui.event.Events.sendEvent(new SelectEvent<org.zkoss.zul.Listitem, Object>(
				"onSelect", lbox, new java.util.HashSet<org.zkoss.zul.Listitem>(lbox.getSelectedItems())));
		assertSame(model.get(1), form.getCurrentEntity());

		// With a new, empty model nothing is selected, so the form's current entity becomes null.
		lbox.setModel(new ListModelList<MapBean>());
		assertNull(form.getCurrentEntity());
	}

	@Test
	void addedEntityGoesIntoTheListAndCancelTakesItOut() {
		final MapBean added = new MapBean("NAME", "");
		// The listener supplies the bean that onAdd should add.
		form.addEventListener(AddEntityEvent.EVENT_NAME, new EventListener<Event>() {
			public void onEvent(Event event) {
				((AddEntityEvent) event).setNewEntity(added);
			}
		});
		form.onAdd();
		// The added bean is appended, so the count goes from 2 to 3, and its row becomes the
		// selection.
		assertEquals(3, model.size());
		assertSame(added, lbox.getSelectedItem().getValue());
		assertTrue(form.isEditMode());

		form.onCancel();
		// Cancelling an unsaved addition removes it again, back to 2.
		assertEquals(2, model.size());
		assertFalse(form.isEditMode());
	}

	@Test
	void addedAndThenSavedRowIsSelectedWithOnSelectAsAUserPickWould() throws Exception {
		final java.util.List<Object> picked = new ArrayList<Object>();
		// Records the selected value each time onSelect reaches the list.
		lbox.addEventListener("onSelect", new EventListener<Event>() {
			public void onEvent(Event event) {
				picked.add(lbox.getSelectedItem().getValue());
			}
		});
		form.onAdd();
		Object added = form.getCurrentEntity();
		// onAdd selects the new row and fires onSelect once.
		assertEquals(Arrays.asList(added), picked);
		assertTrue(form.isEditMode());

		form.onSave();
		// Saving fires onSelect a second time for the same bean, so there are two entries of the
		// same object.
		assertEquals(Arrays.asList(added, added), picked);
		assertSame(added, form.getCurrentEntity());
		assertFalse(form.isEditMode());
	}
}
