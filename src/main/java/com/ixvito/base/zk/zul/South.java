package com.ixvito.base.zk.zul;

/**
 * A ZK South under the framework's name.
 */
public class South extends org.zkoss.zul.South {
	/**
	 * Kept fixed so serialized regions stay readable after the class is recompiled.
	 */
	private static final long serialVersionUID = 1L;
}
