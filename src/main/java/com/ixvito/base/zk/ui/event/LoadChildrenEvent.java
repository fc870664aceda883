package com.ixvito.base.zk.ui.event;

import java.util.List;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;

/**
 * Fired by a tree to load the children of parentEntity (the model root for the top level); the handler gives them with setChildren.
 */
@SuppressWarnings("rawtypes")
public class LoadChildrenEvent extends Event {
	private static final long serialVersionUID = 1L;
	public final static String EVENT_NAME = "onLoadChildren";
	private final Object parentEntity;
	private List children;

	public LoadChildrenEvent(Component target, Object parentEntity) {
		super(EVENT_NAME, target);
		this.parentEntity = parentEntity;
	}

	public Object getParentEntity() {
		return parentEntity;
	}

	/**
	 * Null until a handler calls setChildren.
	 */
	public List getChildren() {
		return children;
	}

	public void setChildren(List children) {
		// The list is kept as given, not copied.
		this.children = children;
	}
}
