/*
 * Backs a scheduling screen that lists routing executions, shows the selected one in a form with
 * tabbed detail lists, and lets the user edit it or duplicate it. onInit fills the system filter
 * and sets the shared dao field, which the query, select, copy, save and render handlers all use
 * afterwards. onQuery loads the list from either the current tables or the _his tables, and
 * selecting a row fills the node, path, database and owner components. The copy button builds a
 * new unsaved entity that holds those children in memory. onSaveEntity$form then writes that
 * entity and every child row under one generated execution number and commits once.
 */
package com.ixvito.eip.zk.zul.scheduling;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.DateUtils;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.ui.event.BeforeModifyEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeSaveEntityEvent;
import com.ixvito.base.zk.ui.event.QueryEvent;
import com.ixvito.base.zk.ui.event.RenderEntityEvent;
import com.ixvito.base.zk.ui.event.SaveEntityEvent;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Button;
import com.ixvito.base.zk.zul.Datebox;
import com.ixvito.base.zk.zul.Elistbox;
import com.ixvito.base.zk.zul.Form;
import com.ixvito.base.zk.zul.FormMasterAndTabDetailWindow;
import com.ixvito.base.zk.zul.Grid;
import com.ixvito.base.zk.zul.Griditem;
import com.ixvito.base.zk.zul.Label;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Listbox;
import com.ixvito.base.zk.zul.Listitem;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.Select;
import com.ixvito.base.zk.zul.Textbox;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.util.DaoUtils;
import com.ixvito.eip.util.PermissionUtils;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.ForwardEvent;

@SuppressWarnings("serial")
public class ExecWindow extends FormMasterAndTabDetailWindow {

	private static final Logger log = LoggerFactory.getLogger(ExecWindow.class);

	/**
	 * Formats a time span rather than a clock time: a difference of 3,725,000 ms prints as
	 * 01:02:05. Both users lock on it first because SimpleDateFormat keeps mutable state between
	 * calls.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
	static {
		// A zero offset stops the server's time zone from being added to the span's milliseconds.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
	}
	
	/**
	 * Obtained once in onInit, and onSaveEntity$form commits or rolls back on this same object.
	 */
	private DAO dao;
	
	private Button
		copyBtn,
		remarkBtn,
		errBtn,
		nodeErrBtn;
	private Select
		dataTypeSelQ,
		typeSelQ,
		sysSelQ,
		statusSelQ,
		statusSel;
	private Textbox
		routingNameTboxQ,
		execNoTboxQ;
	private Datebox
		sdateDboxQ,
		edateDboxQ,
		schTimeDbox;
	private Listbox
		lbox;
	private Form
		form;
	private Label
		schTimeLbl,
		statusLbl;
	private Elistbox
		nodeEbox;
	private Grid
		paramGrid,
		pathGrid,
		dbGrid,
		ownerGrid;
	/**
	 * Super managers get each system that has at least one routing, ordered by seq. Everyone else
	 * gets only the systems PermissionUtils returns for their user_id.
	 */
	public void onInit() throws SQLException{
		dao = DaoUtils.getDAD(null);
		
		List<MLMapBean> systemsQ;
		if(isSuperManager){
			systemsQ = dao.query("select s.* from fwcore.eip_system s\r\n" + 
					"where exists( select * from fwcore.sc_routing r where s.sys_id=r.sys_id)\r\n" + 
					"order by s.seq", null, -1, -1, true, null, MLMapBean.class);
		}else{
			systemsQ = (List<MLMapBean>) PermissionUtils.getSystemsForSysAdm(dao, (String)super.userMB.get("user_id"));
		}
		// Puts a sys_id "0" entry first, and onQuery reads '0' as "any system".
		systemsQ.add(0, new MLMapBean("sys_id", "0"));
		sysSelQ.setModel(new ListModelList<>(systemsQ));
	}
	
