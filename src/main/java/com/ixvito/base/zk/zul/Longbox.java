package com.ixvito.base.zk.zul;

/**
 * A ZK Longbox under the framework's name.
 */
public class Longbox extends org.zkoss.zul.Longbox {
	private static final long serialVersionUID = 1L;
}
