package com.ixvito.base.zk.zul;

/**
 * Row of a {@link Form}: {@link Coltitle} and {@link Formcell} pairs.
 */
public class Formrow extends org.zkoss.zul.Row {
	/**
	 * Adds no behaviour to the ZK row; only the type differs.
	 */
	private static final long serialVersionUID = 1L;
}