	public void onSelect$dataTypeSelQ(){
		String dataType = dataTypeSelQ.getSelectedStringValue();
		// T clears both date bounds. Any other value sets a window that ends at
		// DateUtils.getToday() and starts 2,592,000,000 ms (30 × 24 × 3600 × 1000) earlier.
		if("T".equals(dataType)){
			sdateDboxQ.setValue(null);
			edateDboxQ.setValue(null);
		}else{
			Date edate = DateUtils.getToday();
			edateDboxQ.setValue(edate);
			Date sdate = new Date(edate.getTime() - (30L * 24 * 3600 * 1000));  // 30 days.
			sdateDboxQ.setValue(sdate);
		}
	}
	
	/**
	 * Builds one SQL statement and binds each filter as a named parameter. A '0' for system,
	 * routing type or status turns that filter off, and the name and execution-number filters
	 * match substrings. The result replaces the list model.
	 */
	public void onQuery(QueryEvent event) throws SQLException{
		String dataType = dataTypeSelQ.getSelectedStringValue();
		String routingType = typeSelQ.getSelectedStringValue();
		MLMapBean system = (MLMapBean)sysSelQ.getSelectedValue();
		String routingName = routingNameTboxQ.getValue();
		String execNo = execNoTboxQ.getValue();
		// Status stays a char to match the status column, which colTypes below asks the dao to
		// return as char.
		char status = (char)statusSelQ.getSelectedValue();
		Date sdate = sdateDboxQ.getValue();
		// An empty start date becomes the epoch, so the between condition always has two bounds.
		if(sdate == null){
			sdate = new Date(0);
		}
		Date edate = edateDboxQ.getValue();
		if(edate == null){
			// An empty end date is replaced with a fixed upper bound for the same reason.
			edate = new Date(253402271999999L);
		}

		// T reads the current tables and any other choice reads the _his tables. The is_his column
		// records that per row, so later handlers open the same table set.
		String tabelSuffix = "T".equals(dataType) ? "" : "_his";
		// For anyone who is not a super manager, the exists clause keeps only rows whose system
		// the user administers through an enabled SysAdm role. It also requires that the user has
		// no sys_user_disable row for that system with a null confirm_action.
		StringBuilder sql = new StringBuilder()
			.append("select re.*,").append("T".equals(dataType) ? "'N'" : "'Y'").append(" as is_his")
			.append(" , s.name_en sys_name_en")
			.append(" , s.name_zh_tw sys_name_zh_tw")
			.append(" , s.name_zh_cn sys_name_zh_cn")
			.append(" , s.name_vi_vn sys_name_vi_vn")
			.append(" , s.name_in_id sys_name_in_id")
			.append(" , s.name_ja_jp sys_name_ja_jp")
			.append(" , s.name_ko_kr sys_name_ko_kr")
			.append(" from fwcore.sc_routing_exec").append(tabelSuffix).append(" re")
			.append(" inner join fwcore.eip_system s on s.sys_id=re.sys_id")
			.append(" where ('0'=:sys_id or s.sys_id=:sys_id)")
			.append(" and ( '0'=:routingType or re.routing_type=:routingType )")
			.append(" and re.scheduled_time between :sdate and :edate")
			.append(" and re.routing_name like '%'||:routingName||'%'")
			.append(" and re.execution_no like '%'||:execNo||'%'")
			.append(" and ( '0'=:status or re.status = :status )")
			.append(isSuperManager ? "" : (" and exists ("
					+ "		select * from fwcore.eip_role r3"
					+ "		inner join fwcore.eip_role_user ru3 on r3.role_id=ru3.role_id"
					+ "		where r3.is_disabled='N' and ru3.user_id=:user_id"
					+ "		and r3.role_id='SysAdm' and ru3.adm_sys_id=s.sys_id"
					+ "		and not exists("
					+ "			select * from fwcore.sys_user_disable ud"
					+ "			where ud.confirm_action is null and s.sys_id=ud.sys_id"
					+ "			and ud.user_id=:user_id"
					+ "		)"
					+ "	)")
				)
			.append(" order by re.scheduled_time,re.routing_type,re.routing_name");

		Map<String, Object> params = MapUtils.newHashMap(
				  "sys_id", system.get("sys_id"), "routingType", routingType
				, "routingName", routingName, "execNo", execNo, "status", status
				, "sdate", sdate, "edate", edate, "user_id", super.userMB.get("user_id")
			);
		Map<String, Class<?>> colTypes = MapUtils.newHashMap("status", char.class);

		List<? extends MapBean> datas = dao.query(sql.toString(), params, 0, 0, true, colTypes, MLMapBean.class);

		lbox.setModel(new ListModelList<>(datas));
	}

