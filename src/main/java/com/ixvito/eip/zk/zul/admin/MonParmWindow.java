/*
 * Master-detail screen for monitoring parameters. The master grid lists parameters filtered by
 * host, monitor type, description and disabled flag. Selecting a saved parameter fills the detail
 * grid with that host's managers, and each manager is marked by whether they are already a warning
 * contact for that parameter. Ticking or clearing a manager's send-warning checkbox creates or
 * deletes the matching contact row. Writes commit through DAOHelper's factory, and on a
 * DAOException they roll back, show the error and rethrow it as UiException.
 */
package com.ixvito.eip.zk.zul.admin;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.zk.ui.event.SaveEntityEvent;
import com.ixvito.base.zk.ui.event.SearchboxQueryEvent;
import com.ixvito.base.zk.zul.Checkbox;
import com.ixvito.base.zk.zul.Elistbox;
import com.ixvito.base.zk.zul.Elistitem;
import com.ixvito.base.zk.zul.GridMasterAndGridDetailWindow;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.Searchbox;
import com.ixvito.base.zk.zul.Select;
import com.ixvito.base.zk.zul.Textbox;
import com.ixvito.eip.bean.MtContact;
import com.ixvito.eip.bean.MtContactId;
import com.ixvito.eip.bean.MtHostInfo;
import com.ixvito.eip.bean.MtHostManager;
import com.ixvito.eip.bean.MtHostManagerId;
import com.ixvito.eip.bean.MtMonParm;
import com.ixvito.eip.dao.DAOHelper;
import com.ixvito.eip.dao.MtContactDAO;
import com.ixvito.eip.dao.MtMonParmDAO;
import com.ixvito.eip.vo.MtContactVO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.ForwardEvent;

public class MonParmWindow extends GridMasterAndGridDetailWindow {
	// ------------------------------------------------------------------------
	private static final Logger log = LoggerFactory
			.getLogger(MonParmWindow.class);
	// ------------------------------------------------------------------------
	private static MtMonParmDAO mdao = DAOHelper.getDAOF().getMtMonParmDAO();
	private static MtContactDAO ddao = DAOHelper.getDAOF().getMtContactDAO();
	// ------------------------------------------------------------------------
	private Searchbox hostSboxQ;
	private Select monitorTypeSelectQ;
	private Checkbox showAllCheckbox;
	private Elistbox masterEbox;
	private Elistbox detailEbox;
	private Textbox monItemDescTboxQ;

	// ------------------------------------------------------------------------
	public void onQuery() {
		// With no host chosen, a null host number is passed and the DAO decides what that filter
		// means.
		MtHostInfo host = (MtHostInfo) this.hostSboxQ.getSelectedValue();
		String hostNo = host == null ? null : (String) host.getId();
		String monitorType = (String) this.monitorTypeSelectQ
				.getSelectedStringValue();
		String monItemDesc = monItemDescTboxQ.getValue();
		boolean includeDisabled = this.showAllCheckbox.isChecked();

		try {
			List<MtMonParm> datas = mdao
					.queryByHostNameAndTypeAndMonItemDescAndDisabled(hostNo,
							monitorType, monItemDesc,includeDisabled);

			ListModelList model = new ListModelList(datas);
			this.masterEbox.setModel(model);
		} catch (DAOException e) {
			Messagebox.error(MonParmWindow.log, e);
		}
	}

	public void onSearchboxQuery$hostSboxQ(ForwardEvent forwardEvent) {
		SearchboxQueryEvent event = (SearchboxQueryEvent) forwardEvent
				.getOrigin();

		try {
			// The text typed into the searchbox is the name condition, and the matching hosts go
			// back to the searchbox through setResultEntities.
			String queryString = event.getCondition();
			List<MtHostInfo> datas = DAOHelper.getDAOF().getMtHostInfoDAO()
					.queryByTypeAndName("0", queryString);
			event.setResultEntities(datas);
		} catch (DAOException e) {
			Messagebox.error(MonParmWindow.log, e);
		}
	}

