/*
 * Maintains database connection entries (MtDbConn) in a master list and their pool entries
 * (MtDbConnPool) in a detail list. onQuery fills the master list from the query fields. Selecting
 * a master row loads the pools stored under that connection's host and id, or clears the detail
 * list for an unsaved row. Add, save and delete events on each list go through the matching static
 * DAO; each save or delete is committed at once, and on failure it is rolled back and reported
 * with an error box and a UiException. Host searchboxes, in the query area and in edited rows,
 * look up hosts of type "1", and choosing one in a row sets the connection's host and shows its
 * IP.
 */
package com.ixvito.eip.zk.zul.admin;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.zk.ui.event.AddEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeSaveEntityEvent;
import com.ixvito.base.zk.ui.event.DeleteEntityEvent;
import com.ixvito.base.zk.ui.event.RenderEntityEvent;
import com.ixvito.base.zk.ui.event.SaveEntityEvent;
import com.ixvito.base.zk.ui.event.SearchboxQueryEvent;
import com.ixvito.base.zk.util.BaseLabels;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Checkbox;
import com.ixvito.base.zk.zul.Elistbox;
import com.ixvito.base.zk.zul.Elistitem;
import com.ixvito.base.zk.zul.GridMasterAndGridDetailWindow;
import com.ixvito.base.zk.zul.Label;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Longbox;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.Searchbox;
import com.ixvito.base.zk.zul.Select;
import com.ixvito.base.zk.zul.Textbox;
import com.ixvito.eip.bean.MtDbConn;
import com.ixvito.eip.bean.MtDbConnPool;
import com.ixvito.eip.bean.MtHostInfo;
import com.ixvito.eip.dao.DAOHelper;
import com.ixvito.eip.dao.MtDbConnDAO;
import com.ixvito.eip.dao.MtDbConnPoolDAO;

import java.util.Date;
import java.util.List;

import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.ForwardEvent;

/**
 * 資料庫連線資料維護視窗。
 */
public class DbConnInfoWindow extends GridMasterAndGridDetailWindow {
	
	private final static Logger log = LoggerFactory.getLogger(DbConnInfoWindow.class);

	private static MtDbConnDAO mdao = DAOHelper.getDAOF().getMtDbConnDAO();

	private static MtDbConnPoolDAO ddao = DAOHelper.getDAOF().getMtDbConnPoolDAO();

	private Select dbTypeSelectQ;
	
	private Searchbox apNameSboxQ;
	
	private Checkbox showAllCheckbox;
	
	private Elistbox masterEbox;
	
	private Elistbox detailEbox;
	
	private Textbox dbIPTboxQ;
	
	private Textbox dbNameTboxQ;
	
	private Textbox dbDescTboxQ;
	
	public void onCreate() {
		// Replaces the master list's delete confirmation with a connection-specific label, so
		// deleting a connection asks with that text.
		masterEbox.setDeleteMsg(Labels.getLabel("eip.admin.msg.confirmDeleteFromDbConn"), true);
	}

	public void onQuery() {
		MtHostInfo ap = (MtHostInfo) apNameSboxQ.getSelectedValue();
		// With no selected host, the host number is null; the other fields are passed as read, and
		// the checkbox decides whether disabled connections are returned.
		String hostNo = ap == null ? null : ap.getId();
		String dbType = dbTypeSelectQ.getSelectedStringValue();
		String dbIp = dbIPTboxQ.getValue();
		String dbName = dbNameTboxQ.getValue();
		String dbDesc = dbDescTboxQ.getValue();
		boolean includeDisabled = showAllCheckbox.isChecked();
		try {
			List<MtDbConn> datas = mdao.queryByApNameAndDbTypeAndDbIpAndDbNameAndDbDescAndDisabled(hostNo, dbType, dbIp, dbName, dbDesc, includeDisabled);
			ListModelList model = new ListModelList(datas);
			masterEbox.setModel(model);
		} catch (DAOException e) {
			Messagebox.error(log, e);
		}

	}
		
	
	/**
	 * 查詢SearchboxQueryEvent事件的處理 ApName
	 */
	public void onSearchboxQuery$apNameSboxQ(ForwardEvent forwardEvent) {
		SearchboxQueryEvent event = (SearchboxQueryEvent)forwardEvent.getOrigin();
		
		try {
			// 取得查詢字串
			String queryString = event.getCondition();
			
			// 取得查詢結果
			List<MtHostInfo> datas = DAOHelper.getDAOF().getMtHostInfoDAO().queryByTypeAndName("1", queryString);
			
			// 設定查詢結果至事件物件中
			event.setResultEntities(datas);
		} catch (DAOException e) {
			Messagebox.error(log, e);
		}
		
	}

