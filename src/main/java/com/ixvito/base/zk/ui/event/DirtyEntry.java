package com.ixvito.base.zk.ui.event;

import org.zkoss.zk.ui.Component;

/**
 * One changed row of an editable list box in batch mode: a new, modified or deleted entity.
 */
public class DirtyEntry {
	/** What happened to the row. */
	public enum Kind {
		NEW, MODIFY, DELETE
	}

	private final Object entity;
	/**
	 * Edited values live in this copy, so validation can read them while entity keeps the stored
	 * values.
	 */
	private final Object tempEntityForValidate;
	private final Component container;
	/**
	 * One of the three is* checks is true for a given kind. A null kind makes all three false.
	 */
	private final Kind kind;

	/**
	 * @param entity the stored entity (for NEW the new one)
	 * @param tempEntityForValidate a copy holding the edited values (the entity itself still holds
	 *            the stored ones until the save goes on)
	 * @param container the row showing the entity
	 * @param kind what happened
	 */
	public DirtyEntry(Object entity, Object tempEntityForValidate, Component container, Kind kind) {
		this.entity = entity;
		this.tempEntityForValidate = tempEntityForValidate;
		this.container = container;
		this.kind = kind;
	}

	public Object getEntity() {
		return entity;
	}

	public Object getTempEntityForValidate() {
		return tempEntityForValidate;
	}

	public Component getContainer() {
		return container;
	}

	/**
	 * NEW entries hold the new entity itself as entity.
	 */
	public boolean isNewEntity() {
		return kind == Kind.NEW;
	}

	public boolean isModifyEntity() {
		return kind == Kind.MODIFY;
	}

	public boolean isDeleteEntity() {
		return kind == Kind.DELETE;
	}
}