	/**
	 * Colors list rows by status: F is red, W is blue and M is light grey, while other statuses
	 * keep the default style.
	 */
	public void onRenderEntity$lbox(ForwardEvent forwardEvent){
		RenderEntityEvent event = (RenderEntityEvent) forwardEvent.getOrigin();
		MLMapBean bean = (MLMapBean) event.getEntity();
		Listitem item = (Listitem) event.getContainer();
		
		char status = (char)bean.get("Status");
		if(status == 'F'){
			item.setStyle("color:red;");
		}else if(status == 'W'){
			item.setStyle("color:blue;");
		}else if(status == 'M'){
			item.setStyle("color:#DDD;");
		}
	}
	
	/**
	 * The form gets the "M" button set only when the row has no sys_id or the user is SysAdm of
	 * its system. Otherwise the form gets no buttons.
	 */
	public void onSelect$lbox(ForwardEvent forwardEvent) throws SQLException{
		Listbox lbox = (Listbox) forwardEvent.getOrigin().getTarget();
		Listitem item = lbox.getSelectedItem();
		MLMapBean bean = (MLMapBean) item.getValue();
		
		String sysId = (String)bean.get("sys_id");
		boolean isEditable = sysId == null || PermissionUtils.isSysAdm(dao, userMB, sysId);
		form.setBtns(isEditable ? "M" : "");

		ListModelList<MapBean> nodeModel, pathModel, dbModel, ownerModel;
		// A row without an execution_no carries its children in the nodes, paths, dbs and owners
		// lists that onClick$copyBtn stores on it. A saved row is reloaded from the current or
		// _his child tables, as is_his chooses.
		if(bean.get("execution_no") == null){
			nodeModel = new ListModelList<>((List<MapBean>) bean.get("nodes"), true);
			pathModel = new ListModelList<>((List<MapBean>) bean.get("paths"), true);
			dbModel = new ListModelList<>((List<MapBean>) bean.get("dbs"), true);
			ownerModel = new ListModelList<>((List<MapBean>) bean.get("owners"), true);
		}else{
			String tabelSuffix = (boolean)bean.get("is_his") ? "_his" : "";
			
			// The row bean itself is the parameter map that supplies :execution_no.
			List<MapBean> nodes = dao.query("select * from fwcore.sc_node_exec" + tabelSuffix
					+ " where execution_no=:execution_no"
					+ " order by node_no", bean);

			// Joins each path to its front and rear node rows of the same execution to get their
			// names and class paths. The left joins keep a path even when one of those node rows
			// is absent.
			List<MapBean> paths = dao.query("select p.* "
					+ ",f.node_name as front_node_name ,f.class_path as front_node_class_path"
					+ " ,r.node_name as rear_node_name ,r.class_path as rear_node_class_path"
					+ " from fwcore.sc_node_path_exec" + tabelSuffix + " p"
					+ " left outer join fwcore.sc_node_exec" + tabelSuffix + " f"
					+ " on p.execution_no=f.execution_no and p.front_node_no=f.node_no"
					+ " left outer join fwcore.sc_node_exec" + tabelSuffix + " r"
					+ " on p.execution_no=r.execution_no and p.rear_node_no=r.node_no"
					+ " where p.execution_no=:execution_no"
					+ " order by p.sort", bean);

			// Reaches connection details through the pool rows linked to this execution.
			List<MapBean> dbs = dao.query("select db.*,p.db_Account,p.CONNPOOL_NO"
					+ " from fwcore.MT_DBCONN db inner join fwcore.MT_DBCONNPOOL p on db.DBCONN_NO=p.DBCONN_NO"
					+ " inner join fwcore.SC_DBCONN_EXEC" + tabelSuffix + " e on p.CONNPOOL_NO=e.CONNPOOL_NO"
					+ " where e.execution_no=:execution_no"
					+ " order by db.DB_IP,db.DB_PORT,db.db_name,p.db_Account", bean);

			List<MapBean> owners = dao.query("select u.* from fwcore.sc_routing_owner" + tabelSuffix + " o"
					+ " inner join fwcore.eip_user u on o.user_id=u.user_id"
					+ " where o.execution_no=:execution_no"
					+ " order by u.name", bean);
			
			nodeModel = new ListModelList<>(nodes, true);
			pathModel = new ListModelList<>(paths, true);
			dbModel = new ListModelList<>(dbs, true);
			ownerModel = new ListModelList<>(owners, true);
		}
		nodeEbox.setModel(nodeModel);
		pathGrid.setModel(pathModel);
		dbGrid.setModel(dbModel);
		ownerGrid.setModel(ownerModel);
	}
	
