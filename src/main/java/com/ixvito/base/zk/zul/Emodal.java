package com.ixvito.base.zk.zul;

/**
 * A modal window declared inside a page rather than created from its own page.
 */
public class Emodal extends ModalWindow {
	/**
	 * Changing this value makes instances serialized under the old one fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
}
