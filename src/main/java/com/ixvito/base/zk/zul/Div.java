package com.ixvito.base.zk.zul;

/**
 * A ZK Div under the framework's name; it does not wire itself (a subclass that needs wired fields wires them).
 */
public class Div extends org.zkoss.zul.Div {
	private static final long serialVersionUID = 1L;
}
