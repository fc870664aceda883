package com.ixvito.base.zk.zul;

/**
 * The strip that holds a window's query and tool buttons.
 */
public class Toolbararea extends org.zkoss.zul.Div {
	/**
	 * Kept fixed so serialized strips stay readable after the class is recompiled.
	 */
	private static final long serialVersionUID = 1L;
}
