package com.ixvito.base.zk.zul;

/**
 * A ZK Panelchildren under the framework's name.
 */
public class Panelchildren extends org.zkoss.zul.Panelchildren {
	/**
	 * Kept fixed so serialized instances stay readable after the class is recompiled.
	 */
	private static final long serialVersionUID = 1L;
}
