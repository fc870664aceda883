/*
 * Tests Elistbox, an editable list whose rows are clones of a template Elistitem, each holding a
 * Textbox bound to NAME. setUp starts a bare ZK execution so events reach listeners, and tearDown
 * clears it. The tests drive the list through setModel, onModify, addEntities, onDelete, clearRow
 * and onSave, and they watch the batch events: BeforeSaveAllEntityEvent, which can veto, and
 * SaveAllEntityEvent. They also cover the per-row SaveEntityEvent path and the edit mode and
 * entity values left after a save that succeeds, is vetoed or throws.
 */
package com.ixvito.base.zk.zul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.ListModelList;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.zk.ui.event.AfterClearEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeSaveAllEntityEvent;
import com.ixvito.base.zk.ui.event.DirtyEntry;
import com.ixvito.base.zk.ui.event.SaveAllEntityEvent;
import com.ixvito.base.zk.ui.event.SaveEntityEvent;

class ElistboxTest {
	private Elistbox ebox;
	/**
	 * Entries seen by the before-save listener; they stay null if the event never fires.
	 */
	private List<DirtyEntry> beforeEntries;
	private List<DirtyEntry> savedEntries;
	/**
	 * NAME of the first entity as it stood when before-save ran, to show entities are not yet
	 * written at that point.
	 */
	private Object nameAtBeforeSave;
	/**
	 * When true, the before-save listener vetoes the batch save.
	 */
	private boolean veto;

	@BeforeEach
	void setUp() {
		ZkTestExecution.start();
		ebox = new Elistbox();
		// The template item holds one cell with a textbox whose id lets each cloned row be
		// searched for it.
		Elistitem template = new Elistitem();
		Elistcell cell = new Elistcell();
		Textbox nameTbox = new Textbox();
		nameTbox.setId("nameTbox");
		nameTbox.setFld("NAME");
		nameTbox.setParent(cell);
		cell.setParent(template);
		template.setParent(ebox);
	}

	@AfterEach
	void tearDown() {
		ZkTestExecution.stop();
	}

	private void listenBatch() {
		ebox.addEventListener(BeforeSaveAllEntityEvent.EVENT_NAME, new EventListener<Event>() {
			public void onEvent(Event event) {
				BeforeSaveAllEntityEvent before = (BeforeSaveAllEntityEvent) event;
				beforeEntries = before.getEntries();
				// Read from the real entity, not the edited copy, so it holds the value before the
				// save.
				nameAtBeforeSave = beforeEntries.isEmpty() ? null : ((MapBean) beforeEntries.get(0).getEntity()).get("NAME");
				// setContinuable(false) vetoes the save; the vetoed-save test checks that no
				// SaveAllEntityEvent follows.
				before.setContinuable(!veto);
			}
		});
		ebox.addEventListener(SaveAllEntityEvent.EVENT_NAME, new EventListener<Event>() {
			public void onEvent(Event event) {
				savedEntries = ((SaveAllEntityEvent) event).getEntries();
			}
		});
	}

	/**
	 * Builds beans whose NAME is set as an initial value, so they start unchanged.
	 */
	private ListModelList<MapBean> model(String... names) {
		List<MapBean> beans = new ArrayList<MapBean>();
		for (String name : names) {
			MapBean bean = new MapBean();
			bean.putAsInitial("NAME", name);
			beans.add(bean);
		}
		// The second argument makes ZK's ListModelList a live view of the list, so the tests'
		// model.get reads the same beans the list edits.
		return new ListModelList<MapBean>(beans, true);
	}

	private Textbox nameTbox(int row) {
		// Looks up the textbox named nameTbox inside the given row's clone of the template.
		return (Textbox) ((Elistitem) ebox.getItems().get(row)).getComponent("nameTbox");
	}

	@Test
	void rowsAreClonesOfTheTemplateFilledFromTheEntities() {
		ebox.setModel(model("A", "B"));
		assertEquals(2, ebox.getItems().size());
		assertEquals("B", nameTbox(1).getValue());
		// Rows start read-only until onModify switches the list to edit mode.
		assertTrue(nameTbox(1).isReadonly());
	}