	/**
	 * In edit mode, copy is disabled. The scheduled-time date box is enabled only for duplicates,
	 * and it replaces the label only while the duplicate waits (status W). Outside edit mode, copy
	 * needs a current entity whose system the user administers.
	 */
	public void onRenderEntity$form(ForwardEvent forwardEvent) throws SQLException{
		RenderEntityEvent event = (RenderEntityEvent) forwardEvent.getOrigin();
		MLMapBean bean = (MLMapBean)event.getEntity();
		char status = bean == null ? ' ' : (char)bean.get("status");

		if(event.isEditableMode()){  // Page is edit mode.
			copyBtn.setDisabled(true);
			boolean isDuplicate = (boolean) bean.get("is_duplicate");
			schTimeDbox.setDisabled(!isDuplicate);
			if(isDuplicate && status == 'W'){
				schTimeDbox.setVisible(true);
				schTimeLbl.setVisible(false);
			}else{
				schTimeDbox.setVisible(false);
				schTimeLbl.setVisible(true);
			}
		}else{
			boolean isSysAdm = bean != null && PermissionUtils.isSysAdm(dao, userMB, (String)bean.get("sys_id"));
			copyBtn.setDisabled(bean == null || !isSysAdm);
			schTimeLbl.setVisible(true);
			schTimeDbox.setVisible(false);
		}

		// The status select appears only when editing a saved execution whose status is E or W.
		// Its items are rebuilt only if the first item does not already match: E offers E and N, W
		// offers W and M.
		boolean showStatusSel = event.isEditableMode() && bean.get("execution_no") != null && (status=='E' || status=='W');
		statusLbl.setVisible(!showStatusSel);
		statusSel.setVisible(showStatusSel);
		if(statusSel.isVisible()){
			Listitem item = null;
			statusSel.setFld("status");
			item = statusSel.getFirstItem();
			if(status == 'E'){
				if(item==null || 'E'!=(char)item.getValue()){
					statusSel.getChildren().clear();
					new Listitem(Labels.getLabel("eip.scheduling.label.statusE"), 'E').setParent(statusSel);
					new Listitem(Labels.getLabel("eip.scheduling.label.statusN"), 'N').setParent(statusSel);
				}
			}else{  // Waiting.
				if(item==null || 'W'!=(char)item.getValue()){
					statusSel.getChildren().clear();
					new Listitem(Labels.getLabel("eip.scheduling.label.statusW"), 'W').setParent(statusSel);
					new Listitem(Labels.getLabel("eip.scheduling.label.statusM"), 'M').setParent(statusSel);
				}
			}
		}else{
			statusSel.setFld(null);
		}

		// The error button shows only when Error_Message has non-blank text.
		errBtn.setVisible(bean != null && !StringUtils.isBlank((String) bean.get("Error_Message")));

		// spend_time comes from the actual start and end times. For example, 10:00:00 to 10:02:30
		// gives 00:02:30. Nothing is stored if either time is missing.
		if(bean != null){
			Date sTime = (Date) bean.get("ACTUAL_STIME");
			Date eTime = (Date) bean.get("ACTUAL_ETIME");
			if(sTime != null && eTime != null){
				synchronized (sdf) {
					bean.putAsInitial("spend_time", sdf.format(new Date(eTime.getTime() - sTime.getTime())));
				}
			}
		}
	}

