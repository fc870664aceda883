package com.ixvito.base.zk.zul;

import java.util.Collection;

/**
 * A ZK ListModelSet under the framework's name: rows that compare equal are kept once.
 */
public class ListModelSet<E> extends org.zkoss.zul.ListModelSet<E> implements ListModel<E> {
	private static final long serialVersionUID = 1L;

	public ListModelSet(Collection<? extends E> c) {
		// Elements of c that compare equal end up as one row.
		super(c);
	}
}