	/**
	 * 查詢SearchboxQueryEvent事件的處理 ApName
	 */
	public void onSearchboxQuery$apNameSbox(ForwardEvent forwardEvent) {
		// This is the same lookup as the query-area handler above, but for the searchbox inside an
		// edited master row; onSelect$apNameSbox below then applies the choice.
		SearchboxQueryEvent event = (SearchboxQueryEvent)forwardEvent.getOrigin();
		
		try {
			// 取得查詢字串
			String queryString = event.getCondition();
			
			// 取得查詢結果
			List<MtHostInfo> datas = DAOHelper.getDAOF().getMtHostInfoDAO().queryByTypeAndName("1", queryString);
			
			// 設定查詢結果至事件物件中
			event.setResultEntities(datas);
		} catch (DAOException e) {
			Messagebox.error(log, e);
		}
		
	}

	/**
	 * Update ap-ip field in JPA entity by selection event. 
	 */
	public void onSelect$apNameSbox(ForwardEvent event) {
		// The row is found from the searchbox itself, while the entity is taken from the master's
		// selected row, so this relies on the edited row also being the selected one.
		Searchbox apNameSbox = (Searchbox)event.getOrigin().getTarget();
		Elistitem item = masterEbox.getItemByChild(apNameSbox);
		MtDbConn bean = (MtDbConn) masterEbox.getSelectedItem().getValue();
		MtHostInfo hostInfo = (MtHostInfo) apNameSbox.getSelectedValue();
		bean.setHostInfo(hostInfo);
		Label apIpLabel = (Label) item.getComponent("apIpLabel");
		// The IP is read straight from the chosen host, so a host must be selected when this runs;
		// the host object set on the bean is what a later save persists.
		apIpLabel.setValue(hostInfo.getHostIp());
	}
	
	public void onRenderEntity$masterEbox(ForwardEvent forwardEvent) {
		RenderEntityEvent event = (RenderEntityEvent) forwardEvent.getOrigin();
		if (event.isEditableMode()) {
			MtDbConn bean = (MtDbConn) event.getEntity();
			Elistitem item = (Elistitem) event.getContainer();

			Checkbox dbDisabledCheckbox = 
				(Checkbox) item.getComponent("dbDisabledCheckbox");
			// A connection without an id has not been saved yet (onSaveEntity assigns the id on
			// create), so its disabled checkbox stays locked until the first save.
			if (bean.getId() == null) {
				dbDisabledCheckbox.setDisabled(true);
			} else {
				dbDisabledCheckbox.setDisabled(false);
			}
		}
	}
	
	public void onSelect$masterEbox() {
		// Nothing happens when no row, or a row without a value, is selected.
		if (masterEbox.getSelectedItem() != null) {
			MtDbConn bean = (MtDbConn) masterEbox.getSelectedItem().getValue();
			if (bean != null) {
			try {
				if (bean.getId() == null) { 
					// An unsaved connection has no pools yet, so any existing detail model is
					// emptied instead of queried.
					if ((ListModelList) detailEbox.getModel() != null) {
						((ListModelList) detailEbox.getModel()).clear();
					}
				} else {
					String dbConnNo = bean.getId();
					// Pools are looked up by both the connection's host number and its own id, so
					// a saved connection needs a host set here.
					String hostInfoNo = bean.getHostInfo().getId();
					List<MtDbConnPool> datas = ddao.queryByHostInfoNoAndDbConnNo(hostInfoNo, dbConnNo);
					detailEbox.setModel(new ListModelList(datas, true));
				}
			} catch (DAOException e) {
				Messagebox.error(log, e);
			}
			}
		}
	}
	
	/**
	 * 新增主檔Entity之事件處理。
	 * @param forwardEvent 轉遞事件
	 */
	public void onAddEntity$masterEbox(ForwardEvent forwardEvent) {
		AddEntityEvent event = (AddEntityEvent) forwardEvent.getOrigin();
		MtDbConn bean = new MtDbConn();
		// 設定為新的Entity物件
		event.setNewEntity(bean);
	}

	/**
	 * 刪除主檔Entity之事件處理。
	 * @param forwardEvent 轉遞事件
	 */
	public void onDeleteEntity$masterEbox(ForwardEvent forwardEvent) throws DAOException {
		DeleteEntityEvent event = (DeleteEntityEvent) forwardEvent.getOrigin();

		try {
			MtDbConn bean = (MtDbConn) event.getEntity();
			// 先重新載入物件再進行刪除
			mdao.refresh(bean);
			mdao.delete(bean);
			// 當資料庫進行Commit後，此資料即被從資料庫中刪除
			DAOHelper.getDAOF().commit();
		} catch (DAOException e) {
			// 如果資料庫異常發生，必須進行Rollback
			DAOHelper.getDAOF().rollback();
			// The error is both shown and rethrown as a UiException, so the delete event itself
			// fails after the rollback.
			Messagebox.error(log, e);
			throw new UiException(e);
		}
	}
	