	/**
	 * Builds an in-memory duplicate of the current execution and adds it to the form without
	 * saving. It is scheduled at the current minute with status W, is_duplicate true and is_his
	 * false, and no execution_no. Its children are copied from whatever the detail components
	 * currently show, so onSelect$lbox must have loaded them for this same entity.
	 */
	public void onClick$copyBtn() throws SQLException{
		MLMapBean src = (MLMapBean)form.getCurrentEntity();

		MLMapBean bean = new MLMapBean();
		
		String[] copyCols = new String[]{
			  "corr_code"
			, "delay_time"
			, "max_delay_time"
			, "routing_name"
			, "routing_no"
			, "routing_type"
		};
		for(String col : copyCols) bean.put(col, src.get(col));

		// New added columns.
		Date date = new Date();
		// Clears the sub-minute fields, so 14:37:52.318 becomes 14:37:00.000.
		DateUtils.setMillisecond(date, 0);
		DateUtils.setSecond(date, 0);

		bean.put("is_disabled", false);
		bean.put("is_duplicate", true);
		bean.put("remark", "Duplicated by IT.");
		bean.put("scheduled_time", date);
		bean.put("status", 'W');
		bean.put("sys_id", src.get("sys_id"));
		bean.putAsInitial("is_his", false);

		String[] sysCols = new String[]{
				  "sys_name_en"
				, "sys_name_zh_tw"
				, "sys_name_zh_cn"
				, "sys_name_vi_vn"
				, "sys_name_in_id"
				, "sys_name_ja_jp"
				, "sys_name_ko_kr"
			};
		for(String col : sysCols) bean.putAsInitial(col, src.get(col));
		
		List<MapBean> nodes = new ArrayList<>();
		List<MapBean> paths = new ArrayList<>();
		List<MapBean> dbs = new ArrayList<>();
		List<MapBean> owners = new ArrayList<>();
		bean.putAsInitial("nodes", nodes);
		bean.putAsInitial("paths", paths);
		bean.putAsInitial("dbs", dbs);
		bean.putAsInitial("owners", owners);

		MapBean bn;

		// Each node's parameters are read from the same table set the source row came from.
		String tabelSuffix = (boolean)src.get("is_his") ? "_his" : "";  // Copy from history or normal.

		for(MapBean cnode : (List<MapBean>)((ListModelList<?>)nodeEbox.getModel()).getInnerList()){
			nodes.add(bn = new MapBean());
			bn.put("node_no", cnode.get("node_no"));
			bn.put("node_name", cnode.get("node_name"));
			bn.put("class_path", cnode.get("class_path"));

			List<MapBean> params = new ArrayList<>();
			bn.putAsInitial("params", params);
			List<MapBean> srcParams = getScParamExecs(dao, cnode, tabelSuffix);
			for(MapBean parm : srcParams){
				// Keeps only the listed parameter columns. The execution number is assigned at
				// save.
				params.add(parm.cloneAsDirty("node_no", "parm_name", "parm_value", "display_name", "display_value"));
			}
		}
		
		for(MapBean cpath : (List<MapBean>)((ListModelList<?>)pathGrid.getModel()).getInnerList()){
			paths.add(bn = new MapBean());
			bn.put("front_node_no", cpath.get("front_node_no"));
			bn.putAsInitial("front_node_name", cpath.get("front_node_name"));
			bn.putAsInitial("front_node_class_path", cpath.get("front_node_class_path"));
			bn.put("rear_node_no", cpath.get("rear_node_no"));
			bn.putAsInitial("rear_node_name", cpath.get("rear_node_name"));
			bn.putAsInitial("rear_node_class_path", cpath.get("rear_node_class_path"));
			bn.put("sort", cpath.get("sort"));
		}

		// Only connpool_no here and user_id in owners below are put as normal values. The
		// remaining columns are carried with putAsInitial so the grids can still display them.
		for(MapBean db : (List<MapBean>)((ListModelList<?>)dbGrid.getModel()).getInnerList()){
			dbs.add(bn = new MapBean());
			for(String col : db.getColNames()){
				if("connpool_no".equalsIgnoreCase(col)){
					bn.put(col, db.get(col));
				}else{
					bn.putAsInitial(col, db.get(col));
				}
			}
		}
		
		for(MapBean owner : (List<MapBean>)((ListModelList<?>)ownerGrid.getModel()).getInnerList()){
			owners.add(bn = new MapBean());
			for(String col : owner.getColNames()){
				if("user_id".equalsIgnoreCase(col)){
					bn.put(col, owner.get(col));
				}else{
					bn.putAsInitial(col, owner.get(col));
				}
			}
		}

		form.addEntity(bean);
	}
	
