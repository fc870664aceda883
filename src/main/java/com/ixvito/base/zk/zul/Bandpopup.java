package com.ixvito.base.zk.zul;

/**
 * Popup of a {@link Bandbox}.
 */
public class Bandpopup extends org.zkoss.zul.Bandpopup {
	/**
	 * Fixed so that serialized sessions stay readable while the class is unchanged.
	 */
	private static final long serialVersionUID = 1L;
}
