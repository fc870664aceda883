/*
 * Maintains host records in the master list and each host's manager users in the detail list.
 * onQuery lists hosts filtered by type, name and IP, optionally including disabled hosts, and
 * selecting a host loads its managers. The editable lists raise add, before-save, save and delete
 * events, which are handled here. Each save or delete commits through the shared DAO factory and
 * rolls back on DAOException. Adding a manager and searching for users both read the selected host
 * in masterEbox, so they need a host to be selected.
 */
package com.ixvito.eip.zk.zul.admin;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.zk.ui.event.AddEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeSaveEntityEvent;
import com.ixvito.base.zk.ui.event.DeleteEntityEvent;
import com.ixvito.base.zk.ui.event.SaveEntityEvent;
import com.ixvito.base.zk.ui.event.SearchboxQueryEvent;
import com.ixvito.base.zk.util.BaseLabels;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Checkbox;
import com.ixvito.base.zk.zul.Elistbox;
import com.ixvito.base.zk.zul.GridMasterAndGridDetailWindow;
import com.ixvito.base.zk.zul.Label;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.Searchbox;
import com.ixvito.base.zk.zul.Select;
import com.ixvito.base.zk.zul.Textbox;
import com.ixvito.eip.bean.EipUser;
import com.ixvito.eip.bean.MtHostInfo;
import com.ixvito.eip.bean.MtHostManager;
import com.ixvito.eip.bean.MtHostManagerId;
import com.ixvito.eip.dao.DAOHelper;
import com.ixvito.eip.dao.MtContactDAO;
import com.ixvito.eip.dao.MtHostInfoDAO;
import com.ixvito.eip.dao.MtHostManagerDAO;

import java.util.Date;
import java.util.List;

import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.ForwardEvent;

public class HostInfoWindow extends GridMasterAndGridDetailWindow {
	
	private static final Logger log = LoggerFactory.getLogger(HostInfoWindow.class);
	
	// 查詢條件，類別
	private Select typeSelQ;
	// 查詢條件，包含已停用
	private Checkbox includeDisabledChkQ;
	// 查詢條件，名稱
	private Textbox nameTboxQ;
	// 查詢條件，IP
	private Textbox ipTboxQ;

	// 【主單】表
	private Elistbox masterEbox;
	// 【明細】表
	private Elistbox detailEbox;

	private final MtHostInfoDAO mdao = DAOHelper.getDAOF().getMtHostInfoDAO();
	private final MtHostManagerDAO ddao = DAOHelper.getDAOF().getMtHostManagerDAO();
	private MtContactDAO ctcdao = DAOHelper.getDAOF().getMtContactDAO();

	public void onCreate() {
		// Sets the host-specific confirmation message shown before a host is deleted.
		masterEbox.setDeleteMsg(Labels.getLabel("eip.admin.msg.confirmDeleteOfHost"), true);
	}

	/**
	 * 查詢
	 */
	public void onQuery() {
		try {
			String type = typeSelQ.getSelectedStringValue();
			String name = nameTboxQ.getValue();
			String ip = ipTboxQ.getValue();
			boolean includeDisabled = includeDisabledChkQ.isChecked();
			List<MtHostInfo> datas = mdao.queryByTypeAndNameAndIp(type, name, ip, includeDisabled);
			masterEbox.setModel(new ListModelList(datas, true));
		} catch (DAOException e) {
			Messagebox.error(log, e);
		}
	}

	/**
	 * 選擇主資料
	 */
	public void onSelect$masterEbox() {
		try {
			// The selected row's value is a host; its id selects the managers to load.
			final MtHostInfo bean = (MtHostInfo)masterEbox.getSelectedItem().getValue();
			log.debug("ddao={},bean={}", new Object[] { ddao, bean });
			List<MtHostManager> datas = ddao.queryByHost((String)bean.getId());
			detailEbox.setModel(new ListModelList(datas, true));
		} catch (DAOException e) {
			Messagebox.error(log, e);
		}
	}

	/**
	 * 新增主资料
	 * 
	 * @param forwardEvent
	 */
	public void onAddEntity$masterEbox(ForwardEvent forwardEvent) {
		final AddEntityEvent event = (AddEntityEvent)forwardEvent.getOrigin();
		final MtHostInfo bean = new MtHostInfo();
		// The new host starts empty; its id and creation fields are set only when it is saved.
		event.setNewEntity(bean);
	}

	/**
	 * 保存之前事件
	 */
	public void onBeforeSaveEntity$masterEbox(ForwardEvent forwardEvent) {
		final BeforeSaveEntityEvent event = (BeforeSaveEntityEvent)forwardEvent.getOrigin();
		try {
			MtHostInfo bean = (MtHostInfo)event.getEntity();
			// The checks use the edited values in the temp entity, while each existence check gets
			// the id of the original entity.
			MtHostInfo tempBean = (MtHostInfo)event.getTempEntityForValidate();
			// The checks run in this order: AP or DB role (at least one), then host name, then IP.
			// The first failure shows a warning and calls setContinuable(false), which stops the
			// save.
			if (!tempBean.isApHost() && !tempBean.isDbHost()) {
				final String msg = Labels.getLabel("eip.admin.msg.mustSelectAPOrDB");
				Messagebox.warn(msg);
				event.setContinuable(false);
				return;
			}
			String hostName = tempBean.getHostName();
			boolean isHostNameExisted = mdao.isHostNameExisted(hostName, (String)bean.getId());
			if (isHostNameExisted) {
				final String msg = BaseLabels.getMsgOfDataExisted(hostName);
				Messagebox.warn(msg);
				event.setContinuable(false);
				return;
			}
			String hostIp = tempBean.getHostIp();
			boolean isHostIPExisted = mdao.isHostIPExisted(hostIp, (String)bean.getId());
			if (isHostIPExisted) {
				final String msg = BaseLabels.getMsgOfDataExisted(hostIp);
				Messagebox.warn(msg);
				event.setContinuable(false);
				return;
			}
		} catch (Exception e) {
			// Any exception other than WrongValueException is shown in an error box; in every case
			// the save is stopped.
			if (!(e instanceof WrongValueException)) {
				Messagebox.error(log, e);
			}
			event.setContinuable(false);
			return;
		}
	}

