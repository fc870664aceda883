/*
 * Lets a user search routing executions of one system across the current and history execution
 * tables, show each execution's result links, and list the parameters of its start node. onInit
 * loads the selectable systems and a default one-day range, and the two date listeners keep that
 * range ordered and no wider than maxPeriod. onQuery fills lbox, onRenderEntity$lbox decorates
 * each rendered row, and onSelect$lbox fills detailLbox for the chosen row. All three handlers use
 * the dao created in onInit, so onInit has to run before any of them.
 */
package com.ixvito.eip.zk.zul.scheduling;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.DateUtils;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.ui.event.QueryEvent;
import com.ixvito.base.zk.ui.event.RenderEntityEvent;
import com.ixvito.base.zk.zul.Datebox;
import com.ixvito.base.zk.zul.GridMasterAndGridDetailReportWindow;
import com.ixvito.base.zk.zul.Link;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Listbox;
import com.ixvito.base.zk.zul.Listitem;
import com.ixvito.base.zk.zul.Select;
import com.ixvito.base.zk.zul.Textbox;
import com.ixvito.base.zk.zul.Vlayout;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.util.DaoUtils;
import com.ixvito.eip.util.PermissionUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zkoss.zk.ui.event.ForwardEvent;
import org.zkoss.zul.Label;

public class ExecQueryWindow extends GridMasterAndGridDetailReportWindow {
	private static final Logger log = LoggerFactory.getLogger(ExecQueryWindow.class);
	// 30天
	private static long maxPeriod = 2592000000L;
	
	private DAO dao;

	private Select sysSelQ,statusSelQ;
	private Textbox routingNameTboxQ;
	private Textbox execNoTboxQ;
	private Datebox sdateDboxQ,edateDboxQ;
	private Listbox lbox,detailLbox;

	public void onInit() throws SQLException{
		dao=DaoUtils.getDAD(null);
		
		// 取得当前域名
		String domain=Executions.getCurrentHttpServletRequest().getServerName();
		// The systems are looked up for the request's server name and the current user; the chosen
		// entry supplies the sys_id that onQuery filters on.
		List<MLMapBean> systems=PermissionUtils.getSystemsInExecQuery(dao, domain, (String) super.userMB.get("user_id"));
		sysSelQ.setModel(new ListModelList(systems));
		
		sdateDboxQ.setValue(DateUtils.getToday());
		// 默认先设置为start+1天
		Date edate=new Date(sdateDboxQ.getValue().getTime()+86400000L);
		edateDboxQ.setValue(edate);
	}

	/**
	 * 查询开始日期发生改变时的监视器方法
	 * @param event
	 */
	public void onChange$sdateDboxQ(ForwardEvent event){
		Date startDate=sdateDboxQ.getValue();
		Date endDate=edateDboxQ.getValue();
		// Example with days as numbers: if start moves to day 0 while end is day 45, the gap
		// exceeds 30 days and end is set to day 30; if end instead falls before start, end is set
		// to start plus one day.
		if(endDate.getTime()-startDate.getTime()>maxPeriod){
			// 如果start和end间隔超过1month，则自动设置end
			endDate=new Date(startDate.getTime()+maxPeriod);
			edateDboxQ.setValue(endDate);
		}
		else if(endDate.before(startDate)){
			// 如果查询结束日期小于查询开始日期，则弹回1天
			edateDboxQ.setValue(new Date(startDate.getTime()+86400000L));
		};
	}

	/**
	 * 查询结束日期发生改变时的监视器方法
	 * @param event
	 */
	public void onChange$edateDboxQ(ForwardEvent event){
		Date startDate=sdateDboxQ.getValue();
		Date endDate=edateDboxQ.getValue();
		// Mirror of the start listener, but here start is the field that moves: an end at day 45
		// with start at day 0 pulls start to day 15, and an end before start puts start one day
		// before end.
		if(endDate.getTime()-startDate.getTime()>maxPeriod){
			// 如果start和end间隔超过1month，则自动设置start
			startDate=new Date(endDate.getTime()-maxPeriod);
			sdateDboxQ.setValue(startDate);
		}
		else if(endDate.before(startDate)){
			// 如果查询结束日期小于查询开始日期，则弹回1天
			sdateDboxQ.setValue(new Date(endDate.getTime()-86400000L));
		};
	}

