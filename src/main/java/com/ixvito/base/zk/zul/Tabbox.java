package com.ixvito.base.zk.zul;

/**
 * A ZK Tabbox under the framework's name.
 */
public class Tabbox extends org.zkoss.zul.Tabbox {
	/**
	 * Kept fixed so serialized tab boxes stay readable after the class is recompiled.
	 */
	private static final long serialVersionUID = 1L;
}
