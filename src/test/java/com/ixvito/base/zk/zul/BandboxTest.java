/*
 * Tests how a Bandbox or Searchbox moves a value between its bound field and an entity. fld names
 * the entity field, boxFld the field of a picked row whose text is shown, and valueFld the field
 * of the picked row that is stored. fillFromEntity puts the entity's value into the box;
 * writeToEntity writes back the picked value, the typed text or the whole picked entity, depending
 * on the target type.
 */
package com.ixvito.base.zk.zul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import com.ixvito.base.bean.MapBean;

/** Field binding (fld/boxFld) of a Bandbox: what goes back into the entity. */
class BandboxTest {

	/**
	 * Both the entity field and the shown field of a picked row are SITE_DOMAIN, so a picked
	 * MapBean's text is what gets stored.
	 */
	private static Bandbox box() {
		Bandbox box = new Bandbox();
		box.setFld("SITE_DOMAIN");
		box.setBoxFld("SITE_DOMAIN");
		return box;
	}

	@Test
	void textColumnGetsThePickedEntitysTextOrTheTypedText() {
		MapBean system = new MapBean();
		// putAsInitial sets the value without marking the field changed, like a row just read.
		system.putAsInitial("SITE_DOMAIN", "a.com");
		Bandbox box = box();
		box.fillFromEntity(system);
		assertEquals("a.com", box.getText());

		box.setSelectedValue(new MapBean("SITE_DOMAIN", "b.com"));
		box.writeToEntity(system);
		assertEquals("b.com", system.get("SITE_DOMAIN"));

		// Typing after a pick wins: the free text, here two domains, is written rather than the
		// earlier picked entity.
		box.setText("b.com,c.com");
		box.writeToEntity(system);
		assertEquals("b.com,c.com", system.get("SITE_DOMAIN"));
	}

	@Test
	void entityPropertyGetsTheSelectedEntity() {
		Holder holder = new Holder();
		Bandbox box = new Bandbox();
		box.setFld("owner");
		// fld names a JavaBean property of type MapBean, so the selected entity itself is set
		// through setOwner, while boxFld only decides the text shown.
		box.setBoxFld("NAME");
		MapBean owner = new MapBean("NAME", "Ann");
		box.setSelectedValue(owner);
		box.writeToEntity(holder);
		assertSame(owner, holder.getOwner());
	}

	@Test
	void valueFldPutsThePickedEntitysValueAndShowsTheRowsBoxFldText() {
		Searchbox box = new Searchbox();
		box.setFld("connpool_no");
		// With valueFld set, the entity stores the picked row's connpool_no, while the box shows
		// that row's db_account.
		box.setValueFld("connpool_no");
		box.setBoxFld("db_account");
		MapBean row = new MapBean("connpool_no", "CP1", "db_account", "erp_ap");
		box.fillFromEntity(row);
		assertEquals("erp_ap", box.getText());

		// The picked row uses upper-case keys, and the test still expects CP2 under lower-case
		// connpool_no and hr_ap as the shown text.
		box.setSelectedValue(new MapBean("CONNPOOL_NO", "CP2", "DB_ACCOUNT", "hr_ap"));
		MapBean added = new MapBean();
		box.writeToEntity(added);
		assertEquals("CP2", added.get("connpool_no"));
		box.fillFromEntity(added);
		assertEquals("hr_ap", box.getText());
		// Writing into the first row replaces CP1 with the picked CP2.
		box.writeToEntity(row);
		assertEquals("CP2", row.get("connpool_no"));
	}

	/**
	 * A plain bean target, so writeToEntity has to go through a setter instead of a map key.
	 */
	public static class Holder {
		private MapBean owner;

		public MapBean getOwner() {
			return owner;
		}

		public void setOwner(MapBean owner) {
			this.owner = owner;
		}
	}
}