	/**
	 * 主查询方法
	 * @param event
	 * @throws SQLException
	 */
	@SuppressWarnings("unchecked")
	public void onQuery(QueryEvent event) throws SQLException{
		MLMapBean system=(MLMapBean) sysSelQ.getSelectedValue();
		String routingName=routingNameTboxQ.getValue();
		String execNo=execNoTboxQ.getValue();
		String status=statusSelQ.getSelectedStringValue();
		Date startDate=sdateDboxQ.getValue();
		Date endDate=edateDboxQ.getValue();
		// Rows from the current table are tagged is_his 'N' and rows from the history table 'Y',
		// each filtered by the scheduled_time range, substring matches on routing name and
		// execution number, and a status of '0' meaning any status. A row survives only if the
		// user owns the execution in the current or history owner table, or holds an enabled
		// SysAdm role whose adm_sys_id is the selected system.
		List<MLMapBean> datas=dao.query(
				"select * from (" +
						"select 'N' as is_his" +
						"\t\t, re1.execution_no" +
						"\t\t, re1.sys_id" +
						"\t\t, re1.routing_name" +
						"\t\t, re1.routing_type" +
						"\t\t, re1.status" +
						"\t\t, re1.scheduled_time" +
						"\t\t, re1.actual_etime" +
						"\t\t, re1.remark" +
						"\t\tfrom fwcore.sc_routing_exec re1" +
						"\t\twhere scheduled_time between :sdate and :edate" +
						"\t\tand routing_name like '%'||:routingName||'%'" +
						"\t\tand execution_no like '%'||:execNo||'%'" +
						"\t\tand ( '0'=:status or status = :status )" +
						"\t\tunion" +
						"\t\tselect 'Y' as is_his" +
						"\t\t, re2.execution_no" +
						"\t\t, re2.sys_id" +
						"\t\t, re2.routing_name" +
						"\t\t, re2.routing_type" +
						"\t\t, re2.status" +
						"\t\t, re2.scheduled_time" +
						"\t\t, re2.actual_etime" +
						"\t\t, re2.remark" +
						"\t\tfrom fwcore.sc_routing_exec_his re2" +
						"\t\twhere scheduled_time between :sdate and :edate" +
						"\t\tand routing_name like '%'||:routingName||'%'" +
						"\t\tand execution_no like '%'||:execNo||'%'" +
						"\t\tand ( '0'=:status or status = :status )" +
						"\t\t)" +
						" re inner join fwcore.eip_system s" +
						" on s.sys_id=re.sys_id" +
						" where s.sys_id=:sys_id" +
						
						// 数据权限控制
						" and (" +
						"\texists (" +
						"\t\tselect * from fwcore.SC_ROUTING_OWNER" +
						"\t\twhere execution_no=re.execution_no" +
						"\t\tand user_id=:user_id" +
						"\t)" +
						"\tor exists (" +
						"\t\tselect * from fwcore.SC_ROUTING_OWNER_HIS" +
						"\t\twhere execution_no=re.execution_no" +
						"\t\tand user_id=:user_id" +
						"\t)" +
						"\tor exists (" +
						"\t\tselect * from fwcore.eip_role r3" +
						"\t\tinner join fwcore.eip_role_user ru3 on r3.role_id=ru3.role_id" +
						"\t\twhere r3.is_disabled='N' and ru3.user_id=:user_id" +
						"\t\tand r3.role_id='SysAdm' and ru3.adm_sys_id=s.sys_id" +
						"\t) )"+
						
						" order by re.scheduled_time,re.routing_type,re.routing_name",
				MapUtils.newHashMap(new Object[]{"sys_id",system.get("sys_id")
						,"routingName",routingName
						,"execNo",execNo
						,"status",status
						,"sdate",startDate
						,"edate",endDate
						,"user_id",userMB.get("user_id")
						}),
				0,0,true, null, MLMapBean.class);
		// Each row placed in lbox is later decorated by onRenderEntity$lbox.
		lbox.setModel(new ListModelList(datas));
	}

