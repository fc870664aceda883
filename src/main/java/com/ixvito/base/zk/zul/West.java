package com.ixvito.base.zk.zul;

/**
 * A ZK West under the framework's name.
 */
public class West extends org.zkoss.zul.West {
	/**
	 * Fixed serial version; this class adds no fields of its own to serialize.
	 */
	private static final long serialVersionUID = 1L;
}
