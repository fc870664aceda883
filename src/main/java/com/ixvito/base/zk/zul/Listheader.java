package com.ixvito.base.zk.zul;

/**
 * Column header of a {@link Listbox}.
 */
public class Listheader extends org.zkoss.zul.Listheader {
	/**
	 * Kept fixed so serialized headers stay readable after the class is recompiled.
	 */
	private static final long serialVersionUID = 1L;
}
