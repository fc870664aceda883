package com.ixvito.base.zk.zul;

/**
 * A bar of buttons or blocks laid out along its orient (horizontal or vertical).
 */
public class Floatbar extends org.zkoss.zul.Toolbar {
	/**
	 * Changing this value makes instances serialized under the old one fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
}