	// Get routing node execute parameters.
	private static List<MapBean> getScParamExecs(DAO dao, MapBean node, String tabelSuffix) throws SQLException{
		List<MapBean> params = dao.query("select * from fwcore.sc_node_parm_exec" + tabelSuffix
				+ " where execution_no=:execution_no and node_no=:node_no"
				+ " order by parm_name", node);
		return params;
	}
	
	/**
	 * Only executions in status W or E may be edited. Any other status shows a warning and stops
	 * the edit.
	 */
	public void onBeforeModifyEntity$form(ForwardEvent forwardEvent){
		BeforeModifyEntityEvent event = (BeforeModifyEntityEvent) forwardEvent.getOrigin();
		MapBean bean = (MapBean)event.getEntity();
		char status = (char)bean.get("status");

		boolean canModify = status == 'W' || status == 'E';
		if(!canModify){
			Messagebox.warn(Labels.getLabel("eip.scheduling.msg.canOnlyModifyWaitings"));
			event.setContinuable(false);
		}
	}
	
	/**
	 * Rejects Delay_Time greater than Max_Delay_Time, while equal values pass: 10/10 is accepted
	 * and 11/10 is refused. Any exception while reading the values shows an error and also stops
	 * the save.
	 */
	public void onBeforeSaveEntity$form(ForwardEvent forwardEvent){
		BeforeSaveEntityEvent event = (BeforeSaveEntityEvent) forwardEvent.getOrigin();
		try {
			MapBean bean = (MapBean)event.getTempEntityForValidate();

			if((int)bean.get("Delay_Time") > (int)bean.get("Max_Delay_Time")){
				Messagebox.warn(Labels.getLabel("eip.scheduling.msg.maxDelayTimeMustGreatThenDelayTime"));
				event.setContinuable(false);
			}
		}catch (Exception e) {
			Messagebox.error(log, e);
			event.setContinuable(false);
		}
	}
	
