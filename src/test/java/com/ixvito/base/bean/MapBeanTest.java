/*
 * Checks MapBean's change tracking, case-insensitive keys, cloning and column-wise equality, plus
 * the locale-driven lookup of its MLMapBean subclass.
 */
package com.ixvito.base.bean;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import org.junit.jupiter.api.Test;

import com.ixvito.base.util.LocaleUtils;
import com.ixvito.eip.bean.MLMapBean;

class MapBeanTest {

	@Test
	void putMarksChangedColumnsAndPutAsInitialDoesNot() {
		MapBean bean = new MapBean();
		bean.putAsInitial("user_id", "U1");
		bean.putAsInitial("name", "Ann");
		// Putting the same value as the initial one leaves the column unchanged, so only EMAIL is
		// reported; names come back upper-cased, in order of first change.
		bean.put("name", "Ann");
		bean.put("email", "a@b");
		assertArrayEquals(new String[] { "EMAIL" }, bean.getChangedColNames());

		// set to null, then back to the saved value: still a change
		bean.put("name", null);
		bean.put("name", "Ann");
		assertArrayEquals(new String[] { "EMAIL", "NAME" }, bean.getChangedColNames());

		// Re-basing a changed column with putAsInitial clears its changed mark.
		bean.putAsInitial("email", "a@b");
		assertArrayEquals(new String[] { "NAME" }, bean.getChangedColNames());
	}

	@Test
	void varargsConstructorStoresValuesAsChanged() {
		MapBean bean = new MapBean("sys_id", "S1", "is_disabled", false);
		// The constructor takes alternating name/value pairs and marks each one as changed, in the
		// order given.
		assertArrayEquals(new String[] { "SYS_ID", "IS_DISABLED" }, bean.getChangedColNames());
	}

	@Test
	void keysAreCaseInsensitive() {
		MapBean bean = new MapBean();
		bean.put("sys_id", "S1");
		String sysId = bean.get("SYS_ID");
		assertEquals("S1", sysId);
		assertTrue(bean.containsKey("Sys_Id"));
		assertEquals(1, bean.size());
		// Removal ignores key case too and also drops the column's changed mark, so no column is
		// reported afterwards.
		bean.remove("SYS_id");
		assertTrue(bean.isEmpty());
		assertEquals(0, bean.getChangedColNames().length);
	}

	@Test
	void genericGetGoesThroughOverriddenGet() {
		// The key name* is looked up by the current locale, here zh_TW; the finally block resets
		// the locale so other tests see none set.
		LocaleUtils.setCurrent(Locale.TAIWAN);
		try {
			MLMapBean bean = new MLMapBean();
			bean.putAsInitial("name_en", "System");
			bean.putAsInitial("name_zh_TW", "系統");
			String name = bean.get("name*");
			assertEquals("系統", name);
		} finally {
			LocaleUtils.setCurrent(null);
		}
	}

	@Test
	void cloneKeepsRuntimeClassAndListedColumnsOnly() {
		MLMapBean bean = new MLMapBean("sys_id", "S1", "seq", 3, "url", "/a");
		// The listed names match regardless of case; the copy keeps the subclass, holds only those
		// columns and starts with none changed, while cloneAsDirty marks every copied column
		// changed.
		MapBean copy = bean.clone(new String[] { "SYS_ID", "seq" });
		assertSame(MLMapBean.class, copy.getClass());
		assertArrayEquals(new String[] { "SYS_ID", "SEQ" }, copy.getColNames());
		assertEquals(0, copy.getChangedColNames().length);

		MapBean dirty = bean.cloneAsDirty("sys_id", "url");
		assertArrayEquals(new String[] { "SYS_ID", "URL" }, dirty.getChangedColNames());
		assertEquals("/a", dirty.get("URL"));
	}

	@Test
	void equalsComparesListedColumns() {
		MapBean a = new MapBean("corr_code", "X", "is_disabled", true, "remark", null);
		MapBean b = new MapBean("CORR_CODE", "X", "IS_DISABLED", false);
		// A null in a and an absent key in b compare equal, and comparing against a null bean is
		// always false.
		assertTrue(a.equals(b, new String[] { "corr_code", "remark" }));
		assertFalse(a.equals(b, new String[] { "corr_code", "is_disabled" }));
		assertFalse(a.equals(null, new String[] { "corr_code" }));
	}
}
