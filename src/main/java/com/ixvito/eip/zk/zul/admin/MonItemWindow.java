/*
 * Lists monitor items filtered by type, description, schema path and a disabled flag, and saves
 * rows edited in the grid. onCreate queues onQuery so that the first load runs as a normal event.
 * onQuery rebuilds the listbox model from the DAO each time. onSaveEntity$mtMonItemEbox writes one
 * item and commits through DAOHelper's shared factory, rolling back on a DAO failure.
 */
package com.ixvito.eip.zk.zul.admin;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.zk.ui.event.SaveEntityEvent;
import com.ixvito.base.zk.zul.Checkbox;
import com.ixvito.base.zk.zul.Elistbox;
import com.ixvito.base.zk.zul.ListModel;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.Select;
import com.ixvito.base.zk.zul.SingleGridWindow;
import com.ixvito.base.zk.zul.Textbox;
import com.ixvito.eip.bean.MtMonItem;
import com.ixvito.eip.dao.DAOHelper;
import com.ixvito.eip.dao.MtMonItemDAO;

import java.util.Date;
import java.util.List;

import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.ForwardEvent;

public class MonItemWindow extends SingleGridWindow {
	// ------------------------------------------------------------------------
	private static final Logger log = LoggerFactory.getLogger(MonItemWindow.class);

	// ------------------------------------------------------------------------
	private static MtMonItemDAO mdao = DAOHelper.getDAOF().getMtMonItemDAO();
	// ------------------------------------------------------------------------
	private Checkbox includeDisabledChkQ;
	private Textbox monItemDescTboxQ;
	private Textbox schemaPathTboxQ;
	private Select monitorTypeSelQ;
	private Elistbox mtMonItemEbox;

	// ------------------------------------------------------------------------
	public void onCreate() {
		// Posting queues the query to run after creation finishes, rather than calling it inside
		// onCreate.
		Events.postEvent("onQuery", this, null);
	}

	public void onQuery() {
		try {
			String monitorType = (String) monitorTypeSelQ.getSelectedValue();
			String monItemDesc = monItemDescTboxQ.getValue();
			String schemaPath = schemaPathTboxQ.getValue();
			boolean includeDisabled = includeDisabledChkQ.isChecked();

			List<MtMonItem> datas = mdao.queryMtMonItemByTypeAndMonItemDescAndSchemaPath(
					monitorType, monItemDesc, schemaPath, includeDisabled);

			ListModel model = new ListModelList(datas, true);

			log.debug("model.size={}", new Object[] { model.getSize() });
			mtMonItemEbox.setModel(model);
		} catch (DAOException e) {
			// On a query failure the error is shown and the previous model stays in place.
			Messagebox.error(log, e);
		}
	}

	public void onSaveEntity$mtMonItemEbox(ForwardEvent forwardEvent)
			throws DAOException {
		SaveEntityEvent event = (SaveEntityEvent) forwardEvent.getOrigin();
		MtMonItem monItem = (MtMonItem) event.getEntity();

		try {
			// A null id marks a new row: the DAO generates the id before create. Only existing
			// rows get the update date and user stamped.
			if (monItem.getId() == null) {
				monItem.setId(mdao.generateId());
				mdao.create(monItem);
			} else {
				monItem.setUpdateDate(new Date());
				monItem.setUpdateUserId((String) user.getId());
				mdao.update(monItem);
			}
			DAOHelper.getDAOF().commit();
		} catch (DAOException e) {
			// The rollback happens before the exception is wrapped in UiException, so the failed
			// write is not left pending for a later commit.
			DAOHelper.getDAOF().rollback();
			throw new UiException(e);
		}
	}
}