	@Test
	void batchSaveSendsChangedRowAsModifyEntryWithEditedCopy() throws Exception {
		listenBatch();
		ListModelList<MapBean> model = model("A", "B");
		ebox.setModel(model);
		ebox.onModify();
		assertFalse(nameTbox(1).isReadonly());
		nameTbox(1).setValue("B2");
		ebox.onSave();

		assertEquals(1, beforeEntries.size());
		DirtyEntry entry = beforeEntries.get(0);
		assertTrue(entry.isModifyEntity());
		// The entry carries the model's own bean, while the edited value is on a separate copy for
		// validation; the entity still reads B at before-save and only becomes B2 after the save.
		assertSame(model.get(1), entry.getEntity());
		assertEquals("B", nameAtBeforeSave);
		assertEquals("B2", ((MapBean) entry.getTempEntityForValidate()).get("NAME"));
		// Both events are given the same entries list.
		assertSame(beforeEntries, savedEntries);
		assertEquals("B2", model.get(1).get("NAME"));
		assertFalse(ebox.isEditMode());
	}

	@Test
	void vetoedBatchSaveKeepsEditModeAndEntities() throws Exception {
		listenBatch();
		veto = true;
		ListModelList<MapBean> model = model("A");
		ebox.setModel(model);
		ebox.onModify();
		nameTbox(0).setValue("A2");
		ebox.onSave();

		assertNull(savedEntries);
		assertEquals("A", model.get(0).get("NAME"));
		assertTrue(ebox.isEditMode());
	}

	@Test
	void addedRowsAreNewAndDeletedRowsLeaveTheModelOnSave() throws Exception {
		listenBatch();
		ListModelList<MapBean> model = model("A", "B");
		ebox.setModel(model);
		MapBean added = new MapBean();
		// The new bean becomes row 2, after the two model rows.
		ebox.addEntities(Arrays.asList(added));
		nameTbox(2).setValue("C");
		ebox.setSelectedIndex(0);
		// Deleting marks the selected row A for removal; it leaves the model only when the save
		// runs.
		ebox.onDelete();
		ebox.onSave();

		// Entries come in row order: the deleted A first, then the new row.
		assertEquals(2, savedEntries.size());
		assertTrue(savedEntries.get(0).isDeleteEntity());
		assertTrue(savedEntries.get(1).isNewEntity());
		assertEquals("C", added.get("NAME"));
		assertEquals(Arrays.asList("B", "C"), Arrays.asList(model.get(0).get("NAME"), model.get(1).get("NAME")));
		// After the save A is gone, so the added row sits at index 1 and is no longer flagged new.
		assertFalse(((Elistitem) ebox.getItems().get(1)).isNewEntity());
	}

	@Test
	void rowsAddedToAListWithoutModelGoIntoTheFrameworksListModel() {
		listenBatch();
		ebox.addEntities(Arrays.asList(new MapBean()));
		// Fully qualified, because the imported ListModelList is ZK's own class and not the
		// project's subclass.
		assertTrue(ebox.getModel() instanceof com.ixvito.base.zk.zul.ListModelList, "the screens cast the model to it");
	}

	@Test
	void clearingANewRowDropsIt() throws Exception {
		listenBatch();
		final List<Object> cleared = new ArrayList<Object>();
		ebox.addEventListener(AfterClearEntityEvent.EVENT_NAME, new EventListener<Event>() {
			public void onEvent(Event event) {
				cleared.add(((AfterClearEntityEvent) event).getEntity());
			}
		});
		ListModelList<MapBean> model = model("A");
		ebox.setModel(model);
		MapBean added = new MapBean();
		ebox.addEntities(Arrays.asList(added));
		// Clearing a row that was added but never saved removes it from the model, back to 1
		// entry, and the clear event gets that bean.
		ebox.clearRow((Elistitem) ebox.getItems().get(1));

		assertEquals(1, model.size());
		assertEquals(Arrays.asList((Object) added), cleared);
	}

	@Test
	void perRowSaveThatThrowsStaysInEditMode() throws Exception {
		// A one-element array, so the anonymous listener can read a flag the test changes later.
		final boolean[] fail = { true };
		ebox.addEventListener(SaveEntityEvent.EVENT_NAME, new EventListener<Event>() {
			public void onEvent(Event event) {
				if (fail[0]) {
					// Stands in for a failing store; the exception propagates out of onSave.
					throw new UiException("database down");
				}
			}
		});
		ListModelList<MapBean> model = model("A");
		ebox.setModel(model);
		ebox.setSelectedIndex(0);
		ebox.onModify();
		nameTbox(0).setValue("A2");
		assertThrows(UiException.class, new org.junit.jupiter.api.function.Executable() {
			public void execute() throws Throwable {
				ebox.onSave();
			}
		});
		// After the failed save the list stays in edit mode with the row editable, so the user can
		// retry; the retry below saves A2.
		assertTrue(ebox.isEditMode());
		assertFalse(nameTbox(0).isReadonly());

		fail[0] = false;
		ebox.onSave();
		assertFalse(ebox.isEditMode());
		assertEquals("A2", model.get(0).get("NAME"));
	}
}
