/*
 * Lists every MtDataPreserve entity in an editable list box and saves each edited row. onCreate
 * sends onQuery synchronously, so the list is filled as soon as the window is created; a load
 * failure shows an error box. On save, the row is stamped with the current time and the inherited
 * user's id, then updated through the generic DAO and committed. Any DAO failure rolls back and is
 * rethrown as a UiException.
 */
package com.ixvito.eip.zk.zul.admin;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.zk.ui.event.SaveEntityEvent;
import com.ixvito.base.zk.zul.Elistbox;
import com.ixvito.base.zk.zul.ListModel;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.SingleGridWindow;
import com.ixvito.eip.bean.MtDataPreserve;
import com.ixvito.eip.dao.DAOHelper;

import java.util.Date;
import java.util.List;

import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.ForwardEvent;

public class DataPreserveWindow extends SingleGridWindow {
    
	private final static Logger log = LoggerFactory.getLogger(DataPreserveWindow.class);

	private Elistbox ebox;
	
	private final GenericDAO dao;

	public DataPreserveWindow() {
		super();
		// The DAO comes from the same factory whose commit and rollback the save handler calls.
		dao = DAOHelper.getDAOF().getDAO();
	}
	
	public void onCreate() {
		Events.sendEvent("onQuery", this, null);
	}

	public void onQuery() {
		try {
			List<MtDataPreserve> datas = dao.getAllEntities(MtDataPreserve.class);
			ListModel model  = new ListModelList(datas, true);
			log.debug("model.size={}", model.getSize());
			ebox.setModel(model);
		} catch (DAOException e) {
			Messagebox.error(log, e);
		}
	}

	public void onSaveEntity$ebox(ForwardEvent forwardEvent) {
		try {
			SaveEntityEvent event = (SaveEntityEvent) forwardEvent.getOrigin();
			MtDataPreserve bean = (MtDataPreserve) event.getEntity();
			// Auditable Fields
			bean.setUpdateTime(new Date());
			bean.setUpdateUserId(user.getId());
			
			dao.update(bean);
			DAOHelper.getDAOF().commit();
		} catch (DAOException e) {
			DAOHelper.getDAOF().rollback();
			// Rethrowing after the rollback, instead of only showing a message, lets the failure
			// leave the save event.
			throw new UiException(e);
		}
	}


}
