package com.ixvito.base.zk.zul;

/**
 * A ZK Tab under the framework's name.
 */
public class Tab extends org.zkoss.zul.Tab {
	/**
	 * Kept fixed so serialized tabs stay readable after the class is recompiled.
	 */
	private static final long serialVersionUID = 1L;
}
