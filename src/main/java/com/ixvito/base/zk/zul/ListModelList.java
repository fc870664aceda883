package com.ixvito.base.zk.zul;

import java.util.Collection;
import java.util.List;

/**
 * A ZK ListModelList under the framework's name.
 */
public class ListModelList<E> extends org.zkoss.zul.ListModelList<E> implements ListModel<E> {
	private static final long serialVersionUID = 1L;

	/** An empty model. */
	public ListModelList() {
		super();
	}

	/** A model holding a copy of c. */
	public ListModelList(Collection<? extends E> c) {
		// Later changes to c do not reach the model.
		super(c);
	}

	/**
	 * A model over list.
	 * @param live true to use list itself (changes through the model change list), false to copy it
	 */
	public ListModelList(List<E> list, boolean live) {
		super(list, live);
	}
}
