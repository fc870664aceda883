package com.ixvito.base.zk.zul;

/**
 * A ZK Radio under the framework's name.
 */
public class Radio extends org.zkoss.zul.Radio {
	/**
	 * Kept fixed so serialized radios stay readable after the class is recompiled.
	 */
	private static final long serialVersionUID = 1L;
}
