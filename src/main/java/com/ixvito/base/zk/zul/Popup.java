package com.ixvito.base.zk.zul;

/**
 * A ZK Popup under the framework's name; it does not wire itself.
 */
public class Popup extends org.zkoss.zul.Popup {
	/**
	 * Kept fixed so serialized popups stay readable after the class is recompiled.
	 */
	private static final long serialVersionUID = 1L;
}
