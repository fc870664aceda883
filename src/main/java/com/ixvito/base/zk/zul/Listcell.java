package com.ixvito.base.zk.zul;

/**
 * Cell of a {@link Listitem}.
 */
public class Listcell extends org.zkoss.zul.Listcell {
	/**
	 * Kept fixed so serialized cells stay readable after the class is recompiled.
	 */
	private static final long serialVersionUID = 1L;
}
