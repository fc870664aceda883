/*
 * Drives an admin report of host monitoring data: a master list of averaged records (MtHostMonAvg)
 * and a detail list of the individual records (MtHostMonDetail) behind the selected average. The
 * host search box, status select and two date boxes feed onQuery, which fills the master list.
 * Selecting a master row then fills the detail list and retitles the detail area. The date-change
 * handlers keep the range at most maxPeriod long and never reversed. The "unaveraged" button
 * bypasses the master list and loads recent detail rows directly.
 */
package com.ixvito.eip.zk.zul.admin;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.util.DateUtils;
import com.ixvito.base.zk.ui.event.RenderEntityEvent;
import com.ixvito.base.zk.ui.event.SearchboxQueryEvent;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Datebox;
import com.ixvito.base.zk.zul.Detailarea;
import com.ixvito.base.zk.zul.GridMasterAndGridDetailReportWindow;
import com.ixvito.base.zk.zul.Image;
import com.ixvito.base.zk.zul.Label;
import com.ixvito.base.zk.zul.ListModel;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Listbox;
import com.ixvito.base.zk.zul.Listitem;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.Searchbox;
import com.ixvito.base.zk.zul.Select;
import com.ixvito.eip.bean.MtHostInfo;
import com.ixvito.eip.bean.MtHostMonAvg;
import com.ixvito.eip.bean.MtHostMonDetail;
import com.ixvito.eip.dao.DAOHelper;
import com.ixvito.eip.dao.MtHostMonAvgDAO;
import com.ixvito.eip.dao.MtHostMonDetailDAO;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.zkoss.zk.ui.event.ForwardEvent;

public class HostMonWindow extends GridMasterAndGridDetailReportWindow {
	private static final Logger log = LoggerFactory.getLogger(HostMonWindow.class);

	/* longest allowed query range: 30 days in milliseconds */
	private static long maxPeriod = 2592000000L;

	/**
	 * Holds MtHostMonAvg rows; its selection drives what detailLbox shows.
	 */
	private Listbox masterLbox;
	/**
	 * Holds MtHostMonDetail rows, loaded either from the selected master row or from the
	 * unaveraged-data button.
	 */
	private Listbox detailLbox;

	private Searchbox hostSbox;
	private Select statusSel;
	private Datebox startDbox;
	private Datebox endDbox;
	private Detailarea datailArea;

	/**
	 * One shared instance serves every window; SimpleDateFormat is not thread-safe, so it is
	 * used only while holding its lock.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH");
	/**
	 * Both DAOs are static, so every instance of this window shares the same two DAO objects.
	 */
	private static MtHostMonAvgDAO mdao = DAOHelper.getDAOF().getMtHostMonAvgDAO();
	private static MtHostMonDetailDAO ddao = DAOHelper.getDAOF().getMtHostMonDetailDAO();

	/**
	 * The initial range is the widest allowed: the end is today and the start is exactly maxPeriod
	 * earlier.
	 */
	public void onCreate() {
		Date endDate = DateUtils.getToday();
		java.util.Date startDate = new java.util.Date(endDate.getTime() - maxPeriod);
		this.startDbox.setValue(startDate);
		this.endDbox.setValue(endDate);
	}

	public void onSearchboxQuery$hostSbox(ForwardEvent forwardEvent) {
		try {
			SearchboxQueryEvent event = (SearchboxQueryEvent) forwardEvent.getOrigin();
			String condition = event.getCondition();
			List<MtHostInfo> datas = mdao.queryMtHostInfoInMtHostMonAvgByQueryString(condition);
			event.setResultEntities(datas);
		} catch (DAOException e) {
			Messagebox.error(log, e);
		}

	}

	/**
	 * Moving the start adjusts only the end: if the start is day 0 and the end is day 45, the
	 * 45-day gap exceeds 30 days, so the end becomes day 30. If the end is before the start, the
	 * end becomes a copy of the start.
	 */
	public void onChange$startDbox(ForwardEvent forwardEvent) {
		Date startDate = this.startDbox.getValue();
		Date endDate = this.endDbox.getValue();
		if (endDate.getTime() - startDate.getTime() > maxPeriod) {
			endDate = new Date(startDate.getTime() + maxPeriod);
			this.endDbox.setValue(endDate);
		} else if (endDate.before(startDate)) {
			this.endDbox.setValue(new Date(startDate.getTime()));
		}
	}

	/**
	 * Mirror of onChange$startDbox: here the start is the value that moves, so the end the user
	 * just picked is kept.
	 */
	public void onChange$endDbox(ForwardEvent forwardEvent) {
		Date startDate = this.startDbox.getValue();
		Date endDate = this.endDbox.getValue();
		if (endDate.getTime() - startDate.getTime() > maxPeriod) {
			startDate = new Date(endDate.getTime() - maxPeriod);
			this.startDbox.setValue(startDate);
		} else if (endDate.before(startDate)) {
			this.startDbox.setValue(new Date(endDate.getTime()));
		}
	}

