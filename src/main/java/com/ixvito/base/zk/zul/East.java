package com.ixvito.base.zk.zul;

/**
 * A ZK East under the framework's name.
 */
public class East extends org.zkoss.zul.East {
	private static final long serialVersionUID = 1L;
}