	@SuppressWarnings("unchecked")
	public void onRenderEntity$lbox(ForwardEvent forwardEvent){
		// The forwarded event wraps the render event that carries the row bean and the Listitem
		// built for it.
		RenderEntityEvent event=(RenderEntityEvent)forwardEvent.getOrigin();
		MLMapBean bean = (MLMapBean) event.getEntity();
		Listitem item =  (Listitem) event.getContainer();
		Vlayout resultVlayout=(Vlayout) item.getComponent("resultVlayout");
		Label idLbl=(Label) item.getComponent("idLbl");
		try {
			String contextPath = (String) bean.get("context_path");
			// 根据sc_routing_exec的is_his判断从哪里查询本条流程的resultURLs参数
			String paramTabelName;
			// is_his picks which parameter table holds this execution's node-0 resultURLs entry.
			if ((Boolean) bean.get("is_his"))
				paramTabelName = "sc_node_parm_exec_his";
			else
				paramTabelName = "sc_node_parm_exec";
			// 取出节点0的结果参数resultURLs
			MapBean param = (MapBean) dao.queryUnique(
					new StringBuilder("select * from fwcore.").append(paramTabelName)
					.append(" where execution_no=:execution_no")
					.append(" and NODE_NO='0' and PARM_NAME='resultURLs'")
					.toString(), bean);
			// Without a resultURLs parameter no links are added, but the id label is still filled
			// below.
			if (param != null) {
				String parmValue = (String) param.get("parm_value");
				// parm_value holds a JSON object mapping each link caption to its URL; names()
				// returns those keys, one per entry counted by length().
				JSONObject urls = new JSONObject(parmValue);
				JSONArray keys = urls.names();
				// 遍历多个resultURL，生成对应的超链接
				for (int i = 0; i < urls.length(); i ++) {
					String name = keys.getString(i);
					String url = urls.getString(name);
					// 如果resultURL以斜杠开头，则认为是相对路径，应该加上前缀
					if (url.startsWith("/")) {
						// 如果context_path已经以http开头，则认为是绝对路径，直接与url拼装
						if (contextPath.startsWith("http")) {
							// A url starting with / is joined to context_path; when context_path
							// does not start with http, "/.." is put in front, so context_path
							// "/app" and url "/r/1" give "/../app/r/1".
							url = new StringBuilder(contextPath).append(url).toString();
						} else {// 否则认为是相对于当前站点相对路径，需要前缀返回到域名(..)，加上context_path和url
							url = new StringBuilder("/..").append(contextPath).append(url).toString();
						}
					}
					// Each link opens in a new window and is added under this row's resultVlayout.
					Link link = new Link(name, url);
					link.setTarget("_blank");
					link.setStyle("color:blue;");
					link.setParent(resultVlayout);
				}
			}
			// 取得流水号
			String[] idParts = ((String) bean.get("execution_no")).split("-",-1);
			String displayId = new StringBuilder(idParts[1]).append("-").append(idParts[2]).toString();
			idLbl.setValue(displayId);
		}
		catch (Exception e) {
			// Any failure, such as a bad JSON value or a short execution number, is shown as text
			// inside the row and logged, so one bad row does not stop the list from rendering.
			resultVlayout.appendChild(new Label(e.toString()));
			log.error(e);
		}
	}
	
	/**
	 * 主列表选中事件
	 * @throws SQLException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes", "unchecked" })
	public void onSelect$lbox() throws SQLException{
		// The selected row's execution_no and is_his drive both queries below.
		MLMapBean bean=(MLMapBean) lbox.getSelectedItem().getValue();
		// 根据sc_routing_exec的is_his判断查询当前表还是历史表
		String tabelSuffix;
		if((Boolean) bean.get("is_his")){
			tabelSuffix="_his";
		}
		else{
			tabelSuffix="";
		}
		// Start nodes are the nodes reached by a path whose FRONT_NODE_NO is 'START', read from
		// the current or _his tables to match the row.
		List<MapBean> startNodes=dao.query(
				new StringBuilder("select n.* from fwcore.sc_node_exec")
				.append(tabelSuffix).append(" n")
				.append(" inner join fwcore.sc_node_path_exec").append(tabelSuffix).append(" p")
				.append(" on n.execution_no=p.execution_no and n.node_no=p.REAR_NODE_NO")
				.append(" where n.execution_no=:execution_no")
				.append(" and p.FRONT_NODE_NO='START'")
				.toString(), bean);
		// When there is no start node, details stays empty and clears detailLbox; otherwise only
		// the first start node's parameters with a display_name are listed, ordered by parm_name,
		// with display_value falling back to parm_value.
		List<MapBean> details;
		// 没有start节点时明细为空
		if(startNodes.isEmpty()){
			details=new ArrayList<MapBean>();
		}
		else{
			// 取出第一个start节点的参数，作为主记录的详细信息
			details=dao.query(
					new StringBuilder("select p.*,coalesce(p.display_value,p.parm_value) real_display_value")
					.append(" from fwcore.sc_node_parm_exec").append(tabelSuffix).append(" p")
					.append(" where execution_no=:execution_no")
					.append(" and node_no=:node_no and display_name is not null")
					.append(" order by parm_name")
					.toString(), startNodes.get(0));
		}
		// Replaces the detail list each time a different execution is selected.
		detailLbox.setModel(new ListModelList(details));
	}
}
