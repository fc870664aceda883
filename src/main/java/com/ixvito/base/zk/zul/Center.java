package com.ixvito.base.zk.zul;

/**
 * A ZK Center under the framework's name.
 */
public class Center extends org.zkoss.zul.Center {
	private static final long serialVersionUID = 1L;
}
