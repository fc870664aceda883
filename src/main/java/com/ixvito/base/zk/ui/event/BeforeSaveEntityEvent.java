package com.ixvito.base.zk.ui.event;

import org.zkoss.zk.ui.Component;

/**
 * Fired before an entity is saved; entity still holds the stored values, tempEntityForValidate the edited ones.
 * A handler vetoes with setContinuable(false); see {@link ContinuableEvent}.
 */
public class BeforeSaveEntityEvent extends ContinuableEvent {
	private static final long serialVersionUID = 1L;
	public final static String EVENT_NAME = "onBeforeSaveEntity";
	private final Object entity;
	private final Object tempEntityForValidate;
	private final boolean newEntity;

	public BeforeSaveEntityEvent(Component target, Object entity, Object tempEntityForValidate, boolean newEntity) {
		super(EVENT_NAME, target);
		this.entity = entity;
		this.tempEntityForValidate = tempEntityForValidate;
		this.newEntity = newEntity;
	}

	public Object getEntity() {
		return entity;
	}

	public Object getTempEntityForValidate() {
		return tempEntityForValidate;
	}

	public boolean isNewEntity() {
		return newEntity;
	}
}
