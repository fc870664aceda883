package com.ixvito.base.zk.zul;

/**
 * A ZK Checkbox under the framework's name.
 */
public class Checkbox extends org.zkoss.zul.Checkbox {
	private static final long serialVersionUID = 1L;
}
