package com.ixvito.eip.zk.ui.event;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;

/**
 * <pre>
 * <strong>檔案／類別／方法名稱：</strong> BeforeMoveItemToAddListAreaEvent.java <strong>檔案說明：</strong>
 * 挑選加入時會觸發的事件
 * </pre>
 */
public class BeforeMoveItemToAddListAreaEvent extends Event {
	/**
	 * Starts as true, so the move goes ahead unless a listener calls setContinuable(false).
	 */
	private boolean continuable = true;
	private final Object seletedListItemValue;
	private final Object addListItemValue;
	/**
	 * Event name used when posting and listening; renaming it breaks any listener bound to the old
	 * name.
	 */
	public final static String EVENT_NAME = "onBeforeMoveItemToAddListArea";

	/**
	 * <pre>
	 * <strong>方法名稱：</strong>BeforeMoveItemToAddListAreaEvent(constructor)
	 * </pre>
	 * @param target 觸發事件的 Component (此 event 的 target)
	 * @param seletedListItemValue 準備要被加入的選單的 item value
	 * @param addListItemValue 要被加入的選單的 item value
	 */
	public BeforeMoveItemToAddListAreaEvent(Component target, Object seletedListItemValue, Object addListItemValue) {
		super(EVENT_NAME, target);
		this.seletedListItemValue = seletedListItemValue;
		this.addListItemValue = addListItemValue;
	}

	public boolean isContinuable() {
		return continuable;
	}

	public void setContinuable(boolean continuable) {
		this.continuable = continuable;
	}

	/**
	 * The getter names say left and right, but they return the selected item value and the
	 * add-list item value given to the constructor.
	 */
	public Object getLeftSeletedEntity() {
		return seletedListItemValue;
	}

	public Object getRightEntity() {
		return addListItemValue;
	}

}
