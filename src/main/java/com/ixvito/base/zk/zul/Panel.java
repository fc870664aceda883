package com.ixvito.base.zk.zul;

/**
 * A ZK Panel under the framework's name.
 */
public class Panel extends org.zkoss.zul.Panel {
	/**
	 * Kept fixed so serialized panels stay readable after the class is recompiled.
	 */
	private static final long serialVersionUID = 1L;
}