	/**
	 * Every insert for a new entity goes to the current tables: the header first, then nodes with
	 * their params, paths, dbs and owners. A single commit covers all of it, and any failure rolls
	 * everything back and rethrows.
	 */
	public void onSaveEntity$form(ForwardEvent forwardEvent) throws Exception{
		try {
			SaveEntityEvent event = (SaveEntityEvent) forwardEvent.getOrigin();
			MapBean bean = (MapBean)event.getEntity();
			
			if(event.isNewEntity()){
				// The scheduled time is also written as the rescheduled time, and every child row
				// gets the new key.
				String newId = DaoUtils.generateId("SC_ROUTING_EXEC", "EXECUTION_NO", SysConf.getIdEncodeVer());
				bean.put("EXECUTION_NO", newId);
				bean.put("Rescheduled_Time", bean.get("Scheduled_Time"));
				dao.create("fwcore.SC_ROUTING_EXEC", bean);
	
				for(MapBean node : (List<MapBean>)bean.get("nodes")){
					node.put("EXECUTION_NO", newId);
					dao.create("fwcore.SC_NODE_EXEC", node);
					for(MapBean parm : (List<MapBean>)node.get("params")){
						parm.put("EXECUTION_NO", newId);
						dao.create("fwcore.SC_NODE_PARM_EXEC", parm);
					}
				}
	
				for(MapBean path : (List<MapBean>)bean.get("paths")){
					path.put("EXECUTION_NO", newId);
					dao.create("fwcore.SC_NODE_PATH_EXEC", path);
				}
	
				for(MapBean db : (List<MapBean>)bean.get("dbs")){
					db.put("EXECUTION_NO", newId);
					dao.create("fwcore.SC_DBCONN_EXEC", db);
				}
	
				for(MapBean owner : (List<MapBean>)bean.get("owners")){
					owner.put("EXECUTION_NO", newId);
					dao.create("fwcore.SC_ROUTING_OWNER", owner);
				}
			}else{
				// An existing entity updates only its header row, keyed by EXECUTION_NO, in the
				// table set named by is_his.
				dao.update("fwcore.SC_ROUTING_EXEC" + ((boolean)bean.get("is_his") ? "_his" : ""), bean, new String[]{"EXECUTION_NO"});
			}
			dao.commit();
		} catch (Exception e) {
			dao.rollback();
			throw e;
		}
	}
	
	/**
	 * Computes spend_time the same way as the main form.
	 */
	public void onRenderEntity$nodeEbox(ForwardEvent forwardEvent) throws SQLException{
		RenderEntityEvent event = (RenderEntityEvent) forwardEvent.getOrigin();
		MapBean bean = (MapBean)event.getEntity();
		Component container = event.getContainer();

		if(bean != null){
			Date sTime = (Date) bean.get("ACTUAL_STIME");
			Date eTime = (Date) bean.get("ACTUAL_ETIME");
			if(sTime != null && eTime != null){
				synchronized (sdf) {
					bean.putAsInitial("spend_time", sdf.format(new Date(eTime.getTime() - sTime.getTime())));
				}
			}
		}

		// Only in the node form, not in list rows, does this set the node error button and fill
		// the parameter grid. A duplicate's node supplies its in-memory params list, while a saved
		// node has none and is queried from the table set of the current routing.
		if(container instanceof Form){
			nodeErrBtn.setVisible(bean != null && !StringUtils.isBlank((String) bean.get("Error_Message")));
			
			// With no node, the parameter grid is given an empty list.
			List<MapBean> params = bean == null ? new ArrayList<MapBean>() : (List<MapBean>) bean.get("params");
			if(params == null){
				MapBean routing = (MapBean) form.getCurrentEntity();
				String tabelSuffix = (boolean)routing.get("is_his") ? "_his" : "";

				params = getScParamExecs(dao, bean, tabelSuffix);
			}
			ListModelList<MapBean> model = new ListModelList<>(params);
			paramGrid.setModel(model);
		}
	}
	
	public void onRenderEntity$paramGrid(ForwardEvent forwardEvent){
		RenderEntityEvent event = (RenderEntityEvent) forwardEvent.getOrigin();
		MapBean bean = (MapBean)event.getEntity();
		Griditem item = (Griditem) event.getContainer();
		Label userParamLbl = (Label) item.getComponent("userParamLbl");
		// The label shows whether this parameter has a display_name.
		userParamLbl.setValue(bean.get("display_name") != null);
	}
}
