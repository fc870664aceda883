package com.ixvito.base.zk.zul;

/**
 * A ZK Iframe under the framework's name.
 */
public class Iframe extends org.zkoss.zul.Iframe {
	/**
	 * Adds nothing to the ZK component; only the name differs.
	 */
	private static final long serialVersionUID = 1L;
}
