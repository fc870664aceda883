package com.ixvito.base.zk.zul;

/**
 * Cell of a grid or form row.
 */
public class Cell extends org.zkoss.zul.Cell {
	/**
	 * Coltitle extends this, so a change here also reaches form title cells.
	 */
	private static final long serialVersionUID = 1L;
}
