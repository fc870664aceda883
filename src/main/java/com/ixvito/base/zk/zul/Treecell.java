package com.ixvito.base.zk.zul;

/**
 * Cell of a {@link Treerow}.
 */
public class Treecell extends org.zkoss.zul.Treecell {
	/**
	 * Fixed serial version; this class adds no fields of its own to serialize.
	 */
	private static final long serialVersionUID = 1L;
}
