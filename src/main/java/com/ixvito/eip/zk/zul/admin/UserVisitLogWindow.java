/*
 * Queries one user's visit history within a single system over a date range of at most 30 days and
 * shows it in two grids. onInit loads the systems the user can pick, presets the range to the last
 * 30 days and gives both grids empty models. The two date handlers keep the range within that
 * limit, and the search box looks up active users. onQuery then runs a menu-visit query and a
 * URL-visit query with the same parameter map, and fills the mail list only when either query
 * returns rows.
 */
package com.ixvito.eip.zk.zul.admin;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.CollectionUtils;
import com.ixvito.base.util.DateUtils;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.zk.ui.event.SearchboxQueryEvent;
import com.ixvito.base.zk.util.BaseLabels;
import com.ixvito.base.zk.zul.Datebox;
import com.ixvito.base.zk.zul.Elistbox;
import com.ixvito.base.zk.zul.Grid;
import com.ixvito.base.zk.zul.GridMasterAndTabDetailWindow;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Searchbox;
import com.ixvito.base.zk.zul.Select;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.util.DaoUtils;
import com.ixvito.eip.util.PermissionUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.ForwardEvent;

/**	人員登錄查詢作業 **/ 
public class UserVisitLogWindow extends GridMasterAndTabDetailWindow{
	private static final Logger log = LoggerFactory.getLogger(UserVisitLogWindow.class);
	private DAO dao;
	private Select systemSelect;
	private Searchbox userSearchbox;
	private Datebox startDbox;
	private Datebox endDbox;
	/**
	 * Thirty days in milliseconds (2,592,000,000). The leading long literal makes the whole
	 * product long, since this value would overflow int.
	 */
	private static long maxPeriod = 1000l * 60 * 60 * 24 * 30;
	private Grid menuLogGrid;
	private Grid urlLogGrid;
	private Elistbox eboxM;
	@Override
	public void onInit() throws SQLException{
		dao = DaoUtils.getDAD(null);
		List<MLMapBean> systems =PermissionUtils.
				getSystemsToMailMgForSysAdmAndSuperAdm(dao, (String)super.userMB.get("user_id"),false);
		systemSelect.setModel(new ListModelList(systems));
		Date endDate = DateUtils.getToday();
		// The default range ends today and starts exactly maxPeriod earlier.
		Date startDate = new Date(endDate.getTime() - maxPeriod);
		startDbox.setValue(startDate);
		endDbox.setValue(endDate);
		
		menuLogGrid.setModel(new ListModelList(new ArrayList(),true));
		urlLogGrid.setModel(new ListModelList(new ArrayList(),true));
	}

	//Searchbox搜尋事件
	public void onSearchboxQuery$userSearchbox(ForwardEvent forwardEvent) throws SQLException {
		SearchboxQueryEvent event = (SearchboxQueryEvent)forwardEvent.getOrigin();
		String condition = event.getCondition();
		// Name, English name and login id are joined with a separator, and both sides are
		// lowercased. One LIKE therefore finds the typed text in any of the three fields
		// regardless of case. Disabled users are excluded.
		List<MapBean> users = dao.query(new StringBuilder("select * from fwcore.eip_user")
				.append(" where is_disabled='N' and lower(name||'!@#'||name_En||'!@#'||login_Id)")
				.append(" like lower('%'||:condition||'%') order by name, name_En, login_Id").toString(), MapUtils.newHashMap("condition", condition));
		event.setResultEntities(users);
	}

	//日期區間若超過30天時，自動調整迄日(以起日為基準)
	public void onChange$startDbox(ForwardEvent forwardEvent){
		Date startDate = startDbox.getValue();
		Date endDate = endDbox.getValue();
		// Example: with the end date fixed, moving the start 40 days earlier makes the gap exceed
		// maxPeriod, so the end is pulled to start plus 30 days. A start after the end moves the
		// end onto the start.
		if(endDate.getTime() - startDate.getTime()>maxPeriod){
			endDate = new Date(startDate.getTime() + maxPeriod);
			endDbox.setValue(endDate);
		}else if(endDate.before(startDate)){
			endDbox.setValue(new Date(startDate.getTime()));
		}
	}

