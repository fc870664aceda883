package com.ixvito.base.zk.zul;

/**
 * A ZK Spinner under the framework's name.
 */
public class Spinner extends org.zkoss.zul.Spinner {
	private static final long serialVersionUID = 1L;
}
