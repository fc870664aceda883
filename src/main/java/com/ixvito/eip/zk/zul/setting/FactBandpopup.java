/*
 * Runs the query popup of a factory bandbox; its parent must be a FactBandbox. onCreate wires the
 * child fields by naming convention, attaches three shared listeners and hides the disabled-data
 * controls when the bandbox does not ask for them. The query listener copies the filter fields
 * into a FactBandboxQueryEvent and sends it synchronously to the parent bandbox, then shows the
 * result entities in the listbox. The clear listener resets the filters, and the item listener
 * stores the clicked row's bean on the bandbox, closes it and sends onSelectedData. Each listener
 * finds its popup through getSpaceOwner, which works because the popup is an IdSpace.
 */
package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.dao.DAOException;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.zk.zul.Bandpopup;
import com.ixvito.base.zk.zul.Basebutton;
import com.ixvito.base.zk.zul.Checkbox;
import com.ixvito.base.zk.zul.Form;
import com.ixvito.base.zk.zul.Formrow;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Listbox;
import com.ixvito.base.zk.zul.Listheader;
import com.ixvito.base.zk.zul.Listitem;
import com.ixvito.base.zk.zul.Textbox;
import com.ixvito.eip.zk.ui.event.FactBandboxQueryEvent;
import com.ixvito.eip.zk.zul.AreaBandbox;

import java.sql.SQLException;

import org.zkoss.zk.ui.IdSpace;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.util.ConventionWires;

/**
 * 廠區組件彈出視窗.
 */
public class FactBandpopup extends Bandpopup implements IdSpace {
	/**Logger.*/
	private static final Logger log = LoggerFactory.getLogger(FactBandpopup.class);
	//---Variable---
	/**@wiredFields*/
	private Form form;
	/**@wiredFields*/
	private Textbox factNoTboxQ, factNmTboxQ, areaNoTboxQ;
	/**@wiredFields*/
	private AreaBandbox areaBboxQ;
	/**@wiredFields*/
	private Checkbox showDisableChkbox;
	/**@wiredFields*/
	private Listbox lbox;
	/**@wiredFields*/
	private Listitem item;
	/**@wiredFields*/
	private Listheader disabledListheader;
	/**@wiredFields*/
	private Formrow showAllFormrow;
	/**@wiredFields*/
	private Basebutton clearBtnQ, queryBtnQ;

	@Override
	public Object clone() {
		// The clone starts with field references to the original popup's child components, so the
		// references below are set to null before the clone is wired to its own copied children.
		FactBandpopup clone = (FactBandpopup)super.clone();
		//清除從原實體複製過來的元件參考
		clone.form = null;
		clone.factNmTboxQ = null;
		clone.factNoTboxQ = null;
		clone.areaNoTboxQ = null;
		clone.areaBboxQ = null;
		clone.showDisableChkbox = null;
		clone.lbox = null;
		clone.disabledListheader = null;
		clone.showAllFormrow = null;
		//把 clone 過去的實體也 wire 一下
		ConventionWires.wireVariables(clone, clone);
		return clone;
	}

	/**
	 * Wiring must run before the listeners are added, because the wired fields stay null until
	 * then. The cast throws ClassCastException if the parent is not a FactBandbox.
	 */
	public void onCreate() throws DAOException, SQLException {
		//取得 parent
		FactBandbox bbox = (FactBandbox) this.getParent();
		//wireVariables
		ConventionWires.wireVariables(this, this);
		//add event listener
		clearBtnQ.addEventListener(Events.ON_CLICK, OnClearClick.INS);
		// The listeners are static shared instances with no state, so one instance serves every
		// popup.
		queryBtnQ.addEventListener(Events.ON_CLICK, OnQueryClick.INS);
		item.addEventListener(Events.ON_CLICK, OnItemClick.INS);
		//初始化 lbox 的 model
		lbox.setModel(new ListModelList());
		//如果bandbox無顯示停用資料參數，則一併隱藏停用顯示資料的元件
		if (bbox.isShowDisableData() == false) {
			// With hflex "0" the hidden disabled column takes no width. Its checkbox and form row
			// are hidden too, so the query always sends an unchecked showDisabled.
			disabledListheader.setHflex("0");
			showAllFormrow.setVisible(false);
			showDisableChkbox.setVisible(false);
			disabledListheader.setVisible(false);
		}
	}

	/**
	 * 查詢廠區的 onClick 事件.
	 */
	private static class OnQueryClick implements EventListener {
		/**可被共享的實體.*/
		private static final OnQueryClick INS = new OnQueryClick();
		@Override
		public void onEvent(Event event) throws Exception {
			Basebutton btn = (Basebutton) event.getTarget();
			// The popup is an IdSpace, so its buttons report it as their space owner.
			FactBandpopup bpop = (FactBandpopup) btn.getSpaceOwner();
			//建立自定義的查詢事件
			FactBandboxQueryEvent queryEvent = new FactBandboxQueryEvent((FactBandbox) bpop.getParent());
			//設定查詢資料，若有需要其他查詢條件比照填入
			queryEvent.setFactNo(bpop.factNoTboxQ.getValue());
			queryEvent.setFactNm(bpop.factNmTboxQ.getValue());
			queryEvent.setAreaNo(bpop.areaNoTboxQ.getValue());
			queryEvent.setAreaNm(bpop.areaBboxQ.getText());
			queryEvent.setShowDisabled(bpop.showDisableChkbox.isChecked());
			//觸發新增的自訂事件
			Events.sendEvent(queryEvent);
			//指定選單查詢結果
			ListModelList model = new ListModelList(queryEvent.getResultEntities());
			// Events.sendEvent runs the bandbox's handlers before it returns, so the result
			// entities are already set when they are read here.
			bpop.lbox.setModel(model);
		}
	}
	/**
	 * 廠區清除按鈕的事件.
	 */
	private static class OnClearClick implements EventListener {
		/**可被共享的實體.*/
		private static final OnClearClick INS = new OnClearClick();
		@Override
		public void onEvent(Event event) throws Exception {
			Basebutton btn = (Basebutton) event.getTarget();
			FactBandpopup bpop = (FactBandpopup) btn.getSpaceOwner();
			bpop.factNoTboxQ.setValue("");
			bpop.factNmTboxQ.setValue("");
			bpop.areaNoTboxQ.setValue("");
			bpop.areaBboxQ.setText("");
			// The selected area value is cleared along with the text, so no earlier area choice
			// stays behind the blank field.
			bpop.areaBboxQ.setSelectedValue(null);
			bpop.showDisableChkbox.setChecked(false);
		}
	}

	private static class OnItemClick implements EventListener {
		private static final OnItemClick INS = new OnItemClick();
		@Override
		public void onEvent(Event event) throws Exception {
			Listitem item = (Listitem) event.getTarget();
			FactBandpopup bpop = (FactBandpopup) item.getSpaceOwner();
			FactBandbox bbox = (FactBandbox) bpop.getParent();
			// The item value is expected to be a MapBean; any other type fails the cast.
			MapBean bean = (MapBean) item.getValue();
			bbox.setRawSelectedValue(bean);
			// The bandbox is closed before the selection notice is sent, so onSelectedData
			// handlers see it already closed.
			bbox.close();
			// 通知 bandbox 已選取資料
			Events.sendEvent("onSelectedData", bbox, bean);
		}
	}
}
