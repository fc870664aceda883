package com.ixvito.base.zk.zul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import com.ixvito.base.bean.MapBean;

/** Field binding (fld/boxFld) of a Bandbox: what goes back into the entity. */
class BandboxTest {

	private static Bandbox box() {
		Bandbox box = new Bandbox();
		box.setFld("SITE_DOMAIN");
		box.setBoxFld("SITE_DOMAIN");
		return box;
	}

	@Test
	void textColumnGetsThePickedEntitysTextOrTheTypedText() {
		MapBean system = new MapBean();
		system.putAsInitial("SITE_DOMAIN", "a.com");
		Bandbox box = box();
		box.fillFromEntity(system);
		assertEquals("a.com", box.getText());

		box.setSelectedValue(new MapBean("SITE_DOMAIN", "b.com"));
		box.writeToEntity(system);
		assertEquals("b.com", system.get("SITE_DOMAIN"));

		box.setText("b.com,c.com");
		box.writeToEntity(system);
		assertEquals("b.com,c.com", system.get("SITE_DOMAIN"));
	}

	@Test
	void entityPropertyGetsTheSelectedEntity() {
		Holder holder = new Holder();
		Bandbox box = new Bandbox();
		box.setFld("owner");
		box.setBoxFld("NAME");
		MapBean owner = new MapBean("NAME", "Ann");
		box.setSelectedValue(owner);
		box.writeToEntity(holder);
		assertSame(owner, holder.getOwner());
	}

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