	// ------------------------------------------------------------------------
	public void onSelect$masterEbox() {
		if (this.masterEbox.getSelectedItem() != null) {
			MtMonParm bean = (MtMonParm) this.masterEbox.getSelectedItem()
					.getValue();
			if (bean != null) {
				try {
					// An unsaved parameter (null id) has no contacts, so the detail model is
					// emptied instead of rebuilt.
					if (bean.getId() != null) {
						String hostId = (String) bean.getHostInfo().getId();
						String monParmId = (String) bean.getId();
						List<MtHostManager> datas = DAOHelper.getDAOF()
								.getMtHostManagerDAO().queryByHost(hostId);

						List<MtContact> contacts = ddao
								.queryByMonParmId(monParmId);
						// The contact user ids are gathered first so each manager can be checked
						// against them. The contains call is a linear scan, so the cost grows as
						// managers times contacts.
						List<String> contactUserId = new ArrayList<String>();
						for (MtContact contact : contacts) {
							contactUserId
									.add(contact.getId().getContactUserId());
						}

						List<MtContactVO> vos = new ArrayList<MtContactVO>();
						// Every manager of the host yields exactly one VO; isContact is true when
						// that manager's user id is among the parameter's contacts.
						for (MtHostManager mgr : datas) {
							boolean isContact = contactUserId
									.contains(mgr.getId().getUser().getId());
							vos.add(new MtContactVO(mgr, isContact));
						}

						this.detailEbox.setModel(new ListModelList(vos, true));
					} else {
						if ((ListModelList) this.detailEbox.getModel() != null) {
							((ListModelList) this.detailEbox.getModel()).clear();
						}
					}
				} catch (DAOException e) {
					Messagebox.error(MonParmWindow.log, e);
				}
			}
		}
	}

	public void onSaveEntity$masterEbox(ForwardEvent forwardEvent)
			throws DAOException {
		SaveEntityEvent event = (SaveEntityEvent) forwardEvent.getOrigin();
		try {
			MtMonParm bean = (MtMonParm) event.getEntity();
			bean.setUpdateDate(new Date());
			bean.setUpdateUserId((String) this.user.getId());
			// Only parameters that already have an id are updated, and the commit runs in either
			// case.
			if (bean.getId() != null) {
				mdao.update(bean);
			}

			DAOHelper.getDAOF().commit();
		} catch (DAOException e) {
			DAOHelper.getDAOF().rollback();
			Messagebox.error(MonParmWindow.log, e);
			throw new UiException(e);
		}
	}

	// ------------------------------------------------------------------------
	public void onClick$sendWarningCheckbox(ForwardEvent event)
			throws DAOException {
		try {
			// The checkbox must sit two levels below its list item (checkbox, then cell, then
			// item) for this lookup to find the VO.
			Checkbox sendWarningCheckbox = (Checkbox) event.getOrigin()
					.getTarget();
			Elistitem item = (Elistitem) sendWarningCheckbox.getParent()
					.getParent();
			MtContactVO contactVO = (MtContactVO) item.getValue();
			// A master row must be selected, because the contact is keyed by that parameter's id
			// and the manager's user id.
			MtMonParm monParm = (MtMonParm) this.masterEbox.getSelectedItem().getValue();
			String monParmId = (String) monParm.getId();
			String userId = (String) contactVO.getHostManager().getId().getUser().getId();

			MtContact bean = ddao.queryByMonParmIdAndUserId(monParmId, userId);
			// A missing row with the box ticked creates a contact, and an existing row with the
			// box cleared deletes it. Any other case is already in step and writes nothing.
			if (bean == null && sendWarningCheckbox.isChecked()) {// 新增
				bean = new MtContact();
				bean.setUpdateTime(new Date());
				bean.setUpdateUserId((String) this.user.getId());
				if (bean.getId() == null) {
					// The composite id joins the selected parameter and the manager's user id, and
					// it matches the key used by queryByMonParmIdAndUserId.
					bean.setId(new MtContactId(monParm, (String) contactVO
							.getHostManager().getId().getUser().getId()));
					ddao.create(bean);
				} else {
					ddao.update(bean);
				}

				DAOHelper.getDAOF().commit();
			} else if (bean != null && !sendWarningCheckbox.isChecked()) {// 刪除
				ddao.delete(bean);
				DAOHelper.getDAOF().commit();
			}
		} catch (DAOException e) {
			DAOHelper.getDAOF().rollback();
			Messagebox.error(MonParmWindow.log, e);
			throw new UiException(e);
		}
	}

	/**
	 * Both export overrides only call the inherited implementation.
	 */
	@Override
	public void onToPDF() {
		super.onToPDF();
	}

	@Override
	public void onToXLS() {
		super.onToXLS();
	}
}
