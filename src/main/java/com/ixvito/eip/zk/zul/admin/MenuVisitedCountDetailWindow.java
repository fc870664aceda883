/*
 * Modal window listing the visit-log entries of one menu, joined with the visiting user, over a
 * date range of at most maxPeriod. The caller passes the menu through init, which sets the title
 * and sysMenuId. onCreate sets a default range ending today and runs onQuery at once. onQuery
 * reads sysMenuId, so init has to run before onCreate for the first query to be filtered by that
 * menu. The date handlers keep the range no longer than 30 days and never reversed.
 */
package com.ixvito.eip.zk.zul.admin;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.DateUtils;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Datebox;
import com.ixvito.base.zk.zul.Grid;
import com.ixvito.base.zk.zul.ListModelSet;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.ModalWindow;
import com.ixvito.eip.util.DaoUtils;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.zkoss.zk.ui.event.ForwardEvent;

public class MenuVisitedCountDetailWindow extends ModalWindow {
	private static final Logger log = LoggerFactory.getLogger(MenuVisitedCountDetailWindow.class);

	private DAO dao;
	private Datebox startDbox;
	private Datebox endDbox;
	/* longest allowed query range: 30 days in milliseconds */
	private static long maxPeriod = 2592000000L;
	private Grid visitDetailGrid;
	/**
	 * Set only by init and bound as the :menuId parameter of the visit query.
	 */
	private String sysMenuId;

	public void onCreate() throws SQLException {
		this.dao = DaoUtils.getDAD(null);
		Date endDate = DateUtils.getToday();
		java.util.Date startDate = new java.util.Date(endDate.getTime() - maxPeriod);
		this.startDbox.setValue(startDate);
		this.endDbox.setValue(endDate);
		this.onQuery();
	}

	public void init(MapBean sysMenu) {
		// The menu's "name*" entry followed by the localized detail label forms the window title.
		this.setTitle(sysMenu.get("name*") + Labels.getLabel("eip.setting.label.detail"));
		this.sysMenuId = (String) sysMenu.get("sys_menu_id");
	}

	public void onChange$startDbox(ForwardEvent forwardEvent) {
		Date startDate = this.startDbox.getValue();
		Date endDate = this.endDbox.getValue();
		// If the start moves more than 30 days before the end, the end is pulled to start plus 30
		// days; if the end is before the start, it is set to a copy of the start.
		if (endDate.getTime() - startDate.getTime() > maxPeriod) {
			endDate = new Date(startDate.getTime() + maxPeriod);
			this.endDbox.setValue(endDate);
		} else if (endDate.before(startDate)) {
			this.endDbox.setValue(new Date(startDate.getTime()));
		}
	}

	public void onChange$endDbox(ForwardEvent forwardEvent) {
		Date startDate = this.startDbox.getValue();
		Date endDate = this.endDbox.getValue();
		// Mirror of the start handler, moving the start so the end the user picked is kept.
		if (endDate.getTime() - startDate.getTime() > maxPeriod) {
			startDate = new Date(endDate.getTime() - maxPeriod);
			this.startDbox.setValue(startDate);
		} else if (endDate.before(startDate)) {
			this.startDbox.setValue(new Date(endDate.getTime()));
		}
	}

	public void onQuery() {
		try {
			Date startDate = this.startDbox.getValue();
			// last millisecond of the selected end day
			Date endDate = new Date(this.endDbox.getValue().getTime() + 86399999L);
			// BETWEEN includes both ends, so visits at the very start instant and at the end day's
			// last millisecond are included; the newest visits come first.
			List<MapBean> entities = dao.query("select * from fwcore.eip_user_visit_log l inner join fwcore.eip_user u on u.user_id=l.user_id where l.sys_menu_id=:menuId and l.visit_date between :startDate and :endDate order by l.visit_date desc", MapUtils.newHashMap("menuId", sysMenuId, "startDate", startDate, "endDate", endDate));
			// The rows are wrapped in a ListModelSet rather than a list model before they are
			// handed to the grid.
			this.visitDetailGrid.setModel(new ListModelSet(entities));
		} catch (Exception e) {
			Messagebox.error(log, e);
		}
	}
}
