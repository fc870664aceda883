/*
 * Shows a modal dialog with two lists for picking companies: the left list holds candidates and
 * the right list holds the chosen ones. The left list starts from onCreateShowBeans, which must
 * therefore be set before onCreate runs. After that, each query replaces it with the results a
 * listener puts on an AddCompanyWindowQueryEvent. Moves from left to right are gated by a
 * BeforeMoveItemToAddListAreaEvent, and deleting from the right list or clearing it sends the
 * beans back to the left. OK sends the right list to mainComp under the event name returnMethodNm.
 */
package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.CollectionUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.ui.event.BeforeDeleteEntityEvent;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Elistbox;
import com.ixvito.base.zk.zul.Formrow;
import com.ixvito.base.zk.zul.Label;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Listbox;
import com.ixvito.base.zk.zul.Listitem;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.ModalWindow;
import com.ixvito.base.zk.zul.Textbox;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.zk.ui.event.AddCompanyWindowQueryEvent;
import com.ixvito.eip.zk.ui.event.BeforeMoveItemToAddListAreaEvent;
import com.ixvito.eip.zk.zul.AreaBandbox;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.ForwardEvent;

public class AddCompanyWindow extends ModalWindow {

	private static final Logger log = LoggerFactory
			.getLogger(AddCompanyWindow.class);
	private DAO dao;
	private Listbox leftLbox;
	private Elistbox rightEbox;
	private Textbox compNoTboxQ;
	private Textbox compNmTboxQ;
	private Textbox areaNoTboxQ;
	private AreaBandbox areaBboxQ;
	private Label compSourceLb;
	private Formrow compSourceRow;
	private Component mainComp;
	private String returnMethodNm;
	private List<MapBean> onCreateShowBeans = new ArrayList<MapBean>();

	@Override
	public void onCreate() throws SQLException {
		dao = new DAO(SysConf.getDsName());
		leftLbox.setModel(new ListModelList(onCreateShowBeans));
		rightEbox.setModel(new ListModelList());
	}

	public void setOnCreateShowBeans(List<MapBean> onCreateShowBeans) {
		this.onCreateShowBeans = onCreateShowBeans;
	}

	/**
	 * At least one of the four criteria must be non-blank (fewer than 4 blanks), or a warning is
	 * shown instead. Any exception, including one thrown by a query listener, is rethrown as a
	 * UiException.
	 */
	public void onClick$queryBtn() throws SQLException {
		try {
			//計算未填寫的查詢條件數
			int countNullValue = 0;
			if (StringUtils.isBlank(areaNoTboxQ.getValue())) {
				countNullValue++;
			}
			if (StringUtils.isBlank(areaBboxQ.getText())) {
				countNullValue++;
			}
			if (StringUtils.isBlank(compNoTboxQ.getValue())) {
				countNullValue++;
			}
			if (StringUtils.isBlank(compNmTboxQ.getValue())) {
				countNullValue++;
			}

			if (countNullValue < 4) {
				AddCompanyWindowQueryEvent addCompQueryEvent = new AddCompanyWindowQueryEvent(this);
				addCompQueryEvent.setAreaNo(areaNoTboxQ.getValue());
				addCompQueryEvent.setAreaNm(areaBboxQ.getText());
				addCompQueryEvent.setCompNo(compNoTboxQ.getValue());
				addCompQueryEvent.setCompNm(compNmTboxQ.getValue());
				addCompQueryEvent.setRightLboxCompNos(this.getRightLboxExistUserIds());
				// sendEvent runs the listeners at once, so the result entities can be read right
				// after it returns. The quoted COMP_NO list of the right list is passed along with
				// the criteria.
				Events.sendEvent(addCompQueryEvent);

				List<MapBean> beans = (List<MapBean>) addCompQueryEvent.getResultEntities();
				leftLbox.setModel(new ListModelList(beans));
			} else {
				//查詢資料之條件至少有一項不可為空值
				Messagebox.warn(Labels.getLabel("eip.setting.msg.setAtLeastOneCondition"));
			}

		} catch (Exception e) {
			throw new UiException(e);
		}
	}

	/**
	 * Resets only the criteria; both lists keep their contents.
	 */
	public void onClick$clearBtn() {
		areaNoTboxQ.setValue("");
		areaBboxQ.setSelectedValue(null);
		areaBboxQ.setText("");
		compNoTboxQ.setValue("");
		compNmTboxQ.setText("");
	}