	public void onQuery() {
		try {
			MtHostInfo host = (MtHostInfo) this.hostSbox.getSelectedValue();
			// When no host is picked in the search box, the DAO receives "0" as the host id.
			String hostId = host == null ? "0" : (String) host.getId();
			String status = this.statusSel.getSelectedStringValue();
			Date startDate = this.startDbox.getValue();
			// last millisecond of the selected end day
			Date endDate = new Date(this.endDbox.getValue().getTime() + 86399999L);
			List<MtHostMonAvg> datas = mdao.queryByHostAndStatusAndDate(hostId, status, startDate, endDate);
			ListModel model = new ListModelList(datas, true);
			// A non-empty result keeps the previous detail list and title until a master row is
			// selected.
			this.masterLbox.setModel(model);
			// An empty result resets the detail title and empties the detail list.
			if (datas.isEmpty()) {
				setDetailTitle((String) null);
				detailLbox.setModel(new ListModelList());
			}
		} catch (DAOException e) {
			Messagebox.error(log, e);
		}
	}

	public void onSelect$masterLbox() {
		try {
			MtHostMonAvg bean = (MtHostMonAvg) this.masterLbox.getSelectedItem().getValue();
			log.debug("ddao={},bean={}", ddao, bean);
			// Detail rows are looked up by the average record's id, which is cast to Long.
			List<MtHostMonDetail> datas = ddao.queryByAvg((Long) bean.getId());
			detailLbox.setModel(new ListModelList(datas, true));
			setDetailTitle(bean);
		} catch (DAOException e) {
			Messagebox.error(log, e);
		}
	}

	/**
	 * Formats the record's range start to hour precision, such as "2024/01/05 13", and passes it
	 * to the String overload. A null bean restores the plain title.
	 */
	private void setDetailTitle(MtHostMonAvg bean) {
		if (bean != null) {
			synchronized (sdf) {
				setDetailTitle(sdf.format(bean.getTimeRangeStart()));
			}
		} else {
			setDetailTitle((String) null);
		}
	}

	/**
	 * With a description, the title reads as the localized label followed by the description in
	 * parentheses. With null, only the label is shown.
	 */
	private void setDetailTitle(String description) {
		if (description != null) {
			datailArea.setTitle(new StringBuilder(String.valueOf(Labels.getLabel("eip.admin.label.hourDetailStatus"))).append("(").append(description).append(")").toString());
		} else {
			datailArea.setTitle(Labels.getLabel("eip.admin.label.hourDetailStatus"));
		}
	}

	/**
	 * Empties the master list so no average row appears selected, then shows the detail rows that
	 * queryByDate returns.
	 */
	public void onClick$showUnavgBtn() {
		try {
			ListModel model = new ListModelList();
			this.masterLbox.setModel(model);
			Date startDate = new Date();
			// The value returned by addHour is not kept, so queryByDate receives whatever
			// startDate holds after this call.
			DateUtils.addHour(startDate, -1);
			List<MtHostMonDetail> datas = ddao.queryByDate(startDate);
			detailLbox.setModel(new ListModelList(datas, true));
			setDetailTitle(Labels.getLabel("eip.admin.btn.queryUnaveragedData"));
		} catch (DAOException e) {
			Messagebox.error(log, e);
		}
	}

	public void onRenderEntity$masterLbox(ForwardEvent forwardEvent) {
		RenderEntityEvent event = (RenderEntityEvent) forwardEvent.getOrigin();
		Listitem item = (Listitem) event.getContainer();
		MtHostMonAvg bean = (MtHostMonAvg) event.getEntity();
		Image img = (Image) item.getComponent("avgStatusImg");
		// Only the exact status "A" gets the red icon; every other value, null included, gets
		// green.
		if ("A".equals(bean.getSysStatus())) {
			img.setSrc("/eip/images/icon/16_red.png");
		} else {
			img.setSrc("/eip/images/icon/16_green.png");
		}
	}

	public void onRenderEntity$detailLbox(ForwardEvent forwardEvent) {
		RenderEntityEvent event = (RenderEntityEvent) forwardEvent.getOrigin();
		Listitem item = (Listitem) event.getContainer();
		MtHostMonDetail bean = (MtHostMonDetail) event.getEntity();
		Image img = (Image) item.getComponent("detailStatusImg");
		log.debug("SysStatus={},==A?{}", bean.getSysStatus(), "A".equals(bean.getSysStatus()));
		// Same icon rule as the master list: "A" is red, anything else is green.
		if ("A".equals(bean.getSysStatus())) {
			img.setSrc("/eip/images/icon/16_red.png");
		} else {
			img.setSrc("/eip/images/icon/16_green.png");
		}
	}

	/**
	 * Label that shows numeric values divided by 1024 twice, so 5242880 is displayed as 5.0.
	 * Values that are not a Number are passed on unchanged.
	 */
	public static class MBLabel extends Label {

		@Override
		public void setValue(Object value) {
			if (value instanceof Number) {
				Number num = (Number) value;
				double b = num.doubleValue();
				double mb = b / 1024 / 1024;
				value = mb;
			}
			super.setValue(value);
		}

	}
}