	/**
	 * 保存主资料
	 * 
	 * @param forwardEvent
	 */
	synchronized public void onSaveEntity$masterEbox(ForwardEvent forwardEvent) {
		try {
			final SaveEntityEvent event = (SaveEntityEvent)forwardEvent.getOrigin();
			final MtHostInfo bean = (MtHostInfo)event.getEntity();
			if (event.isNewEntity()) {
				// A new host gets a generated id and creation stamps; an existing one gets update
				// stamps. Both paths commit, and a DAOException rolls back and is rethrown as
				// UiException.
				bean.setId(mdao.generateId());
				bean.setCreateDate(new Date());
				bean.setCreateUserId(user.getId());
				mdao.create(bean);
			} else {
				bean.setUpdateDate(new Date());
				bean.setUpdateUserId(user.getId());
				mdao.update(bean);
			}
			DAOHelper.getDAOF().commit();
		} catch (DAOException e) {
			DAOHelper.getDAOF().rollback();
			throw new UiException(e);
		}
	}

	/**
	 * 添加明细事件
	 */
	public void onAddEntity$detailEbox(ForwardEvent forwardEvent) {
		final AddEntityEvent event = (AddEntityEvent)forwardEvent.getOrigin();
		final MtHostInfo host = (MtHostInfo)masterEbox.getSelectedItem().getValue();
		final MtHostManager bean = new MtHostManager();
		// The new manager's composite id holds the selected host and a null user.
		bean.setId(new MtHostManagerId(host, null));
		event.setNewEntity(bean);
	}

	/**
	 * 删除明细事件
	 * 
	 * @param forwardEvent
	 */
	public void onDeleteEntity$detailEbox(ForwardEvent forwardEvent) throws DAOException {
		try {
			final DeleteEntityEvent event = (DeleteEntityEvent)forwardEvent.getOrigin();
			final MtHostManager bean = (MtHostManager)event.getEntity();
			// The manager row and that host/user pair's contacts are deleted in one commit. On
			// failure both are rolled back and an error box is shown, where the save handlers
			// throw instead.
			ddao.delete(bean);
			ctcdao.deleteContactByHostAndUserId((String)((MtHostManagerId)bean.getId()).getHost().getId(), (String)((MtHostManagerId)bean.getId()).getUser().getId());
			DAOHelper.getDAOF().commit();
		} catch (DAOException e) {
			DAOHelper.getDAOF().rollback();
			Messagebox.error(log, e);
		}
	}

	/**
	 * 保存明细
	 * 
	 * @param forwardEvent
	 */
	public void onSaveEntity$detailEbox(ForwardEvent forwardEvent) {
		try {
			final SaveEntityEvent event = (SaveEntityEvent)forwardEvent.getOrigin();
			final MtHostManager bean = (MtHostManager)event.getEntity();
			if (event.isNewEntity()) {
				bean.setCreateDate(new Date());
				bean.setCreateUserId(user.getId());
				ddao.create(bean);
			} else {
				// Unlike the host save, updating a manager sets no audit fields.
				ddao.update(bean);
			}
			DAOHelper.getDAOF().commit();
		} catch (DAOException e) {
			DAOHelper.getDAOF().rollback();
			throw new UiException(e);
		}
	}

	/**
	 * 检索USER
	 * 
	 * @param forwardEvent
	 */
	public void onSearchboxQuery$userSbox(ForwardEvent forwardEvent) {
		try {
			final SearchboxQueryEvent event = (SearchboxQueryEvent)forwardEvent.getOrigin();
			final String condition = event.getCondition();
			final MtHostInfo host = (MtHostInfo)masterEbox.getSelectedItem().getValue();
			// The search is limited to the selected host's id plus the typed condition.
			List<EipUser> datas = ddao.queryEipUserByNotHostManagerAndCondition((String)host.getId(), condition);
			event.setResultEntities(datas);
		} catch (DAOException e) {
			Messagebox.error(log, e);
		}
	}

	/**
	 * 选中用户
	 * 
	 * @param forwardEvent
	 */
	public void onSelect$userSbox(ForwardEvent forwardEvent) {
		final Searchbox userSbox = (Searchbox)forwardEvent.getOrigin().getTarget();
		// Finds the login label by layout: it is the first child of the next sibling of the search
		// box's parent, so changing the row layout breaks this cast.
		final Label loginIdLbl = (Label)userSbox.getParent().getNextSibling().getFirstChild();
		EipUser user = (EipUser)userSbox.getSelectedValue();
		// A cleared selection leaves the label empty.
		loginIdLbl.setValue(user == null ? "" : user.getLoginId());

	}
}
