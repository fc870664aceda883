/*
 * Tests how a Textbox with fld moves its text to and from a MapBean. fillFromEntity shows the
 * field's value and leaves the bean unchanged, while writeToEntity stores the text and marks the
 * field changed. Empty text is stored as null, a field that already holds a number gets a parsed
 * number, and a name that starts with # is written as an initial value.
 */
package com.ixvito.base.zk.zul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.zkoss.zk.ui.WrongValueException;

import com.ixvito.base.bean.MapBean;

/** Field binding (fld) of a Textbox to a MapBean. */
class TextboxFldTest {

	private static Textbox box(String fld) {
		Textbox box = new Textbox();
		box.setFld(fld);
		return box;
	}

	@Test
	void fillsFromAndWritesToTheBoundField() {
		MapBean bean = new MapBean();
		bean.putAsInitial("name", "Ann");
		Textbox box = box("name");

		box.fillFromEntity(bean);
		assertEquals("Ann", box.getValue());
		// Filling only reads the bean and does not mark the field changed.
		assertFalse(bean.isChanged("name"));

		box.setValue("Bob");
		box.writeToEntity(bean);
		assertEquals("Bob", bean.get("name"));
		assertTrue(bean.isChanged("name"));

		// A null entity empties the box.
		box.fillFromEntity(null);
		assertEquals("", box.getValue());
	}

	@Test
	void emptyTextIsWrittenAsNull() {
		MapBean bean = new MapBean();
		bean.putAsInitial("memo", "x");
		Textbox box = box("memo");
		box.setValue("");
		box.writeToEntity(bean);
		// Empty text becomes null, not an empty string.
		assertNull(bean.get("memo"));
	}

	@Test
	void hashFldWritesAnInitialValue() {
		MapBean bean = new MapBean();
		// The # prefix is dropped from the key, and the value is stored as an initial value, so
		// code is not reported as changed.
		Textbox box = box("#code");
		box.setValue("C1");
		box.writeToEntity(bean);
		assertEquals("C1", bean.get("code"));
		assertFalse(bean.isChanged("code"));
	}

	@Test
	void numberFieldKeepsItsType() {
		MapBean bean = new MapBean();
		bean.putAsInitial("port", 80);
		Textbox box = box("port");
		box.setValue("8080");
		box.writeToEntity(bean);
		// The field already holds an Integer, so the text 8080 is stored as Integer 8080, not as a
		// string.
		assertEquals(Integer.valueOf(8080), bean.get("port"));

		box.setValue("eighty");
		// Text that does not parse into the field's number type fails with WrongValueException.
		assertThrows(WrongValueException.class, () -> box.writeToEntity(bean));
	}

	@Test
	void editableFollowsEditMode() {
		Textbox box = box("name");
		box.setEditable(false);
		// setEditable(false) maps to read-only, and true clears it.
		assertTrue(box.isReadonly());
		box.setEditable(true);
		assertFalse(box.isReadonly());
	}
}
