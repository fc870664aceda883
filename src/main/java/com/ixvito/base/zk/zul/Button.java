package com.ixvito.base.zk.zul;

/**
 * A ZK Button under the framework's name.
 */
public class Button extends org.zkoss.zul.Button {
	private static final long serialVersionUID = 1L;

	public Button() {
		super();
	}
}
