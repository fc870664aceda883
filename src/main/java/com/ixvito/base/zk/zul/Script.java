package com.ixvito.base.zk.zul;

/**
 * A ZK Script under the framework's name.
 */
public class Script extends org.zkoss.zul.Script {
	/**
	 * Kept fixed so serialized scripts stay readable after the class is recompiled.
	 */
	private static final long serialVersionUID = 1L;
}
