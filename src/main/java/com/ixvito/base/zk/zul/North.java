package com.ixvito.base.zk.zul;

/**
 * A ZK North under the framework's name.
 */
public class North extends org.zkoss.zul.North {
	/**
	 * Kept fixed so serialized regions stay readable after the class is recompiled.
	 */
	private static final long serialVersionUID = 1L;
}
