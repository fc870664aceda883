package com.ixvito.base.zk.zul;

/**
 * Cell of a {@link Formrow} holding fld-bound components.
 */
public class Formcell extends Cell {
	private static final long serialVersionUID = 1L;

	public Formcell() {
		super();
	}

	/**
	 * Makes the fld-bound components of this cell read-only even in edit mode, until the form
	 * renders again (call it from onRenderEntity).
	 */
	public void doReadOnlyMode() {
		// Only this cell's components change; other cells keep their edit state.
		Form.setFieldsEditable(this, false);
	}
}
