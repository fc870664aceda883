package com.ixvito.base.zk.zul;

/**
 * A ZK Image under the framework's name.
 */
public class Image extends org.zkoss.zul.Image {
	/**
	 * Adds nothing to the ZK component; only the name differs.
	 */
	private static final long serialVersionUID = 1L;
}