	/**
	 * Validates that the port is greater than zero before saving.
	 * @param forwardEvent
	 */
	public void onBeforeSaveEntity$masterEbox(ForwardEvent forwardEvent) {
		BeforeSaveEntityEvent event = (BeforeSaveEntityEvent)forwardEvent.getOrigin();
		Elistitem item = ((Elistbox)event.getTarget()).getSelectedItem();
		Longbox dbPortLbox = (Longbox) item.getComponent("dbPortLbox");
		// Ports of 0 or below are rejected before onSaveEntity runs; for example, 0 fails and 1
		// passes. The exception is tied to the port box, so the message appears on that field.
		if (dbPortLbox.getValue() <= 0) {
			throw new WrongValueException(dbPortLbox, BaseLabels.getMsgOfFieldRequired(Labels.getLabel("eip.admin.msg.portMustGreaterThanZero")));
		}
	}
	
	public void onSaveEntity$masterEbox(ForwardEvent forwardEvent) throws DAOException {
		SaveEntityEvent event = (SaveEntityEvent)forwardEvent.getOrigin();

		try {
			MtDbConn bean = (MtDbConn) event.getEntity();
			// A null id marks a new entry: it gets a generated id plus create time and user and is
			// created. Otherwise, the update date and user are set and it is updated. One commit
			// covers either path.
			if (bean.getId() == null) { 
				bean.setId(mdao.generateId());
				bean.setCreateTime(new Date());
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
			Messagebox.error(log, e);
			throw new UiException(e);
		}
	}

	
	public void onRenderEntity$detailEbox(ForwardEvent forwardEvent) {
		RenderEntityEvent event = (RenderEntityEvent) forwardEvent.getOrigin();
		if (event.isEditableMode()) {
			MtDbConnPool bean = (MtDbConnPool) event.getEntity();
			Elistitem item = (Elistitem) event.getContainer();

			Checkbox connDisabledCheckbox = 
				(Checkbox) item.getComponent("connDisabledCheckbox");
			// Same rule as the master list: an unsaved pool entry cannot be toggled disabled until
			// it has an id.
			if (bean.getId() == null) {
				connDisabledCheckbox.setDisabled(true);
			} else {
				connDisabledCheckbox.setDisabled(false);
			}
		}
	}
	
	public void onAddEntity$detailEbox(ForwardEvent forwardEvent) {
		AddEntityEvent event = (AddEntityEvent) forwardEvent.getOrigin();
		MtDbConnPool bean = new MtDbConnPool();
		// 設定為新的Entity物件
		event.setNewEntity(bean);
	}

	public void onDeleteEntity$detailEbox(ForwardEvent forwardEvent) throws DAOException {
		DeleteEntityEvent event = (DeleteEntityEvent) forwardEvent.getOrigin();

		try {
			MtDbConnPool bean = (MtDbConnPool) event.getEntity();
			// Unlike the master delete, the pool entry is deleted without a refresh first.
			ddao.delete(bean);
			DAOHelper.getDAOF().commit();
		} catch (DAOException e) {
			DAOHelper.getDAOF().rollback();
			Messagebox.error(log, e);
			throw new UiException(e);
		}
	}

	public void onSaveEntity$detailEbox(ForwardEvent forwardEvent) throws DAOException {
		SaveEntityEvent event = (SaveEntityEvent)forwardEvent.getOrigin();

		try {
			// On every save, the pool is attached to the connection of the currently selected
			// master row, so a master row must be selected while the detail list is edited.
			MtDbConn dbConn = (MtDbConn)masterEbox.getSelectedItem().getValue();
			MtDbConnPool bean = (MtDbConnPool) event.getEntity();
			bean.setDbConn(dbConn);
			if (bean.getId() == null) {
				bean.setCreateTime(new Date());
				bean.setCreateUserId(user.getId());
				// New pools get a generated id and create audit fields, and existing ones get
				// update date and user, mirroring the master save.
				bean.setId(ddao.generateId());
				ddao.create(bean);
			} else {
				bean.setUpdateDate(new Date());
				bean.setUpdateUserId(user.getId());
				ddao.update(bean);
			}
			DAOHelper.getDAOF().commit();
		} catch (DAOException e) {
			DAOHelper.getDAOF().rollback();
			Messagebox.error(log, e);
			throw new UiException(e);
		}
	}

	@Override
	public void onToPDF() {
		super.onToPDF();
	}

	@Override
	public void onToXLS() {
		super.onToXLS();
	}
}
