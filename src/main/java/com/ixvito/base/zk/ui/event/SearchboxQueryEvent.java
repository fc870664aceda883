/*
 * Carries the condition typed into a search box to an onSearchboxQuery handler, which answers by
 * storing its matches on this same event object.
 */
package com.ixvito.base.zk.ui.event;

import java.util.List;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;

/**
 * Fired by a search box with the typed condition; the handler answers with setResultEntities.
 */
@SuppressWarnings("rawtypes")
public class SearchboxQueryEvent extends Event {
	private static final long serialVersionUID = 1L;
	public final static String EVENT_NAME = "onSearchboxQuery";
	private final String condition;
	/**
	 * Stays null until a handler calls setResultEntities, so whoever reads it must handle the case
	 * of no answer.
	 */
	private List resultEntities;

	public SearchboxQueryEvent(Component target, String condition) {
		super(EVENT_NAME, target);
		this.condition = condition;
	}

	public String getCondition() {
		return condition;
	}

	public List getResultEntities() {
		return resultEntities;
	}

	public void setResultEntities(List resultEntities) {
		this.resultEntities = resultEntities;
	}
}
