package com.ixvito.base.zk.zul;

/**
 * A ZK Caption under the framework's name.
 */
public class Caption extends org.zkoss.zul.Caption {
	private static final long serialVersionUID = 1L;
}
