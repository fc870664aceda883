package com.ixvito.base.zk.zul;

/**
 * A ZK Style under the framework's name.
 */
public class Style extends org.zkoss.zul.Style {
	/**
	 * Kept fixed so serialized styles stay readable after the class is recompiled.
	 */
	private static final long serialVersionUID = 1L;
}