	/**
	 * Does nothing when no row on the left is selected. The selected beans are moved only if,
	 * after the listeners have run, the BeforeMoveItemToAddListAreaEvent is still continuable.
	 * Each bean is added to the right model and removed from the left one.
	 */
	@SuppressWarnings("unchecked")
	public void onClick$LeftToRightBtn() {
		//判斷左邊的清單是否有選取資料
		if (leftLbox.getSelectedCount() > 0) {
			ListModelList modelL = (ListModelList) leftLbox.getModel();
			ListModelList modelR = (ListModelList) rightEbox.getModel();
			//取得rightbox已存在的資料
			List<MapBean> rightBeans = (List<MapBean>) modelR.getInnerList();
			//取得左邊清單中被選取的資料
			Set datas = leftLbox.getSelectedItems();
			int dataSize = datas.size();
			List<MapBean> seletedBeans = new ArrayList<MapBean>();
			//將被選取的資料存放至seletedBeans list中
			for (int i = 0; i < dataSize; i++) {
				Listitem item = (Listitem) CollectionUtils.get(datas, i);
				MapBean leftBean = (MapBean) item.getValue();
				seletedBeans.add(leftBean);
			}
			BeforeMoveItemToAddListAreaEvent beforeMoveItemToAddListAreaEvent;
			beforeMoveItemToAddListAreaEvent = new BeforeMoveItemToAddListAreaEvent(
					this, seletedBeans, rightBeans);
			//送出事件,由接收端決定是否繼續移動
			Events.sendEvent(beforeMoveItemToAddListAreaEvent);
			Boolean rtn = beforeMoveItemToAddListAreaEvent.isContinuable();

			if (rtn) {
				//取出被選取的資料,放入右方的清單中,
				//並且remove左方清單的該筆Bean
				for (MapBean selBean : seletedBeans) {
					modelR.add(selBean);
					modelL.remove(selBean);
				}
			}
		}
	}

	/**
	 * Does the move itself: the deleted bean goes back to the left model and is removed from the
	 * right one. The event is then marked not continuable.
	 */
	public void onBeforeDeleteEntity$rightEbox(final ForwardEvent forwardEvent) {
		//右方清單移除資料
		BeforeDeleteEntityEvent event = (BeforeDeleteEntityEvent) forwardEvent
				.getOrigin();
		MapBean deleteBean = (MapBean) event.getEntity();
		ListModelList modelR = (ListModelList) rightEbox.getModel();
		ListModelList modelL = (ListModelList) leftLbox.getModel();
		modelL.add(deleteBean);
		modelR.remove(deleteBean);
		event.setContinuable(false);
	}

	/**
	 * Returns the right list's COMP_NO values, each quoted and with single quotes doubled, joined
	 * by commas. For example, A01 and O'K give 'A01','O''K'. An empty right list gives an empty
	 * string.
	 */
	public String getRightLboxExistUserIds() {
		ListModelList modelR = (ListModelList) rightEbox.getModel();
		List<MapBean> rightLboxDatas = modelR.getInnerList();

		if (rightLboxDatas.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (MapBean bean : rightLboxDatas) {
				sb.append(("'"));
				sb.append((String.valueOf(bean.get("COMP_NO")).replace("'", "''")));
				sb.append(("'"));
				sb.append((","));
			}
			//去掉最後一個","號
			return sb.substring(0, sb.length() - 1);
		}
		return "";
	}

	/**
	 * Appends every right-hand bean to the left list without checking for duplicates, then empties
	 * the right list by giving it a new model.
	 */
	@SuppressWarnings("unchecked")
	public void onClick$clearListboxBtn() {
		ListModelList modelL = (ListModelList) leftLbox.getModel();
		ListModelList modelR = (ListModelList) rightEbox.getModel();
		List<MapBean> rightLboxDatas = modelR.getInnerList();

		for (MapBean rightBean : rightLboxDatas) {
			modelL.add(rightBean);
		}
		//刷新ListModelList
		rightEbox.setModel(new ListModelList());
	}

	@SuppressWarnings("unchecked")
	public void onClick$okBtn(final ForwardEvent forwardEvent) {
		ListModelList modelR = (ListModelList) rightEbox.getModel();
		List<MLMapBean> rightLboxDatas = modelR.getInnerList();

		if (rightLboxDatas.size() > 0) {
			Events.sendEvent(returnMethodNm, mainComp, rightLboxDatas);
		}
		detach();
	}

	public void setMainComp(Component mainComp) {
		this.mainComp = mainComp;
	}

	public void setReturnMethodNm(String returnMethodNm) {
		this.returnMethodNm = returnMethodNm;
	}

	public String getCompSourceLbValue() {
		return compSourceLb.getValue();
	}

	public void setCompSourceLbValue(String compSourceLbValue) {
		compSourceLb.setValue(compSourceLbValue);
	}

	/**
	 * compSourceRow and compSourceLb must be wired before these accessors are called.
	 */
	public void setCompSourceRowVisible(boolean isVisible) {
		compSourceRow.setVisible(isVisible);
	}

	public boolean isCompSourceRowVisible() {
		return compSourceRow.isVisible();
	}
}
