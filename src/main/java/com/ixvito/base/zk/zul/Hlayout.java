package com.ixvito.base.zk.zul;

/**
 * A ZK Hlayout under the framework's name.
 */
public class Hlayout extends org.zkoss.zul.Hlayout {
	/**
	 * Adds nothing to the ZK component; only the name differs.
	 */
	private static final long serialVersionUID = 1L;
}
