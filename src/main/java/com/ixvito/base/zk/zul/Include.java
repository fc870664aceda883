package com.ixvito.base.zk.zul;

/**
 * A ZK Include under the framework's name.
 */
public class Include extends org.zkoss.zul.Include {
	/**
	 * Adds nothing to the ZK component; only the name differs.
	 */
	private static final long serialVersionUID = 1L;
}
