package com.ixvito.base.zk.zul;

/**
 * An input or display component bound to one field ("fld") of an entity (a MapBean or map key, or a
 * bean property path). The components that show entities (Form, Elistbox rows, Grid rows) walk their
 * children and call these methods for every FldBound whose getFld() is not null:
 * <ul>
 * <li>{@link #fillFromEntity(Object)} when an entity is rendered (null clears the component);
 * <li>{@link #setEditable(boolean)} when the container enters or leaves edit mode;
 * <li>{@link #writeToEntity(Object)} when the edited values are collected (into the temp copy that
 * the before-save event validates, then into the entity itself).
 * </ul>
 * A fld starting with '#' names an initial value: written with MapBean.putAsInitial, so it does not
 * make the entity dirty. Reading and writing go through Form.getEntityValue/setEntityValue.
 */
public interface FldBound {

	/** The bound field, null when the component is not bound. */
	String getFld();

	/** Shows the value that entity holds at getFld() (null entity: shows nothing), without change events. */
	void fillFromEntity(Object entity);

	/**
	 * Puts the shown value into entity at getFld(); throws WrongValueException (shown on the
	 * component) when the value is not valid. Display-only components write nothing.
	 */
	void writeToEntity(Object entity);

	/** Lets the user edit the value (true) or makes it read-only (false). */
	void setEditable(boolean editable);
}