	//日期區間若超過30天時，自動調整起日(以迄日為基準)
	public void onChange$endDbox(ForwardEvent forwardEvent){
		Date startDate = startDbox.getValue();
		Date endDate = endDbox.getValue();
		// This mirrors the start handler: the end date stays and the start moves, either to 30
		// days before the end or onto the end when the start was later.
		if(endDate.getTime() - startDate.getTime()>maxPeriod){
			startDate = new Date(endDate.getTime() - maxPeriod);
			startDbox.setValue(startDate);
		} else if(endDate.before(startDate)){
			startDbox.setValue(new Date(endDate.getTime()));
		}
	}


	
	//查詢登錄日誌作業
	public void onQuery() throws SQLException{
		String systemId = (String)((MapBean)systemSelect.getSelectedValue()).get("sys_id");
		MapBean user = (MapBean)userSearchbox.getSelectedValue();
		// With no user chosen, the exception marks the search box and stops the method before any
		// query runs.
		if(user==null)
			throw new WrongValueException(userSearchbox, BaseLabels.getMsgOfMustSelectOne());

		Date startDate = startDbox.getValue();
		// Adds 86,399,999 ms, one day minus a millisecond, so a midnight end value lets BETWEEN
		// include visits up to 23:59:59.999 of that day.
		Date endDate = new Date(endDbox.getValue().getTime() + 86399999l);
		
		// 參數設定
		Map<String,Object> args=MapUtils.newHashMap("sys_id",systemId,"user_id",user.get("user_id")
				,"startDate",startDate,"endDate",endDate);
		
		//系統內的訪問記錄
		StringBuilder msqlForM=new StringBuilder();
		msqlForM.append("select l.* , s.name_en sys_name_en , s.name_zh_tw sys_name_zh_tw , s.name_zh_cn sys_name_zh_cn , ")
				.append(" s.name_vi_vn sys_name_vi_vn , s.name_in_id sys_name_in_id , s.name_ja_jp sys_name_ja_jp , s.name_ko_kr sys_name_ko_kr , ")
				.append(" m.* from fwcore.eip_user_visit_log l")
				.append(" inner join fwcore.eip_sys_menu m on m.sys_menu_id=l.sys_menu_id")
				.append(" inner join fwcore.eip_system s on s.sys_id=m.sys_id")
				.append(" where s.sys_id=:sys_id and l.user_id=:user_id and l.visit_date between :startDate and :endDate")
				.append(" order by l.visit_date desc");
		List<MLMapBean> uvData = dao.query(msqlForM.toString(), args , -1 , -1 , true , null , MLMapBean.class);
		menuLogGrid.setModel(new ListModelList(uvData,true));

		
		//系統外的訪問記錄
		StringBuilder sqlForU=new StringBuilder();
		sqlForU.append("select *  from fwcore.eip_user_visit_url_log l")
				.append(" inner join fwcore.eip_system s")
				.append(" on s.sys_id=l.sys_id")
				.append(" where s.sys_id=:sys_id and l.user_id=:user_id and l.visit_date between :startDate and :endDate")
				.append(" order by l.visit_date desc");
		List<MLMapBean> uvuData = dao.query(sqlForU.toString(), args , -1 , -1 , true, null , MLMapBean.class);
		urlLogGrid.setModel(new ListModelList(uvuData,true));
		
		

		//查詢有資料時，有MailTo
		if(uvData.size()+uvuData.size()>0){
			// The single blank entry only makes the list non-empty; its value is never read here.
			eboxM.setModel(new ListModelList(CollectionUtils.newArrayList("")/* 強制設定成有資料*/,true));	
		}else{
			eboxM.setModel(new ListModelList());
		}
		
		
		
	}
}
