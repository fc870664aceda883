/*
 * Shows alarm records in a list box, filtered by host, monitor type, item description, alarm mark
 * and a date range. onCreate seeds the range with the last 30 days. The two date-change handlers
 * keep the range within maxPeriod and in order by moving the other box. onQuery reads all the
 * filters, widens the end date to the end of its day and loads the matching MtAlarm rows through
 * the shared static DAO, and the host searchbox is filled from the same DAO. Each rendered row
 * whose alarm mark is "F" gets a red alarm-mark cell.
 */
package com.ixvito.eip.zk.zul.admin;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.util.DateUtils;
import com.ixvito.base.zk.ui.event.RenderEntityEvent;
import com.ixvito.base.zk.ui.event.SearchboxQueryEvent;
import com.ixvito.base.zk.zul.Datebox;
import com.ixvito.base.zk.zul.ListModel;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Listbox;
import com.ixvito.base.zk.zul.Listcell;
import com.ixvito.base.zk.zul.Listitem;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.Searchbox;
import com.ixvito.base.zk.zul.Select;
import com.ixvito.base.zk.zul.SingleGridReportWindow;
import com.ixvito.base.zk.zul.Textbox;
import com.ixvito.eip.bean.MtAlarm;
import com.ixvito.eip.bean.MtHostInfo;
import com.ixvito.eip.dao.DAOHelper;
import com.ixvito.eip.dao.MtAlarmDAO;

import java.util.Date;
import java.util.List;

import org.zkoss.zk.ui.event.ForwardEvent;

public class AlarmWindow extends SingleGridReportWindow {
    
	private final static Logger log = LoggerFactory.getLogger(AlarmWindow.class);

	/**
	 * Held statically, so every instance of this window shares this one DAO.
	 */
	private static MtAlarmDAO adao = DAOHelper.getDAOF().getMtAlarmDAO();
	
	// 30 days in milliseconds
	private static long maxPeriod = 30L * 24 * 60 * 60 * 1000;
	
	private Textbox monItemDescTboxQ;
	
	private Select monitorTypeSelQ;
	
	private Select alarmMkSelQ;
	
	private Datebox startDbox;
	
	private Datebox endDbox;
	
	private Listbox mtAlarmLbox;
	
	private Searchbox hostSboxQ;
	
	public void onCreate() {
		Date endDate = DateUtils.getToday();
		// The start is exactly maxPeriod before today, so the initial range already sits at the
		// 30-day limit that the change handlers enforce.
		Date startDate = new Date(endDate.getTime() - maxPeriod);
		startDbox.setValue(startDate);
		endDbox.setValue(endDate);
	}
	
	public void onSearchboxQuery$hostSboxQ(ForwardEvent forwardEvent) {
		try {
			SearchboxQueryEvent event = (SearchboxQueryEvent)forwardEvent.getOrigin();
			// 取得查詢字串
			String queryString = event.getCondition();
			
			// Only hosts that appear in alarm records are offered, matched against the typed text;
			// a DAO failure shows an error box and leaves the event's results unset.
			List<MtHostInfo> datas = adao.queryMtHostInfoInMtAlarmByQueryString(queryString);
			event.setResultEntities(datas);
		} catch (DAOException e) {
			Messagebox.error(log, e);
		}
	}
	
	public void onChange$startDbox(ForwardEvent forwardEvent) {
		Date startDate = startDbox.getValue();
		Date endDate = endDbox.getValue();
		
		// If the span is over the limit, the new start is kept and the end is pulled to start plus
		// 30 days; for example, a start at day 0 with an end at day 45 moves the end to day 30. An
		// end before the start is instead set equal to the start.
		if ((endDate.getTime() - startDate.getTime()) > maxPeriod) {
			endDate = new Date(startDate.getTime() + maxPeriod);
			endDbox.setValue(endDate);
		} else if (endDate.before(startDate)) {
			endDbox.setValue(new Date(startDate.getTime()));
		}
	}

	public void onChange$endDbox(ForwardEvent forwardEvent) {
		Date startDate = startDbox.getValue();
		Date endDate = endDbox.getValue();
		
		// This mirrors the start handler, except that the end just chosen stays and the start
		// moves: either to end minus 30 days or, when the start is after the end, onto the end.
		if ((endDate.getTime() - startDate.getTime()) > maxPeriod) {
			startDate = new Date(endDate.getTime() - maxPeriod);
			startDbox.setValue(startDate);
		} else if (endDate.before(startDate)) {
			startDbox.setValue(new Date(endDate.getTime()));
		}
	}

	public void onQuery() {
		try {
			MtHostInfo host = (MtHostInfo) hostSboxQ.getSelectedValue();
			// With no host chosen, the literal "0" is passed as the host number rather than null.
			String hostInfoNo = host == null ? "0" : host.getId();
			String monitorType = monitorTypeSelQ.getSelectedValue();
			String monItemDesc = monItemDescTboxQ.getValue();
			String alarmMk = alarmMkSelQ.getSelectedValue();
			Date startDate = startDbox.getValue();
			// end of the selected day
			Date endDate = new Date(endDbox.getValue().getTime() + 24L * 60 * 60 * 1000 - 1);
			
			// The end bound passed here is the chosen end value plus 86,399,999 ms, so a value at
			// 00:00 becomes 23:59:59.999 of the same day and alarms from that whole day are
			// included.
			List<MtAlarm> datas = adao.queryMtAlarmByQueryCondition(hostInfoNo, monitorType, monItemDesc, alarmMk, startDate, endDate);
			ListModel model  = new ListModelList(datas, true);
			log.debug("model.size={}", model.getSize());
			mtAlarmLbox.setModel(model);
		} catch (DAOException e) {
			Messagebox.error(log, e);
		}
	}
	
	public void onRenderEntity$mtAlarmLbox(ForwardEvent forwardEvent) {
		RenderEntityEvent event = (RenderEntityEvent) forwardEvent.getOrigin();
		MtAlarm bean = (MtAlarm) event.getEntity();
		Listitem item = (Listitem)event.getContainer();
		Listcell alarmMkListcell = (Listcell) item.getComponent("alarmMkListcell");
		// Only the alarm-mark cell is styled; rows with any other mark keep the default look.
		if (bean.getAlarmMk().equals("F")) {
			alarmMkListcell.setStyle("color: red");
		} 
	}
}
