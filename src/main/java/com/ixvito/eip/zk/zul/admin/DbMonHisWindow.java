/*
 * Lets a user browse hourly averaged database-monitoring records (the master list) and the detail
 * rows behind each one. onCreate fills the date boxes with a 30-day range ending today, and the
 * two onChange handlers keep that range at most 30 days long with the end never before the start.
 * onQuery reads every query field and loads the master list. Selecting a master row loads its
 * detail rows and puts the row's hour in the detail area's title. The unaveraged-data button
 * clears the master list and shows recent detail rows instead. Both render handlers show a red
 * icon for status "A" and a green one otherwise.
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
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Listbox;
import com.ixvito.base.zk.zul.Listitem;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.Searchbox;
import com.ixvito.base.zk.zul.Select;
import com.ixvito.base.zk.zul.Textbox;
import com.ixvito.eip.bean.MtDbMonAvg;
import com.ixvito.eip.bean.MtDbMonDetail;
import com.ixvito.eip.bean.MtHostInfo;
import com.ixvito.eip.dao.DAOHelper;
import com.ixvito.eip.dao.MtDbMonAvgDAO;
import com.ixvito.eip.dao.MtDbMonDetailDAO;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.zkoss.zk.ui.event.ForwardEvent;

public class DbMonHisWindow extends GridMasterAndGridDetailReportWindow {

	private static final Logger log = LoggerFactory.getLogger(DbMonHisWindow.class);

	private static MtDbMonAvgDAO mdao = DAOHelper.getDAOF().getMtDbMonAvgDAO();
	private static MtDbMonDetailDAO ddao = DAOHelper.getDAOF().getMtDbMonDetailDAO();

	/**
	 * The maximum range, 30×24×60×60×1000 = 2,592,000,000 ms; the trailing L makes the last
	 * multiplication long, because this product is larger than Integer.MAX_VALUE.
	 */
	private static long maxPeriod = 30 * 24 * 60 * 60 * 1000L;// 30days

	private Searchbox apNameSboxQ;// 查詢條件，AP
	// 【主單】表
	private Listbox masterLbox;
	// 【明細】表
	private Listbox detailLbox;
	// 查詢條件，IP
	private Textbox dbIpTboxQ;

	// 查詢條件，資料庫名稱
	private Textbox dbNameTboxQ;

	// 查詢條件，連線帳號
	private Textbox dbAccountTboxQ;

	// 查詢條件，狀態，來源常數檔
	private Select statusSelQ;
	// 查詢條件，時間區間，開始
	private Datebox startDbox;
	// 查詢條件，時間區間，結束
	private Datebox endDbox;

	/**
	 * Set to the selected host's name, or to empty when nothing is selected.
	 */
	private String apName;// 查詢條件，AP的真實名稱

	private Detailarea titleDetailArea;// 表格區塊名稱
	
	/**
	 * Shared across all windows; SimpleDateFormat is not thread-safe, so it is used only while
	 * holding its lock.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH");

	public void onCreate() {
		apName = "";
		final Date endDate = DateUtils.getToday();
		// The default start is exactly maxPeriod before today, so the first range is already at
		// the longest allowed length.
		final Date startDate = new Date(endDate.getTime() - maxPeriod);

		startDbox.setValue(startDate);
		endDbox.setValue(endDate);
	}

	/**
	 * onChange事件，從起始时间
	 * 
	 * @param forwardEvent
	 */
	public void onChange$startDbox(ForwardEvent forwardEvent) {
		final Date startDate = (Date)startDbox.getValue();
		Date endDate = (Date)endDbox.getValue();
		// A start that makes the range longer than 30 days pulls the end forward to start + 30
		// days. A start after the end sets the end to a new Date with the same instant, so the two
		// boxes never hold the same Date object.
		if (endDate.getTime() - startDate.getTime() > maxPeriod) {
			endDate = new Date(startDate.getTime() + maxPeriod);
			endDbox.setValue(endDate);
		} else if (endDate.before(startDate)) {
			endDbox.setValue(new Date(startDate.getTime()));
		}
	}

	/**
	 * onChange事件，到截止时间
	 * 
	 * @param forwardEvent
	 */
	public void onChange$endDbox(ForwardEvent forwardEvent) {
		Date startDate = (Date)startDbox.getValue();
		final Date endDate = (Date)endDbox.getValue();

		// This mirrors the start-date handler: a long range pulls the start back to end − 30 days,
		// and an end before the start moves the start to it.
		if (endDate.getTime() - startDate.getTime() > maxPeriod) {
			startDate = new Date(endDate.getTime() - maxPeriod);
			startDbox.setValue(startDate);
		} else if (endDate.before(startDate)) {
			startDbox.setValue(new Date(endDate.getTime()));
		}
	}

	/**
	 * 查询
	 */
	public void onQuery() {
		final MtHostInfo host = (MtHostInfo)apNameSboxQ.getSelectedValue();
		// With no host selected, the query gets a null host id.
		String hostId = host == null ? null : (String)host.getId();
		
		String status = (String)statusSelQ.getSelectedValue();
		String dbIp = dbIpTboxQ.getValue();
		
		String dbName = dbNameTboxQ.getValue();
		String dbAccount = dbAccountTboxQ.getValue();
		Date startDate = startDbox.getValue();
		// Moves the end to the last millisecond of the chosen day so that whole day is included;
		// an end box holding midnight becomes 23:59:59.999 of that date.
		Date endDate = new Date(endDbox.getValue().getTime() + 24 * 60 * 60 * 1000 - 1);
		
		try {
			List<MtDbMonAvg> datas = mdao.queryByApNameAndStatusAndDbIpAndDbNameAndDbAccountAndDate(hostId, status,
					dbIp, dbName, dbAccount, startDate, endDate);
			ListModelList model = new ListModelList(datas);
			masterLbox.setModel(model);
			// When there are no master rows, the detail area gets its default title and an empty
			// model, so details from an earlier selection do not stay on screen.
			if (datas.size() == 0) {
				this.setTitleDetailArea(Labels.getLabel("eip.admin.label.hourDetailStatus"));
				detailLbox.setModel(new ListModelList());
			}
		} catch (DAOException e) {
			Messagebox.error(log, e);
		}
	}

	/**
	 * Searchbox：查詢，AP名稱
	 * 
	 * @param forwardEvent
	 */
	@SuppressWarnings("unused")
	public void onSearchboxQuery$apNameSboxQ(ForwardEvent forwardEvent) {
		final SearchboxQueryEvent event = (SearchboxQueryEvent)forwardEvent.getOrigin();
		try {
			final String queryString = event.getCondition();
			List<MtHostInfo> datas = DAOHelper.getDAOF().getMtDbMonAvgDAO()
					.queryMtHostInfoInMtDbMonAvgByQueryString(queryString);
			// Hands the matching hosts back to the search box, which lists them for the user to
			// pick.
			event.setResultEntities(datas);
		} catch (DAOException e) {
			Messagebox.error(log, e);
		}
	}

	/**
	 * Searchbox：AP，選中事件，取出AP系統名稱
	 */
	public void onSelect$apNameSboxQ() {
		// A cleared selection resets the name to empty, as in onCreate.
		final MtHostInfo host = (MtHostInfo)apNameSboxQ.getSelectedValue();
		apName = host == null ? "" : host.getHostName();
	}

	/**
	 * 修改明細區塊名稱
	 * 
	 * @param title
	 */
	public void setTitleDetailArea(final String title) {
		titleDetailArea.setTitle(title);
	}

	/**
	 * 查詢未平均資料
	 */
	public void onClick$showUnavgBtn() {
		try {
			// 清空頭
			masterLbox.setModel(new ListModelList());
			final Date startDate = new Date();
			DateUtils.addHour(startDate, -1);
			List<MtDbMonDetail> datas = ddao.queryByDate(startDate);
			detailLbox.setModel(new ListModelList(datas, true));
			this.setTitleDetailArea(Labels.getLabel("eip.admin.btn.queryUnaveragedData"));
		} catch (DAOException e) {
			Messagebox.error(log, e);
		}
	}

	/**
	 * 主单列表渲染事件
	 * 
	 * @param forwardEvent
	 */
	public void onRenderEntity$masterLbox(ForwardEvent forwardEvent) {
		final RenderEntityEvent event = (RenderEntityEvent)forwardEvent.getOrigin();
		final Listitem item = (Listitem)event.getContainer();
		final Image dbAvgStatusImg = (Image)item.getComponent("dbAvgStatusImg");
		final MtDbMonAvg bean = (MtDbMonAvg)event.getEntity();
		// Only sysStatus "A" gets the red icon; every other value gets the green one.
		if (bean.getSysStatus().equals("A")) {
			dbAvgStatusImg.setSrc("/eip/images/icon/16_red.png");
		} else {
			dbAvgStatusImg.setSrc("/eip/images/icon/16_green.png");
		}

	}

	/**
	 * 选择主表时，点击事件
	 */
	public void onSelect$masterLbox() {
		if (masterLbox.getSelectedItem() != null) {
			final MtDbMonAvg bean = (MtDbMonAvg)masterLbox.getSelectedItem().getValue();
			if (bean != null) {
				// The shared formatter is used under its lock; the title becomes the label
				// followed by the range start in the form "(yyyy/MM/dd HH)".
				synchronized (sdf) {
					this.setTitleDetailArea(new StringBuilder(String.valueOf(Labels.getLabel("eip.admin.label.hourDetailStatus"))).append("(")
							.append(sdf.format(bean.getTimeRangeStart())).append(")")
							.toString());
				}
				try {
					/*
					 * 如果主表的这笔资料，是未平均状态所产生的，只需将明细表清空
					 */
					if (bean.getId() == null) {
						// A master row with a null id has no stored detail rows, so the current
						// detail model is emptied in place, and only if it exists.
						if ((ListModelList)detailLbox.getModel() != null) {
							((ListModelList)detailLbox.getModel()).clear();
						}
					} else {
						// A stored averaged row's detail rows are fetched by its Long id and
						// replace the detail model.
						List<MtDbMonDetail> datas = ddao.queryByDbAvgId((Long)bean.getId());
						detailLbox.setModel(new ListModelList(datas, true));
					}
				} catch (DAOException e) {
					Messagebox.error(log, e);
				}
			} else {
				// For a selected item with no value, only the title is reset; the detail list
				// keeps what it showed.
				this.setTitleDetailArea(Labels.getLabel("eip.admin.label.hourDetailStatus"));
			}
		}
	}

	/**
	 * 明细表渲染事件
	 * 
	 * @param forwardEvent
	 */
	public void onRenderEntity$detailLbox(ForwardEvent forwardEvent) {
		final RenderEntityEvent event = (RenderEntityEvent)forwardEvent.getOrigin();
		final Listitem item = (Listitem)event.getContainer();
		final Image dbDetailStatusImg = (Image)item.getComponent("dbDetailStatusImg");
		final MtDbMonDetail bean = (MtDbMonDetail)event.getEntity();
		if (bean.getSysStatus().equals("A")) {
			dbDetailStatusImg.setSrc("/eip/images/icon/16_red.png");
		} else {
			dbDetailStatusImg.setSrc("/eip/images/icon/16_green.png");
		}

	}

	/**
	 * 輸出PDF
	 */
	@Override
	public void onToPDF() {
		// Only passes the export on to the parent window's PDF output.
		super.onToPDF();
	}

	/**
	 * 輸出EXCEL
	 */
	@Override
	public void onToXLS() {
		super.onToXLS();
	}
}
