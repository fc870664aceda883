/*
 * Tests the save sequence of Form, a single-entity editor whose Textbox is bound to NAME. One
 * recorder listener logs event names for five events and, at before-save, checks that the edited
 * copy holds the new value while the entity still holds the old one. It can also veto the save.
 * showAndEdit loads the entity, enters edit mode, types a value and clears the log, so each test
 * sees only the events fired by onSave.
 */
package com.ixvito.base.zk.zul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.ListModelList;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.zk.ui.event.AfterSaveEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeSaveEntityEvent;
import com.ixvito.base.zk.ui.event.EditModeChangeEvent;
import com.ixvito.base.zk.ui.event.RenderEntityEvent;
import com.ixvito.base.zk.ui.event.SaveEntityEvent;

class FormTest {
	private Form form;
	private Textbox nameTbox;
	private MapBean bean;
	/**
	 * Names of the recorded events in firing order.
	 */
	private final List<String> events = new ArrayList<String>();
	private boolean veto;

	@BeforeEach
	void setUp() {
		ZkTestExecution.start();
		form = new Form();
		Formrow row = new Formrow();
		Formcell cell = new Formcell();
		nameTbox = new Textbox();
		nameTbox.setFld("NAME");
		nameTbox.setParent(cell);
		cell.setParent(row);
		form.appendChild(row);
		bean = new MapBean();
		bean.putAsInitial("NAME", "old");
		EventListener<Event> recorder = new EventListener<Event>() {
			public void onEvent(Event event) {
				events.add(event.getName());
				if (event instanceof BeforeSaveEntityEvent) {
					BeforeSaveEntityEvent before = (BeforeSaveEntityEvent) event;
					// These checks run inside the event; if one fails, its error is raised during
					// onSave.
					assertEquals("new", ((MapBean) before.getTempEntityForValidate()).get("NAME"));
					assertEquals("old", ((MapBean) before.getEntity()).get("NAME"));
					// veto must be set before onSave; setting it after the event has fired has no
					// effect.
					before.setContinuable(!veto);
				}
			}
		};
		for (String name : Arrays.asList(BeforeSaveEntityEvent.EVENT_NAME, SaveEntityEvent.EVENT_NAME,
				AfterSaveEntityEvent.EVENT_NAME, RenderEntityEvent.EVENT_NAME, EditModeChangeEvent.EVENT_NAME)) {
			form.addEventListener(name, recorder);
		}
	}

	@AfterEach
	void tearDown() {
		ZkTestExecution.stop();
	}

	private void showAndEdit() throws Exception {
		// Setting the model shows its single bean: the box reads old and is read-only until
		// onModify.
		form.setModel(new ListModelList<MapBean>(Arrays.asList(bean)));
		assertEquals("old", nameTbox.getValue());
		assertTrue(nameTbox.isReadonly());
		form.onModify();
		nameTbox.setValue("new");
		// Drops the render and edit-mode events that loading and onModify fired.
		events.clear();
	}

	@Test
	void saveRunsTheSequenceAndWritesTheEntity() throws Exception {
		showAndEdit();
		form.onSave();
		// A successful save fires before, save and after-save, then re-renders the entity and
		// leaves edit mode.
		assertEquals(Arrays.asList("onBeforeSaveEntity", "onSaveEntity", "onAfterSaveEntity", "onRenderEntity",
				"onEditModeChange"), events);
		assertEquals("new", bean.get("NAME"));
		assertFalse(form.isEditMode());
		assertTrue(nameTbox.isReadonly());
	}

	@Test
	void vetoedSaveLeavesEntityAndEditMode() throws Exception {
		veto = true;
		showAndEdit();
		form.onSave();
		// A veto stops the sequence right after before-save, and nothing is written.
		assertEquals(Arrays.asList("onBeforeSaveEntity"), events);
		assertEquals("old", bean.get("NAME"));
		assertTrue(form.isEditMode());
	}
}
