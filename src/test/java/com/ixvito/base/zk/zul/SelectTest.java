/*
 * Tests Select, a list of items bound to an entity field. fld names the entity field, valueFld the
 * field of each model row that is compared and stored, and labelFld the field shown as label. A
 * bound select reports the stored value, while getRawSelectedValue gives the row itself. The value
 * taken from the entity is applied when the model is set later, and item values of other types are
 * matched by their text. The last test binds the select from a Form's render handler, which sets
 * fld only in edit mode and fills the items once.
 */
package com.ixvito.base.zk.zul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.ListModelList;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.zk.ui.event.RenderEntityEvent;

class SelectTest {
	@BeforeEach
	void setUp() {
		ZkTestExecution.start();
	}

	@AfterEach
	void tearDown() {
		ZkTestExecution.stop();
	}

	/** A select made outside the execution, so that ZK finds its definition (and mold) by class. */
	private static Select newSelect() {
		// The execution is stopped only while the constructor runs and is started again at once,
		// so the rest of the test still has one.
		ZkTestExecution.stop();
		Select sel = new Select();
		ZkTestExecution.start();
		return sel;
	}

	@Test
	void boundSelectSelectsTheEntityValueAlsoWhenTheModelComesLater() {
		Select sel = newSelect();
		sel.setFld("NODE_NO");
		sel.setValueFld("NO");
		sel.setLabelFld("NAME");
		MapBean row = new MapBean("NODE_NO", "N2");
		// The entity's N2 is filled before any items exist, so the select must keep it until the
		// model arrives.
		sel.fillFromEntity(row);
		MapBean n1 = new MapBean("NO", "N1", "NAME", "first");
		MapBean n2 = new MapBean("NO", "N2", "NAME", "second");
		sel.setModel(new ListModelList<MapBean>(Arrays.asList(n1, n2)));

		// Bound with valueFld, the selected value is the row's NO, N2, and the raw value is the
		// row bean, whose NAME is the label.
		assertEquals("N2", sel.getSelectedValue());
		assertSame(n2, sel.getRawSelectedValue());
		assertEquals("second", sel.getSelectedItem().getLabel());

		sel.setRawSelectedValue(n1);
		// Writing stores n1's NO, so the entity changes from N2 to N1.
		sel.writeToEntity(row);
		assertEquals("N1", row.get("NODE_NO"));
	}

	@Test
	void modelOfAnUnboundSelectStartsOnItsFirstRowAsTheBrowserShows() {
		Select sel = newSelect();
		MapBean n1 = new MapBean("NO", "N1", "NAME", "first");
		sel.setModel(new ListModelList<MapBean>(Arrays.asList(n1, new MapBean("NO", "N2", "NAME", "second"))));
		// Without binding, the first row is selected and the value is the bean itself.
		assertSame(n1, sel.getSelectedValue());
	}

	@Test
	void itemValuesOfOtherTypesMatchByText() {
		Select sel = newSelect();
		new Listitem("Error", 'E').setParent(sel);
		new Listitem("Waiting", 'W').setParent(sel);
		// Character item values are found from the string W, and the item's own Character is
		// returned.
		sel.setSelectedValue("W");
		assertEquals(Character.valueOf('W'), sel.getSelectedValue());
	}

	@Test
	void selectBoundAndFilledByTheRenderHandlerShowsAndKeepsTheEntityValue() throws Exception {
		final Select sel = newSelect();
		Form form = new Form();
		Formrow row = new Formrow();
		Formcell cell = new Formcell();
		sel.setParent(cell);
		cell.setParent(row);
		form.appendChild(row);
		form.addEventListener(RenderEntityEvent.EVENT_NAME, new EventListener<Event>() {
			public void onEvent(Event event) {
				boolean editable = ((RenderEntityEvent) event).isEditableMode();
				// In view mode fld is cleared, so the select is not bound.
				sel.setFld(editable ? "STATUS" : null);
				// Items are added only on the first editable render; later renders reuse them.
				if (editable && sel.getItems().isEmpty()) {
					new Listitem("Waiting", 'W').setParent(sel);
					new Listitem("Cancelled", 'M').setParent(sel);
				}
			}
		});
		MapBean bean = new MapBean("STATUS", 'W');
		form.setModel(new ListModelList<MapBean>(Arrays.asList(bean)));
		form.onModify();
		// After onModify renders the form, the select shows the entity's Character W.
		assertEquals(Character.valueOf('W'), sel.getSelectedValue());
		form.onSave();
		assertEquals(Character.valueOf('W'), bean.get("STATUS"));
		// a second Modify binds the select again and makes it editable
		form.onModify();
		// Editable again after the second onModify.
		assertFalse(sel.isDisabled());
		sel.setSelectedValue('M');
		form.onSave();
		assertEquals(Character.valueOf('M'), bean.get("STATUS"));
	}
}
