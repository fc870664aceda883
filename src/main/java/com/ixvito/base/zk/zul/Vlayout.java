package com.ixvito.base.zk.zul;

/**
 * A ZK Vlayout under the framework's name.
 */
public class Vlayout extends org.zkoss.zul.Vlayout {
	/**
	 * Fixed serial version; this class adds no fields of its own to serialize.
	 */
	private static final long serialVersionUID = 1L;
}
