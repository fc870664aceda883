package com.ixvito.base.zk.zul;

/**
 * A ZK Borderlayout under the framework's name.
 */
public class Borderlayout extends org.zkoss.zul.Borderlayout {
	private static final long serialVersionUID = 1L;
}
