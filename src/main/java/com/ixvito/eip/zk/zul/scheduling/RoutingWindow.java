/*
 * Maintains scheduling routings in a master–detail window. It has a query list of routings, a form
 * for the routing row, and editable lists for the routing's nodes, each node's parameters, the
 * paths linking nodes, its database connection pools, and one runtime list per routing type 'S',
 * 'R' or 'D'. Selecting a routing in lbox loads every detail list and shows the runtime tab
 * matching its type; save handlers write through the shared dao and end with commit, or with
 * rollback and a UiException. Saving paths, runtimes or connections stamps the routing and forces
 * is_disabled to true, and clearing disabledChkbox runs checkRouting, which validates the node
 * graph before the box may stay cleared. The deploy and remove buttons rebuild or drop the
 * routing's status 'W' executions through ScheduleEngine.
 */
package com.ixvito.eip.zk.zul.scheduling;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.BeanUtils;
import com.ixvito.base.util.CollectionUtils;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.ObjectUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.ui.event.AddEntityEvent;
import com.ixvito.base.zk.ui.event.AfterMoveElistitemEvent;
import com.ixvito.base.zk.ui.event.AfterSaveEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeDeleteEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeSaveAllEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeSaveEntityEvent;
import com.ixvito.base.zk.ui.event.DeleteEntityEvent;
import com.ixvito.base.zk.ui.event.DirtyEntry;
import com.ixvito.base.zk.ui.event.QueryEvent;
import com.ixvito.base.zk.ui.event.RenderEntityEvent;
import com.ixvito.base.zk.ui.event.SaveAllEntityEvent;
import com.ixvito.base.zk.ui.event.SaveEntityEvent;
import com.ixvito.base.zk.ui.event.SearchboxQueryEvent;
import com.ixvito.base.zk.util.BaseLabels;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Button;
import com.ixvito.base.zk.zul.Checkbox;
import com.ixvito.base.zk.zul.Detailarea;
import com.ixvito.base.zk.zul.Elistbox;
import com.ixvito.base.zk.zul.Elistitem;
import com.ixvito.base.zk.zul.Emodal;
import com.ixvito.base.zk.zul.Form;
import com.ixvito.base.zk.zul.FormMasterAndTwoLevelTabDetailWindow;
import com.ixvito.base.zk.zul.Label;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Listbox;
import com.ixvito.base.zk.zul.Listitem;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.Searchbox;
import com.ixvito.base.zk.zul.Select;
import com.ixvito.base.zk.zul.Spinner;
import com.ixvito.base.zk.zul.Tab;
import com.ixvito.base.zk.zul.Tabbox;
import com.ixvito.base.zk.zul.Textbox;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.scheduling.ScheduleEngine;
import com.ixvito.eip.util.DaoUtils;
import com.ixvito.eip.util.PermissionUtils;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.CheckEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.ForwardEvent;

/**
 * Handler names of the form onEvent$id follow the ZK forwarding convention: the handler receives a
 * ForwardEvent from the component with that id, and getOrigin() yields the event the component
 * actually fired, which each handler casts to the type it expects.
 */
public class RoutingWindow extends FormMasterAndTwoLevelTabDetailWindow{

	/**
	 * Handlers pass this logger to Messagebox.error when they report a caught exception instead of
	 * rethrowing it.
	 */
	private static final Logger log=LoggerFactory.getLogger(RoutingWindow.class);

	/**
	 * The single DAO behind every query and write; each writing handler commits or rolls back on
	 * it itself, so its writes form one transaction.
	 */
	private DAO dao;
	/**
	 * These component fields are assigned nowhere in this class; every handler assumes they
	 * already point at the window's components when it runs.
	 */
	private Button deployBtn,removeBtn;
	private Select sysSelQ, typeSelQ,sysSel,routingTypeSel;
	private Textbox routingNameTboxQ,codeTbox;
	private Checkbox disabledChkQ,disabledChkbox;
	private Spinner delaySpinner,maxDelaySpinner;
	private Listbox lbox;
	private Form form;
	private Elistbox nodeEbox,paramEbox,pathEbox
		,sTypeRTEbox,rTypeRTEbox,dTypeRTEbox,dbEbox;
	private Emodal nodeEmdl;
	private Tabbox tabbox;
	private Tab sTypeTab,rTypeTab,dTypeTab;
	private Detailarea detailarea2;

	/**
	 * Set once in onInit from PermissionUtils.isAvailableSysAdm; onSelect$lbox falls back to it to
	 * offer the "A" button set on a routing whose system the user does not administer.
	 * onRenderEntity$form declares a local of the same name that hides it.
	 */
	private boolean isSysAdm;

	public RoutingWindow(){
	}

	/**
	 * Loads the system choices for the filter and form selectors and sets the initial form
	 * buttons; every later handler depends on the dao assigned here.
	 */
	public void onInit() throws SQLException{
		dao = DaoUtils.getDAD(null);
		// get system
		List<MLMapBean> systems= PermissionUtils.getSystemsForSysAdm(dao,(String)userMB.get("user_id"));
		// query filter
		List<MLMapBean> systemsQ;
		// Super managers see in the query filter every system that owns at least one routing;
		// other users see only the systems returned for them as SysAdm.
		if(isSuperManager){
			String sql=" select s.* from fwcore.eip_system s"
					+" where exists( select * from fwcore.sc_routing r where s.sys_id=r.sys_id)"
					+" order by s.seq";
			systemsQ=dao.query(sql,null,-1,-1,true,null,MLMapBean.class);
		}else{
			// The filter list is built separately so the wildcard entry added below goes into
			// systemsQ only and not into the form's list.
			systemsQ=new ArrayList<>();
			systemsQ.addAll(systems);
		}
		// The "0" entry at the head matches the '0'=:sys_id branch in onQuery, so choosing it
		// lists routings of every system.
		systemsQ.add(0,new MLMapBean("sys_id","0"));
		// The form's list gets an empty bean appended at its end, giving the form selector a
		// choice with no system.
		systems.add(new MLMapBean());
		sysSelQ.setModel(new ListModelList(systemsQ));
		sysSel.setModel(new ListModelList(systems));
		// set button
		isSysAdm=PermissionUtils.isAvailableSysAdm(dao,userMB);
		// Until a routing is selected, only a user passing isAvailableSysAdm gets the "A" button
		// set; everyone else gets none.
		form.setBtns(isSysAdm?"A":"");
	}

	/**
	 * Builds the routing list from the four filter fields, each bound as a named parameter. Every
	 * bean carries the system name in seven language columns plus the creator's and updater's
	 * names.
	 */
	public void onQuery(QueryEvent event) throws SQLException{
		// get parameter
		String sysId=sysSelQ.getSelectedStringValue();
		String routingType=typeSelQ.getSelectedStringValue();
		String routingName=routingNameTboxQ.getValue();
		boolean isDisabled=disabledChkQ.isChecked();
		// query
		StringBuilder sql=new StringBuilder(
				" select r.* "
				+",s.name_en sys_name_en ,s.name_zh_tw sys_name_zh_tw ,s.name_zh_cn sys_name_zh_cn"
				+" ,s.name_vi_vn sys_name_vi_vn ,s.name_in_id sys_name_in_id"
				+" ,s.name_ja_jp sys_name_ja_jp ,s.name_ko_kr sys_name_ko_kr"
				+" ,cu.name create_user_name ,uu.name update_user_name"
				+" from fwcore.sc_routing r inner join fwcore.eip_system s on r.sys_id=s.sys_id"
				+" inner join fwcore.eip_user cu on r.create_user_id=cu.user_id"
				+" inner join fwcore.eip_user uu on r.update_user_id=uu.user_id"
				+" where ('0'=:sys_id or s.sys_id=:sys_id)"
				+" and ('0'=:routing_type or r.routing_type=:routing_type)"
				+" and lower(r.routing_name) like '%'||:routing_name||'%'"
				+" and r.is_disabled=:is_disabled"
				);
		// Users other than super managers see routings only of systems where they hold an enabled
		// 'SysAdm' role for that system and have no sys_user_disable row for it whose
		// confirm_action is still null.
		if(!isSuperManager){
			sql.append(" and exists ("
					+"		select * from fwcore.eip_role r3"
					+"		inner join fwcore.eip_role_user ru3 on r3.role_id=ru3.role_id"
					+"		where r3.is_disabled='N' and ru3.user_id=:user_id"
					+"		and r3.role_id='SysAdm' and ru3.adm_sys_id=s.sys_id"
					+"		and not exists("
					+"			select * from fwcore.sys_user_disable ud"
					+"			where ud.confirm_action is null and s.sys_id=ud.sys_id"
					+"			and ud.user_id=:user_id"
					+"		)"
					+"	)");
		}
		// Ordering by system sequence first keeps routings of one system together, then by type
		// and name within it.
		sql.append(" order by s.seq,r.routing_type,r.routing_name,r.is_disabled");

		// routing_type is read as char, so each bean holds a Character that setAndSelectRuntimeTab
		// and checkRouting can cast and compare with 'S', 'R' and 'D'.
		List<MLMapBean> datas=dao.query(sql.toString()
							,MapUtils.newHashMap(
									"sys_id",sysId
									,"routing_type",routingType
									,"routing_name",routingName
									,"is_disabled",isDisabled
									,"user_id",userMB.get("user_id")
							)
							,-1,-1,true
							,MapUtils.newHashMap("routing_type",char.class)
							,MLMapBean.class);
		// set to listbox
		lbox.setModel(new ListModelList(datas));
	}

	/**
	 * Loads every detail list of the chosen routing and sets which buttons each list and the form
	 * offer.
	 */
	public void onSelect$lbox(ForwardEvent forwardEvent) throws SQLException{
		// get selected routing
		Listbox lbox=(Listbox)forwardEvent.getOrigin().getTarget();
		Listitem item=lbox.getSelectedItem();
		MapBean bean=(MapBean)item.getValue();
		// set button
		String sysId=(String)bean.get("sys_id");
		boolean isSysAdmOfRouting=PermissionUtils.isSysAdm(dao,userMB,sysId);
		// A routing without sys_id counts as editable for any user; otherwise the user must be
		// SysAdm of the routing's own system.
		boolean isEditable=sysId==null||isSysAdmOfRouting;
		// The form gets the full "AMD" set only for the routing's own SysAdm; any other SysAdm
		// keeps "A", so they can add routings but not change this one.
		form.setBtns(isSysAdmOfRouting?"AMD":isSysAdm?"A":"");
		nodeEbox.setBtns(isEditable?"AMD":"");
		paramEbox.setBtns(isEditable?"AMD":"");
		// Paths and connections get their own smaller button sets; their save handlers only insert
		// or delete rows and never update one.
		pathEbox.setBtns(isEditable?"ADV":"");
		dbEbox.setBtns(isEditable?"AD":"");
		sTypeRTEbox.setBtns(isEditable?"AMD":"");
		rTypeRTEbox.setBtns(isEditable?"AMD":"");
		dTypeRTEbox.setBtns(isEditable?"AMD":"");
		// query
		List<MapBean> nodes=queryNodeByRouting(bean);
		List<MapBean> paths=queryPathByRouting(bean);
		// Connections reach the routing through sc_dbconn, and each row carries connpool_no and
		// routing_no, the two keys onSaveAllEntity$dbEbox deletes by.
		List<MapBean> dbs=dao.query(
				" select db.*,p.db_account,p.connpool_no,c.routing_no from fwcore.mt_dbconn db"
				+" inner join fwcore.mt_dbconnpool p on db.dbconn_no=p.dbconn_no"
				+" inner join fwcore.sc_dbconn c on p.connpool_no=c.connpool_no"
				+" where c.routing_no=:routing_no"
				+" order by db.db_ip,db.db_port,db.db_name,p.db_account"
				,bean
				);
		// set to listbox
		nodeEbox.setModel(new ListModelList(nodes));
		pathEbox.setModel(new ListModelList(paths));
		dbEbox.setModel(new ListModelList(dbs));
		// set and select runtime tab
		setAndSelectRuntimeTab(' ',bean);
	}

	/**
	 * Shows only the runtime tab for the routing's type and loads that type's runtime list. A
	 * routingType of ' ' means use the bean's routing_type; onSelect$routingTypeSel passes the
	 * newly chosen letter instead of the bean's value.
	 */
	private void setAndSelectRuntimeTab(char routingType,MapBean bean) throws SQLException{
		// set and select runtime tab
		if(routingType==' '){
			routingType=(Character)bean.get("routing_type");
		}
		sTypeTab.setVisible('S'==routingType);
		rTypeTab.setVisible('R'==routingType);
		dTypeTab.setVisible('D'==routingType);
		// The check runs after the visibility changes, and the tab is switched only if one of the
		// three runtime tabs is already selected, so a user looking at another tab such as nodes
		// stays there. Example: with the 'S' tab selected, picking an 'R' routing selects the 'R'
		// tab.
		boolean selectRuntimeTab=sTypeTab.isSelected()||rTypeTab.isSelected()
				||dTypeTab.isSelected();
		if(selectRuntimeTab){
			switch(routingType){
			case 'S':
				tabbox.setSelectedTab(sTypeTab);
				break;
			case 'R':
				tabbox.setSelectedTab(rTypeTab);
				break;
			case 'D':
				tabbox.setSelectedTab(dTypeTab);
				break;
			}
		}
		// query runtime
		List<MapBean> runtimes=queryRuntimeByRouting(bean);
		ListModelList rtModel=new ListModelList(runtimes);
		// set runtime to listbox
		switch(routingType){
		case 'S':
			sTypeRTEbox.setModel(rtModel);
			break;
		case 'R':
			rTypeRTEbox.setModel(rtModel);
			break;
		case 'D':
			dTypeRTEbox.setModel(rtModel);
			break;
		}
	}

	/**
	 * Nodes come ordered by node_no; the updater is joined with a left outer join so nodes without
	 * update_user_id still appear, while the creator must exist.
	 */
	private List<MapBean> queryNodeByRouting(MapBean routing) throws SQLException{
		List<MapBean> nodes=dao.query(
				" select n.* ,cu.name create_user_name ,uu.name update_user_name"
				+" from fwcore.sc_node n inner join fwcore.eip_user cu on n.create_user_id=cu.user_id"
				+" left outer join fwcore.eip_user uu on n.update_user_id=uu.user_id"
				+" where routing_no=:routing_no order by node_no"
				,routing);
		return nodes;
	}

	/**
	 * A path whose front or rear node has no sc_node row reads as 'START' or 'END' by name, while
	 * its node numbers stay as stored. Rows come ordered by sort, the row index written by the
	 * path save and move handlers; checkRouting and onSelect$lbox both read paths through here.
	 */
	private List<MapBean> queryPathByRouting(MapBean routing) throws SQLException{
		List<MapBean> paths=dao.query(
				" select p.* ,coalesce(f.node_name,'START') as front_node_name"
				+" ,f.class_path as front_class_path"
				+" ,coalesce(r.node_name,'END') as rear_node_name"
				+" ,r.class_path as rear_class_path"
				+" from fwcore.sc_node_path p"
				+" left outer join fwcore.sc_node f on p.routing_no=f.routing_no and p.front_node_no=f.node_no"
				+" left outer join fwcore.sc_node r on p.routing_no=r.routing_no and p.rear_node_no=r.node_no"
				+" where p.routing_no=:routing_no order by p.sort"
				,routing);
		return paths;
	}

	/**
	 * All runtime kinds share one table; rows are ordered by the 'S' time, then the 'D' value,
	 * then the 'R' start time.
	 */
	private List<MapBean> queryRuntimeByRouting(MapBean routing) throws SQLException{
		List<MapBean> runtimes=dao.query(
				" select * from fwcore.sc_routing_runtime where routing_no=:routing_no"
				+" order by srouting_runtime,drouting_runtime,rrouting_stime"
				,routing);
		return runtimes;
	}

	/**
	 * A new routing starts as type 'R' with zero delays and disabled, so onRenderEntity$form keeps
	 * the deploy button off for it until the routing is enabled, which requires checkRouting to
	 * pass.
	 */
	public void onAddEntity$form(ForwardEvent forwardEvent){
		AddEntityEvent event=(AddEntityEvent)forwardEvent.getOrigin();

		MLMapBean bean=new MLMapBean();
		bean.put("routing_type",'R');
		bean.put("delay_time",0);
		bean.put("max_delay_time",0);
		bean.put("is_disabled",true);
		event.setNewEntity(bean);
	}

	/**
	 * Validates the edited copy before the form saves it; any failed check warns the user and
	 * clears continuable, which stops the save.
	 */
	public void onBeforeSaveEntity$form(ForwardEvent forwardEvent) throws SQLException{
		BeforeSaveEntityEvent event=(BeforeSaveEntityEvent)forwardEvent.getOrigin();
		// get data
		MapBean rbean=(MapBean)event.getEntity();
		MapBean bean=(MapBean)event.getTempEntityForValidate();

		// The stored routing_no is copied into the copy so the uniqueness queries below can
		// exclude the routing being edited.
		bean.putAsInitial("routing_no",rbean.get("routing_no"));
		// validate unique
		// routing name
		Integer count=(Integer)dao.queryUnique(
				" select count(*) c from fwcore.sc_routing"
				+" where sys_id=sys_id and routing_no!=:routing_no and routing_name=:routing_name"
				,bean,true,MapUtils.newHashMap("c",Integer.class));
		if(count>0){
			Messagebox.warn(BaseLabels.getMsgOfDataExisted((String)bean.get("routing_name")));
			event.setContinuable(false);
			return;
		}
		// code
		String code=StringUtils.trimToNull((String)bean.get("corr_code"));
		if(code==null){
			char type;
			// A new routing's type is read from the edited copy, an existing routing's from the
			// stored row, so for an existing routing the check uses the type it was saved with.
			if(event.isNewEntity()){
				type=(Character)bean.get("routing_type");
			}else{
				type=(Character)rbean.get("routing_type");
			}
			// A routing of type 'D' must have a code; for other types the code may stay empty.
			if(type=='D'){
				Messagebox.warn(Labels.getLabel("eip.scheduling.msg.codeRequiredWhenDynamic"));
				event.setContinuable(false);
				return;
			}
		}else{
			// The trimmed code is written back so the uniqueness query below checks the same value
			// that will be saved.
			bean.put("corr_code",code);
			Integer codeCount=(Integer)dao.queryUnique(
					" select count(*) c from fwcore.sc_routing"
					+" where sys_id=sys_id and routing_no!=:routing_no and corr_code=:corr_code"
					,bean,true,MapUtils.newHashMap("c",Integer.class));
			if(codeCount>0){
				Messagebox.warn(BaseLabels.getMsgOfDataExisted(code));
				event.setContinuable(false);
				return;
			}
		}
		// delay
		if((Integer)bean.get("DELAY_TIME")>(Integer)bean.get("MAX_DELAY_TIME")){
			Messagebox.warn(Labels.getLabel("eip.scheduling.msg.maxDelayTimeMustGreatThenDelayTime"));
			event.setContinuable(false);
			return;
		}
	}

	/**
	 * Writes the routing row; the create and update branches share one try, so any failure rolls
	 * back and resurfaces as a UiException.
	 */
	public void onSaveEntity$form(ForwardEvent forwardEvent){
		try{
			SaveEntityEvent event=(SaveEntityEvent)forwardEvent.getOrigin();
			// get data
			MapBean bean=(MapBean)event.getEntity();
			// common
			Date now=new Date();
			bean.put("update_time",now);
			bean.put("update_user_id",userMB.get("user_id"));
			bean.putAsInitial("update_user_name",userMB.get("name"));
			// The code is trimmed again on the entity being saved, so a blank code is stored as
			// null.
			String code=StringUtils.trimToNull((String)bean.get("corr_code"));
			bean.put("corr_code",code);
			// insert
			if(event.isNewEntity()){
				// The key is generated only for a new routing; updates match by routing_no.
				bean.put("routing_no",DaoUtils.generateId("SC_ROUTING","ROUTING_NO",SysConf.getIdEncodeVer()));
				bean.put("create_time",now);
				bean.put("create_user_id",userMB.get("user_id"));
				bean.putAsInitial("create_user_name",userMB.get("name"));
				dao.create("fwcore.sc_routing",bean);
			}else{
				dao.update("fwcore.sc_routing",bean,new String[]{"routing_no"});
			}
			dao.commit();
		}catch(Exception e){
			dao.rollback();
			throw new UiException(e);
		}
	}

	/**
	 * After a routing is first created, its creator gets the full "AMD" set at once rather than
	 * waiting for a new selection in lbox.
	 */
	public void onAfterSaveEntity$form(ForwardEvent forwardEvent){
		AfterSaveEntityEvent event=(AfterSaveEntityEvent)forwardEvent.getOrigin();
		if(event.isNewEntity()){
			form.setBtns("AMD");
		}
	}

	/**
	 * Deletion is allowed only for a routing with no detail rows and no execution in either the
	 * live or the history table; a failing query also cancels the delete.
	 */
	public void onBeforeDeleteEntity$form(ForwardEvent forwardEvent) throws SQLException{
		BeforeDeleteEntityEvent event=(BeforeDeleteEntityEvent)forwardEvent.getOrigin();
		try{
			// get data
			MapBean bean=(MapBean)event.getEntity();
			// detail table
			Integer count=(Integer)dao.queryUnique(
					" select "
					+" (select count(*) from fwcore.sc_node where routing_no=:routing_no)"
					+" + (select count(*) from fwcore.sc_node_path where routing_no=:routing_no)"
					+" + (select count(*) from fwcore.sc_dbconn where routing_no=:routing_no)"
					+" + (select count(*) from fwcore.sc_routing_runtime where routing_no=:routing_no)"
					+" as c from dual"
					,bean,true,MapUtils.newHashMap("c",Integer.class));
			// The four counts are summed, e.g. two nodes and one path give 3, which blocks the
			// delete until every detail list is emptied.
			if(count>0){
				Messagebox.warn(Labels.getLabel("eip.scheduling.msg.undeletableByDetail"));
				event.setContinuable(false);
				return;
			}
			// exec
			count=(Integer)dao.queryUnique(
					" select "
					+" (select count(*) from fwcore.sc_routing_exec where routing_no=:routing_no)"
					+" + (select count(*) from fwcore.sc_routing_exec_his where routing_no=:routing_no)"
					+" as c from dual"
					,bean,true,MapUtils.newHashMap("c",Integer.class));
			if(count>0){
				Messagebox.warn(Labels.getLabel("eip.scheduling.msg.undeletableByExec"));
				event.setContinuable(false);
				return;
			}
		}catch(Exception e){
			Messagebox.error(log,e);
			event.setContinuable(false);
			return;
		}

	}

	/**
	 * Removes only the sc_routing row; onBeforeDeleteEntity$form has already required that no
	 * detail or execution rows remain.
	 */
	public void onDeleteEntity$form(ForwardEvent forwardEvent){
		try{
			DeleteEntityEvent event=(DeleteEntityEvent)forwardEvent.getOrigin();
			// get data
			MapBean bean=(MapBean)event.getEntity();
			// delete
			dao.delete("fwcore.sc_routing",bean,new String[]{"routing_no"});
			dao.commit();
		}catch(Exception e){
			dao.rollback();
			throw new UiException(e);
		}
	}

	/**
	 * In edit mode both action buttons are off. Otherwise deploy needs an enabled routing and
	 * remove a disabled one, each only for the SysAdm of the routing's system, so such a user has
	 * exactly one of them usable; with no routing both are off.
	 */
	public void onRenderEntity$form(ForwardEvent forwardEvent) throws SQLException{
		RenderEntityEvent event=(RenderEntityEvent)forwardEvent.getOrigin();
		MapBean bean=(MapBean)event.getEntity();
		if(event.isEditableMode()){
			deployBtn.setDisabled(true);
			removeBtn.setDisabled(true);
		}else{
			// This local hides the field: it checks the routing's own system, not any system.
			boolean isSysAdm=bean!=null&&PermissionUtils.isSysAdm(dao,userMB
					,(String)bean.get("sys_id"));
			deployBtn.setDisabled(bean==null||(boolean)bean.get("is_disabled")
					||!isSysAdm);
			removeBtn.setDisabled(bean==null||!(boolean)bean.get("is_disabled")
					||!isSysAdm);
		}
	}

	/**
	 * Handles a change of routing type in the form before it is saved; choosing the type the
	 * routing already has does nothing.
	 */
	public void onSelect$routingTypeSel() throws SQLException{
		// get data
		final MapBean bean=(MapBean)form.getCurrentEntity();
		final String type=routingTypeSel.getSelectedStringValue();
		final char typeC=(Character)bean.get("routing_type");
		if(type.charAt(0)==typeC){
			return;
		}
		// if exist executions,cannot change dynamic type
		if(typeC=='D'){
			try{
				int count=(Integer)dao.queryUnique(
						" select count(*) c from fwcore.sc_routing_exec"
						+" where routing_no=:routing_no"
						,bean,true,MapUtils.newHashMap("c",Integer.class));
				if(count>0){
					Messagebox.warn(Labels.getLabel("eip.scheduling.msg.cannotChangeDRoutingType"));
					routingTypeSel.setRawFldValue(typeC);
					return;
				}
			}catch(Exception e){
				Messagebox.error(log,e);
				routingTypeSel.setRawFldValue(typeC);
				return;
			}
		}
		// if exists runtime, disabled routing by modal
		final List<MapBean> runtimes=dao.query(
				" select * from fwcore.sc_routing_runtime"
				+" where routing_no=:routing_no"
				,bean);
		if(runtimes.isEmpty()){
			setAndSelectRuntimeTab(type.charAt(0),bean);
			return;
		}else{
			// The listener runs after the dialog closes, so it captures bean, runtimes, type and
			// typeC as final locals. A result of 1 deletes each runtime, forces the routing
			// disabled, commits, ticks disabledChkbox and shows the new tab; any other result
			// restores the old letter.
			EventListener listener=new EventListener(){
				@Override
				public void onEvent(Event event) throws Exception{
					int rtn=(Integer)event.getData();
					if(rtn==1){
						try{
							for(MapBean rt:runtimes){
								dao.delete("fwcore.sc_routing_runtime",rt
										,new String[]{"runtime_no"});
							}
							bean.put("is_disabled",true);
							dao.update("fwcore.sc_routing",bean
									,new String[]{"routing_no"});
							dao.commit();
							disabledChkbox.setChecked(true);
							setAndSelectRuntimeTab(type.charAt(0),bean);
						}catch(Exception e){
							// A failed write rolls back and puts the old letter back in the
							// selector.
							dao.rollback();
							routingTypeSel.setSelectedValue(typeC);
						}
					}else{
						routingTypeSel.setRawSelectedValue(typeC);
					}
				}
			};
			Messagebox.confirm(Labels.getLabel("eip.scheduling.msg.confirmChangeRoutingType")
					,listener);
		}
	}

	/**
	 * Only clearing the box, which enables the routing, is checked; ticking it always passes. If
	 * checkRouting fails the box is ticked again, so the routing stays disabled.
	 */
	public void onCheck$disabledChkbox(ForwardEvent forwardEvent){
		CheckEvent event=(CheckEvent)forwardEvent.getOrigin();
		if(!event.isChecked()){
			// get selected routing
			MapBean routing=(MapBean)form.getCurrentEntity();
			boolean isOK=checkRouting(routing);
			if(!isOK){
				disabledChkbox.setChecked(true);
			}
		}
	}

	/**
	 * detailarea2 shows only while the first tab is selected.
	 */
	public void onSelect$tabbox(ForwardEvent forwardEvent){
		int index=tabbox.getSelectedIndex();
		detailarea2.setVisible(index==0);
	}

	/**
	 * Reloads the parameter list for the chosen node; with no node chosen the list is emptied so
	 * it shows no other node's parameters.
	 */
	public void onSelect$nodeEbox(ForwardEvent forwardEvent) throws SQLException{
		// selected node
		Elistitem item=nodeEbox.getSelectedItem();
		if(item==null){
			paramEbox.setModel(new ListModelList());
		}else{
			MapBean node=(MapBean)item.getValue();
			List<MapBean> data=dao.query(
					" select * from fwcore.sc_node_parm where node_no=:node_no"
					,node);
			ListModelList model=new ListModelList(data);
			paramEbox.setModel(model);
		}
	}

	public void onAddEntity$nodeEbox(ForwardEvent forwardEvent){
		AddEntityEvent event=(AddEntityEvent)forwardEvent.getOrigin();
		MapBean bean=new MapBean();
		event.setNewEntity(bean);
	}

	/**
	 * Checks every new or edited node for a node_name already used by another row of the list
	 * before the batch is saved; deleted entries are skipped as candidates.
	 */
	@SuppressWarnings("rawtypes")
	public void onBeforeSaveAllEntity$nodeEbox(ForwardEvent forwardEvent){
		BeforeSaveAllEntityEvent event=(BeforeSaveAllEntityEvent)forwardEvent.getOrigin();
		try{
			List<DirtyEntry> entries=event.getEntries();
			// check node name unique
			for(DirtyEntry entry:entries){
				if(entry.isDeleteEntity()){
					continue;
				}
				MapBean rbean=(MapBean)entry.getEntity();
				MapBean bean=(MapBean)entry.getTempEntityForValidate();
				List<MapBean> nodes=((ListModelList)nodeEbox.getModel()).getInnerList();
				for(MapBean node : nodes){
					// update condition
					if(node==rbean){
						continue;
					}
					// validate unsaved node name
					for(DirtyEntry entry2:entries){
						if(node==entry2.getEntity()){
							node=(MapBean)entry2.getTempEntityForValidate();
							break;
						}
					}
					if(bean.equals(node,new String[]{"node_name"})){
						String nodeName=(String)bean.get("node_name");
						Messagebox.warn(BaseLabels.getMsgOfDataExisted(nodeName));
						event.setContinuable(false);
						return;
					}
				}
			}
		}catch(Exception e){
			Messagebox.error(log,e);
			event.setContinuable(false);
		}
	}

	/**
	 * Applies the node batch in list order and commits once, so a failure in any entry rolls back
	 * all of them.
	 */
	public void onSaveAllEntity$nodeEbox(ForwardEvent forwardEvent){
		SaveAllEntityEvent event=(SaveAllEntityEvent)forwardEvent.getOrigin();
		try{
			// get entries and routing No
			Date now=new Date();
			List<DirtyEntry> entries=event.getEntries();
			MapBean routing=(MapBean)form.getCurrentEntity();
			// delete, insert or update items
			for(int i=0;i<entries.size();i++){
				DirtyEntry entry=entries.get(i);
				// get bean
				MapBean bean=(MapBean)entry.getEntity();
				// delete
				if(entry.isDeleteEntity()){
					// The node's own parameters are removed together with the node.
					dao.execute("delete fwcore.sc_node_parm where node_no=:node_no",bean);
					dao.delete("fwcore.sc_node",bean,new String[]{"node_no"});
				}else{
					// common
					bean.put("update_time",now);
					bean.put("update_user_id",userMB.get("user_id"));
					bean.putAsInitial("update_user_name",userMB.get("name"));
					// insert
					if(entry.isNewEntity()){
						// A new node takes the routing_no of the form's current routing and a
						// generated node_no.
						bean.put("routing_no",routing.get("routing_no"));
						bean.put("node_no",DaoUtils.generateId("SC_NODE","NODE_NO",SysConf.getIdEncodeVer()));
						bean.put("create_time",now);
						bean.put("create_user_id",userMB.get("user_id"));
						bean.putAsInitial("create_user_name",userMB.get("name"));
						dao.create("fwcore.sc_node",bean);
					}else{
						dao.update("fwcore.sc_node",bean,new String[]{"node_no"});
					}
				}

			}
			dao.commit();
		}catch(Exception e){
			dao.rollback();
			throw new UiException(e);
		}
	}

	/**
	 * A node named as front or rear of any path cannot be deleted; its paths must be removed
	 * first.
	 */
	public void onBeforeDeleteEntity$nodeEbox(ForwardEvent forwardEvent) throws SQLException{
		BeforeDeleteEntityEvent event=(BeforeDeleteEntityEvent)forwardEvent.getOrigin();
		try{
			// get data
			MapBean bean=(MapBean)event.getEntity();
			// if node was registered in path, not delete
			Integer count=(Integer)dao.queryUnique(
					" select count(*) c from fwcore.sc_node_path"
					+" where front_node_no=:node_no or rear_node_no=:node_no"
					,bean,true,MapUtils.newHashMap("c",Integer.class));
			if(count>0){
				Messagebox.warn(Labels.getLabel("eip.scheduling.msg.undeletableByPath"));
				event.setContinuable(false);
				return;
			}
		}catch(Exception e){
			Messagebox.error(log,e);
			event.setContinuable(false);
			return;
		}
	}

	public void onAddEntity$paramEbox(ForwardEvent forwardEvent){
		AddEntityEvent event=(AddEntityEvent)forwardEvent.getOrigin();
		MapBean bean=new MapBean();
		event.setNewEntity(bean);
	}

	/**
	 * The same duplicate check as for nodes, here on parm_name within the selected node's
	 * parameter list.
	 */
	@SuppressWarnings("rawtypes")
	public void onBeforeSaveAllEntity$paramEbox(ForwardEvent forwardEvent){
		BeforeSaveAllEntityEvent event=(BeforeSaveAllEntityEvent)forwardEvent.getOrigin();
		try{
			List<DirtyEntry> entries=event.getEntries();
			for(DirtyEntry entry:entries){
				if(entry.isDeleteEntity()){
					continue;
				}
				MapBean rbean=(MapBean)entry.getEntity();
				MapBean bean=(MapBean)entry.getTempEntityForValidate();
				List<MapBean> parms=((ListModelList)paramEbox.getModel()).getInnerList();
				for(MapBean parm : parms){
					// update condition
					if(parm==rbean){
						continue;
					}
					// validate unsaved parm name
					for(DirtyEntry entry2:entries){
						if(parm==entry2.getEntity()){
							parm=(MapBean)entry2.getTempEntityForValidate();
							break;
						}
					}
					if(bean.equals(parm,new String[]{"parm_name"})){
						String parmName=(String)bean.get("parm_name");
						Messagebox.warn(BaseLabels.getMsgOfDataExisted(parmName));
						event.setContinuable(false);
						return;
					}
				}
			}
		}catch(Exception e){
			Messagebox.error(log,e);
			event.setContinuable(false);
		}
	}

	/**
	 * Needs a node selected in nodeEbox, since every parameter in the batch is saved under it.
	 */
	public void onSaveAllEntity$paramEbox(ForwardEvent forwardEvent){
		SaveAllEntityEvent event=(SaveAllEntityEvent)forwardEvent.getOrigin();
		try{
			// selected node
			Date now=new Date();
			List<DirtyEntry> entries=event.getEntries();
			Elistitem item=nodeEbox.getSelectedItem();
			MapBean node=(MapBean)item.getValue();
			// update node
			if(entries.size()>0){
				node.put("update_time",now);
				node.put("update_user_id",userMB.get("user_id"));
				dao.update("fwcore.sc_node",node,new String[]{"node_no"});
			}
			// delete, insert or update
			for(int i=0;i<entries.size();i++){
				DirtyEntry entry=entries.get(i);
				// get bean
				MapBean bean=(MapBean)entry.getEntity();
				// delete
				if(entry.isDeleteEntity()){
					// Parameters are keyed by node_no and parm_name together; new ones take the
					// selected node's node_no.
					dao.delete("fwcore.sc_node_parm",bean
							,new String[]{"node_no","parm_name"});
				}else if(entry.isNewEntity()){
					bean.put("node_no",node.get("node_no"));
					dao.create("fwcore.sc_node_parm",bean);
				}else{
					dao.update("fwcore.sc_node_parm",bean
							,new String[]{"node_no","parm_name"});
				}
			}
			dao.commit();
		}catch(Exception e){
			dao.rollback();
			throw new UiException(e);
		}
	}

	public void onAddEntity$pathEbox(ForwardEvent forwardEvent){
		AddEntityEvent event=(AddEntityEvent)forwardEvent.getOrigin();
		MapBean bean=new MapBean();
		event.setNewEntity(bean);
	}

	/**
	 * Validates each new or edited path: front and rear differ, a path from 'START' may not go
	 * straight to 'END', and no two rows share the same front and rear pair.
	 */
	@SuppressWarnings("rawtypes")
	public void onBeforeSaveAllEntity$pathEbox(ForwardEvent forwardEvent){
		BeforeSaveAllEntityEvent event=(BeforeSaveAllEntityEvent)forwardEvent.getOrigin();
		try{
			// both not be same
			List<DirtyEntry> entries=event.getEntries();
			for(DirtyEntry entry:entries){
				if(entry.isDeleteEntity()){
					continue;
				}
				MapBean rbean=(MapBean)entry.getEntity();
				MapBean bean=(MapBean)entry.getTempEntityForValidate();
				String fNo=(String)bean.get("front_node_no");
				String rNo=(String)bean.get("rear_node_no");
				// fNo must be set; a null front number throws, and the catch below reports it and
				// cancels the save.
				if(fNo.equals(rNo)){
					Messagebox.warn(
							Labels.getLabel("eip.scheduling.msg.frontAndRearCannotSame"));
					event.setContinuable(false);
					return;
				}
				// Example: front 'START' with rear 'END' is refused, while 'START' to a node and a
				// node to 'END' pass.
				if("START".equals(fNo)&&"END".equals(rNo)){
					Messagebox.warn(
							Labels.getLabel("eip.scheduling.msg.startCannotToEnd"));
					event.setContinuable(false);
					return;
				}
				List<MapBean> paths=((ListModelList)pathEbox.getModel()).getInnerList();
				for(MapBean path : paths){
					// update condition
					if(path==rbean){
						continue;
					}
					// validate unsaved path
					for(DirtyEntry entry2:entries){
						if(path==entry2.getEntity()){
							path=(MapBean)entry2.getTempEntityForValidate();
							break;
						}
					}
					if(bean.equals(path,new String[]{"front_node_no","rear_node_no"})){
						// set display message
						String msg=StringUtils.format("[{} to {}]"
								,bean.get("front_node_name"),bean.get("rear_node_name"));
						Messagebox.warn(BaseLabels.getMsgOfDataExisted(msg));
						event.setContinuable(false);
						return;
					}
				}
			}
		}catch(Exception e){
			Messagebox.error(log,e);
			event.setContinuable(false);
		}
	}

	/**
	 * Saves the path batch: new rows get the routing_no and their current row index as sort, and
	 * deleted rows are matched by routing, front and rear numbers.
	 */
	public void onSaveAllEntity$pathEbox(ForwardEvent forwardEvent){
		try{
			SaveAllEntityEvent event=(SaveAllEntityEvent)forwardEvent.getOrigin();
			// routing No and entries
			List<DirtyEntry> entries=event.getEntries();
			MapBean routing=(MapBean)form.getCurrentEntity();
			// insert or delete items
			for(int i=0;i<entries.size();i++){
				DirtyEntry entry=entries.get(i);
				// get bean
				MapBean bean=(MapBean)entry.getEntity();
				// insert
				if(entry.isNewEntity()){
					bean.put("routing_no",routing.get("routing_no"));
					// sort is the row's index at save time, which queryPathByRouting later orders
					// by.
					bean.put("sort",((Elistitem)entry.getContainer()).getIndex());
					dao.create("fwcore.sc_node_path",bean);
				}else if(entry.isDeleteEntity()){
					dao.delete("fwcore.sc_node_path",bean,new String[]{"routing_no"
							,"front_node_no","rear_node_no"});
				}
			}
			// update routing stamp and disable
			Date now=new Date();
			routing.put("update_time",now);
			routing.put("update_user_id",userMB.get("user_id"));
			// The notice shows only if the routing was enabled before this save, that is, only
			// when this save disabled it.
			boolean needShowEditDetailDesc=!(boolean)routing.get("is_disabled");
			routing.put("is_disabled",true);
			dao.update("fwcore.sc_routing",routing,new String[]{"routing_no"});
			dao.commit();
			// rerender form
			form.rerenderEntity();
			// show message
			if(needShowEditDetailDesc){
				Messagebox.info(Labels.getLabel("eip.scheduling.msg.editDetailDesc"));
			}
		}catch(Exception e){
			dao.rollback();
			throw new UiException(e);
		}
	}

	/**
	 * After a row is moved, writes every row's current index back as sort, so the stored order
	 * matches the list; moving the third of three paths to the top rewrites all three sorts.
	 */
	public void onAfterMoveElistitem$pathEbox(ForwardEvent forwardEvent){
		try{
			AfterMoveElistitemEvent event=(AfterMoveElistitemEvent)forwardEvent.getOrigin();
			// update sort
			List<Elistitem> items=pathEbox.getItems();
			for(Elistitem item:items){
				MapBean bean=(MapBean)item.getValue();
				bean.put("sort",item.getIndex());
				dao.update("fwcore.sc_node_path",bean,new String[]{"routing_no"
						,"front_node_no","rear_node_no"});
			}
			// update routing stamp and disable
			MapBean routing=(MapBean)form.getCurrentEntity();
			Date now=new Date();
			routing.put("update_time",now);
			routing.put("update_user_id",userMB.get("user_id"));
			boolean needShowEditDetailDesc=!(boolean)routing.get("is_disabled");
			routing.put("is_disabled",true);
			dao.update("fwcore.sc_routing",routing,new String[]{"routing_no"});
			dao.commit();
			// rerender form
			form.rerenderEntity();
			// show message
			if(needShowEditDetailDesc){
				Messagebox.info(Labels.getLabel("eip.scheduling.msg.editDetailDesc"));
			}
		}catch(Exception e){
			dao.rollback();
			throw new UiException(e);
		}
	}

	/**
	 * In edit mode fills the row's front and rear selectors with the nodes of the current routing;
	 * failures are shown, not rethrown.
	 */
	public void onRenderEntity$pathEbox(ForwardEvent forwardEvent){
		try{
			RenderEntityEvent event=(RenderEntityEvent)forwardEvent.getOrigin();
			MapBean bean=(MapBean)event.getEntity();
			MapBean startNode=new MapBean(new Object[]{"front_node_no","START"
					,"front_node_name","START"});
			MapBean endNode=new MapBean(new Object[]{"rear_node_no","END"
					,"rear_node_name","END"});
			if(event.isEditableMode()){
				// get row and selected routing
				Elistitem item=(Elistitem)event.getContainer();
				MapBean routing=(MapBean)form.getCurrentEntity();
				// get select
				Select frontNodeSel=(Select)item.getComponent("frontNodeSel");
				Select rearNodeSel=(Select)item.getComponent("rearNodeSel");
				// query and add selector model
				List<MapBean> nodes=dao.query(
						" select node_no front_node_no,node_no rear_node_no"
						+",node_name front_node_name,node_name rear_node_name"
						+",class_path front_class_path,class_path rear_class_path"
						+" from fwcore.sc_node n where n.routing_no=:routing_no"
						,routing);
				// Each model gets its marker at index 0 and then an empty bean before it, giving
				// the order: empty, 'START' or 'END', then the nodes.
				ListModelList frontModel=new ListModelList(nodes);
				frontModel.add(0,startNode);
				frontModel.add(0,new MapBean());
				ListModelList rearModel=new ListModelList(nodes);
				rearModel.add(0,endNode);
				rearModel.add(0,new MapBean());
				frontNodeSel.setModel(frontModel);
				rearNodeSel.setModel(rearModel);
			}
		}catch(Exception e){
			Messagebox.error(log,e);
		}
	}

	/**
	 * Copies the chosen node's number and class path into the labels in the cells before and after
	 * the selector's cell. Each label's fld names the key to read, e.g. fld "front_node_no" takes
	 * front_node_no from the chosen bean, which lets the front and rear selectors share this
	 * handler.
	 */
	public void onSelect_nodeSel(ForwardEvent forwardEvent){
		// get selected and set label value
		Select sel=(Select)forwardEvent.getOrigin().getTarget();
		MapBean bean=(MapBean)sel.getRawSelectedValue();
		Component nodeNoLbl0=sel.getParent().getPreviousSibling().getFirstChild();
		if(nodeNoLbl0 instanceof Label){
			Label noLbl=(Label)nodeNoLbl0;
			// A label whose fld does not end with "_node_no" is left alone, so only a node-number
			// label is written.
			if(noLbl.getFld()!=null&&noLbl.getFld().endsWith("_node_no")){
				noLbl.setRawFldValue(bean==null?null:bean.get(noLbl.getFld()));
			}
		}
		Component clzLbl0=sel.getParent().getNextSibling().getFirstChild();
		if(clzLbl0 instanceof Label){
			Label clzLbl=(Label)clzLbl0;
			if(clzLbl.getFld()!=null&&clzLbl.getFld().endsWith("_class_path")){
				clzLbl.setRawFldValue(bean.get(clzLbl.getFld()));
			}
		}
	}

	public void onAddEntity$sTypeRTEbox(ForwardEvent forwardEvent){
		AddEntityEvent event=(AddEntityEvent)forwardEvent.getOrigin();
		MapBean bean=new MapBean();
		event.setNewEntity(bean);
	}

	/**
	 * Rejects two 'S' runtimes with the same srouting_runtime, using the same identity and
	 * edited-copy rules as the node check; the warning shows the time as year/month/day
	 * hour:minute.
	 */
	@SuppressWarnings("rawtypes")
	public void onBeforeSaveAllEntity$sTypeRTEbox(ForwardEvent forwardEvent){
		BeforeSaveAllEntityEvent event=(BeforeSaveAllEntityEvent)forwardEvent.getOrigin();
		try{
			List<DirtyEntry> entries=event.getEntries();
			// check unique
			for(DirtyEntry entry:entries){
				if(entry.isDeleteEntity()){
					continue;
				}
				MapBean rbean=(MapBean)entry.getEntity();
				MapBean bean=(MapBean)entry.getTempEntityForValidate();
				List<MapBean> runtimes=((ListModelList)sTypeRTEbox.getModel()).getInnerList();
				for(MapBean rt : runtimes){
					// update condition
					if(rt==rbean){
						continue;
					}
					// validate unsaved runtime
					for(DirtyEntry entry2:entries){
						if(rt==entry2.getEntity()){
							rt=(MapBean)entry2.getTempEntityForValidate();
							break;
						}
					}
					if(bean.equals(rt,new String[]{"srouting_runtime"})){
						Date sroutingRuntime=(Date)bean.get("srouting_runtime");
						SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd HH:mm");
						String time=sdf.format(sroutingRuntime);
						Messagebox.warn(BaseLabels.getMsgOfDataExisted(time));
						event.setContinuable(false);
						return;
					}
				}
			}
		}catch(Exception e){
			Messagebox.error(log,e);
			event.setContinuable(false);
		}
	}

	/**
	 * Saves the 'S' runtime batch; new rows get the routing_no and a generated runtime_no, and
	 * edits and deletes match by runtime_no.
	 */
	public void onSaveAllEntity$sTypeRTEbox(ForwardEvent forwardEvent){
		try{
			SaveAllEntityEvent event=(SaveAllEntityEvent)forwardEvent.getOrigin();
			List<DirtyEntry> entries=event.getEntries();
			MapBean routing=(MapBean)form.getCurrentEntity();
			for(int i=0;i<entries.size();i++){
				DirtyEntry entry=entries.get(i);
				MapBean bean=(MapBean)entry.getEntity();
				// delete
				if(entry.isDeleteEntity()){
					dao.delete("fwcore.sc_routing_runtime",bean,new String[]{"runtime_no"});
				}else if(entry.isNewEntity()){
					bean.put("routing_no",routing.get("routing_no"));
					bean.put("runtime_no"
							,DaoUtils.generateId("SC_ROUTING_RUNTIME","RUNTIME_NO"
									,SysConf.getIdEncodeVer()));
					dao.create("fwcore.sc_routing_runtime",bean);
				}else{
					dao.update("fwcore.sc_routing_runtime",bean,new String[]{"runtime_no"});
				}
			}
			// update routing stamp and disable
			Date now=new Date();
			routing.put("update_time",now);
			routing.put("update_user_id",userMB.get("user_id"));
			boolean needShowEditDetailDesc=!(boolean)routing.get("is_disabled");
			routing.put("is_disabled",true);
			dao.update("fwcore.sc_routing",routing,new String[]{"routing_no"});
			dao.commit();
			// rerender form
			form.rerenderEntity();
			// show message
			if(needShowEditDetailDesc){
				Messagebox.info(Labels.getLabel("eip.scheduling.msg.editDetailDesc"));
			}
		}catch(Exception e){
			dao.rollback();
			throw new UiException(e);
		}
	}

	/**
	 * New 'R' runtimes default to a cycle of 1 with unit "d".
	 */
	public void onAddEntity$rTypeRTEbox(ForwardEvent forwardEvent){
		AddEntityEvent event=(AddEntityEvent)forwardEvent.getOrigin();
		MapBean bean=new MapBean();
		bean.put("rrouting_cycle",1);
		bean.put("rrouting_units","d");
		event.setNewEntity(bean);
	}

	/**
	 * Two 'R' runtimes clash only when start, end, cycle and units all match; differing in any one
	 * of them is allowed.
	 */
	@SuppressWarnings("rawtypes")
	public void onBeforeSaveAllEntity$rTypeRTEbox(ForwardEvent forwardEvent){
		BeforeSaveAllEntityEvent event=(BeforeSaveAllEntityEvent)forwardEvent.getOrigin();
		try{
			List<DirtyEntry> entries=event.getEntries();
			for(DirtyEntry entry:entries){
				if(entry.isDeleteEntity()){
					continue;
				}
				MapBean rbean=(MapBean)entry.getEntity();
				MapBean bean=(MapBean)entry.getTempEntityForValidate();
				List<MapBean> runtimes=((ListModelList)rTypeRTEbox.getModel()).getInnerList();
				for(MapBean rt : runtimes){
					// update condition
					if(rt==rbean){
						continue;
					}
					// validate unsaved runtime
					for(DirtyEntry entry2:entries){
						if(rt==entry2.getEntity()){
							rt=(MapBean)entry2.getTempEntityForValidate();
							break;
						}
					}
					if(bean.equals(rt,new String[]{"rrouting_stime","rrouting_etime"
							,"rrouting_cycle","rrouting_units"})){
						Messagebox.warn(
								Labels.getLabel("eip.scheduling.msg.dataExisted"));
						event.setContinuable(false);
						return;
					}
				}
			}
		}catch(Exception e){
			Messagebox.error(log,e);
			event.setContinuable(false);
		}
	}

	/**
	 * Saves the 'R' runtime batch to the same table with the same steps as the 'S' list.
	 */
	public void onSaveAllEntity$rTypeRTEbox(ForwardEvent forwardEvent){
		try{
			SaveAllEntityEvent event=(SaveAllEntityEvent)forwardEvent.getOrigin();
			// routing No and entries
			List<DirtyEntry> entries=event.getEntries();
			MapBean routing=(MapBean)form.getCurrentEntity();
			// delete, insert or update items
			for(int i=0;i<entries.size();i++){
				DirtyEntry entry=entries.get(i);
				// get bean
				MapBean bean=(MapBean)entry.getEntity();
				// delete
				if(entry.isDeleteEntity()){
					dao.delete("fwcore.sc_routing_runtime",bean,new String[]{"runtime_no"});
				}else if(entry.isNewEntity()){
					bean.put("routing_no",routing.get("routing_no"));
					bean.put("runtime_no"
							,DaoUtils.generateId("SC_ROUTING_RUNTIME","RUNTIME_NO"
									,SysConf.getIdEncodeVer()));
					dao.create("fwcore.sc_routing_runtime",bean);
				}else{
					dao.update("fwcore.sc_routing_runtime",bean,new String[]{"runtime_no"});
				}
			}
			// update routing stamp and disable
			Date now=new Date();
			routing.put("update_time",now);
			routing.put("update_user_id",userMB.get("user_id"));
			boolean needShowEditDetailDesc=!(boolean)routing.get("is_disabled");
			routing.put("is_disabled",true);
			dao.update("fwcore.sc_routing",routing,new String[]{"routing_no"});
			dao.commit();
			// rerender form
			form.rerenderEntity();
			// show message
			if(needShowEditDetailDesc){
				Messagebox.info(Labels.getLabel("eip.scheduling.msg.editDetailDesc"));
			}
		}catch(Exception e){
			dao.rollback();
			throw new UiException(e);
		}
	}

	public void onAddEntity$dTypeRTEbox(ForwardEvent forwardEvent){
		AddEntityEvent event=(AddEntityEvent)forwardEvent.getOrigin();
		MapBean bean=new MapBean();
		event.setNewEntity(bean);
	}

	/**
	 * 'D' runtimes clash when their drouting_runtime strings are equal.
	 */
	@SuppressWarnings("rawtypes")
	public void onBeforeSaveAllEntity$dTypeRTEbox(ForwardEvent forwardEvent){
		BeforeSaveAllEntityEvent event=(BeforeSaveAllEntityEvent)forwardEvent.getOrigin();
		try{
			List<DirtyEntry> entries=event.getEntries();
			// check unique
			for(DirtyEntry entry:entries){
				if(entry.isDeleteEntity()){
					continue;
				}
				MapBean rbean=(MapBean)entry.getEntity();
				MapBean bean=(MapBean)entry.getTempEntityForValidate();
				List<MapBean> runtimes=((ListModelList)dTypeRTEbox.getModel()).getInnerList();
				for(MapBean rt : runtimes){
					// update condition
					if(rt==rbean){
						continue;
					}
					// validate unsaved runtime
					for(DirtyEntry entry2:entries){
						if(rt==entry2.getEntity()){
							rt=(MapBean)entry2.getTempEntityForValidate();
							break;
						}
					}
					if(bean.equals(rt,new String[]{"drouting_runtime"})){
						String droutingRuntime=(String)bean.get("drouting_runtime");
						Messagebox.warn(BaseLabels.getMsgOfDataExisted(droutingRuntime));
						event.setContinuable(false);
						return;
					}
				}
			}
		}catch(Exception e){
			Messagebox.error(log,e);
			event.setContinuable(false);
		}
	}

	/**
	 * The same save steps as the other runtime lists, here for 'D' rows.
	 */
	public void onSaveAllEntity$dTypeRTEbox(ForwardEvent forwardEvent){
		try{
			SaveAllEntityEvent event=(SaveAllEntityEvent)forwardEvent.getOrigin();
			// routing No and entries
			List<DirtyEntry> entries=event.getEntries();
			MapBean routing=(MapBean)form.getCurrentEntity();
			// delete, insert or update items
			for(int i=0;i<entries.size();i++){
				DirtyEntry entry=entries.get(i);
				// get bean
				MapBean bean=(MapBean)entry.getEntity();
				// delete
				if(entry.isDeleteEntity()){
					dao.delete("fwcore.sc_routing_runtime",bean,new String[]{"runtime_no"});
				}else if(entry.isNewEntity()){
					bean.put("routing_no",routing.get("routing_no"));
					bean.put("runtime_no"
							,DaoUtils.generateId("SC_ROUTING_RUNTIME","RUNTIME_NO"
									,SysConf.getIdEncodeVer()));
					dao.create("fwcore.sc_routing_runtime",bean);
				}else{
					dao.update("fwcore.sc_routing_runtime",bean,new String[]{"runtime_no"});
				}
			}
			// update routing stamp and disable
			Date now=new Date();
			routing.put("update_time",now);
			routing.put("update_user_id",userMB.get("user_id"));
			boolean needShowEditDetailDesc=!(boolean)routing.get("is_disabled");
			routing.put("is_disabled",true);
			dao.update("fwcore.sc_routing",routing,new String[]{"routing_no"});
			dao.commit();
			// rerender form
			form.rerenderEntity();
			// show message
			if(needShowEditDetailDesc){
				Messagebox.info(Labels.getLabel("eip.scheduling.msg.editDetailDesc"));
			}
		}catch(Exception e){
			dao.rollback();
			throw new UiException(e);
		}
	}

	public void onAddEntity$dbEbox(ForwardEvent forwardEvent){
		AddEntityEvent event=(AddEntityEvent)forwardEvent.getOrigin();
		MapBean bean=new MapBean();
		event.setNewEntity(bean);
	}

	/**
	 * Rejects a connection pool already linked to the routing. A rival row counts only when its
	 * stored connpool_no and, if it is dirty too, its edited one both equal the candidate's.
	 */
	@SuppressWarnings("rawtypes")
	public void onBeforeSaveAllEntity$dbEbox(ForwardEvent forwardEvent){
		BeforeSaveAllEntityEvent event=(BeforeSaveAllEntityEvent)forwardEvent.getOrigin();
		try{
			List<DirtyEntry> entries=event.getEntries();
			for(DirtyEntry entry:entries){
				if(entry.isDeleteEntity()){
					continue;
				}
				MapBean rbean=(MapBean)entry.getEntity();
				MapBean bean=(MapBean)entry.getTempEntityForValidate();
				List<MapBean> conns=((ListModelList)dbEbox.getModel()).getInnerList();
				for(MapBean cn : conns){
					// update condition
					if(cn==rbean){
						continue;
					}
					if(cn.equals(bean,new String[]{"connpool_no"})){
						// validate unsaved connection
						for(DirtyEntry entry2:entries){
							if(cn==entry2.getEntity()){
								cn=(MapBean)entry2.getTempEntityForValidate();
								break;
							}
						}
						if(bean.equals(cn,new String[]{"connpool_no"})){
							Messagebox.warn(
									BaseLabels.getMsgOfDataExisted((String)bean.get("db_account")));
							event.setContinuable(false);
							return;
						}
					}
				}
			}
		}catch(Exception e){
			Messagebox.error(log,e);
			event.setContinuable(false);
		}
	}

	/**
	 * Links or unlinks pools; rows are only created with the routing_no or deleted by routing_no
	 * and connpool_no, never updated.
	 */
	public void onSaveAllEntity$dbEbox(ForwardEvent forwardEvent){
		try{
			SaveAllEntityEvent event=(SaveAllEntityEvent)forwardEvent.getOrigin();
			// routing No and entries
			List<DirtyEntry> entries=event.getEntries();
			MapBean routing=(MapBean)form.getCurrentEntity();
			// delete or insert items
			for(int i=0;i<entries.size();i++){
				DirtyEntry entry=entries.get(i);
				// get bean
				MapBean bean=(MapBean)entry.getEntity();
				// delete
				if(entry.isDeleteEntity()){
					dao.delete("fwcore.sc_dbconn",bean,new String[]{"routing_no"
							,"connpool_no"});
				}else if(entry.isNewEntity()){
					bean.put("routing_no",routing.get("routing_no"));
					dao.create("fwcore.sc_dbconn",bean);
				}
			}
			// update routing stamp and disable
			Date now=new Date();
			routing.put("update_time",now);
			routing.put("update_user_id",userMB.get("user_id"));
			boolean needShowEditDetailDesc=!(boolean)routing.get("is_disabled");
			routing.put("is_disabled",true);
			dao.update("fwcore.sc_routing",routing,new String[]{"routing_no"});
			dao.commit();
			// rerender form
			form.rerenderEntity();
			// show message
			if(needShowEditDetailDesc){
				Messagebox.info(Labels.getLabel("eip.scheduling.msg.editDetailDesc"));
			}
		}catch(Exception e){
			dao.rollback();
			throw new UiException(e);
		}
	}

	/**
	 * Finds pools whose lower-cased db_account contains the typed text; each result also carries
	 * the connection's db_ip, db_port and db_name, which onSelect$accountSbox copies into the row.
	 */
	public void onSearchboxQuery$accountSbox(ForwardEvent forwardEvent) throws SQLException{
		SearchboxQueryEvent event=(SearchboxQueryEvent)forwardEvent.getOrigin();
		// query value
		String condition=event.getCondition();
		List<MapBean> data=dao.query(
				" select * from fwcore.MT_DBCONNPOOL p"
				+" inner join fwcore.MT_DBCONN cn on cn.DBCONN_NO=p.DBCONN_NO"
				+" where lower(p.db_account) like '%'||:account||'%'"
				+" order by cn.db_ip,cn.db_port,cn.db_name,p.db_account"
				,MapUtils.newHashMap("account",condition));
		event.setResultEntities(data);
	}

	public void onRenderEntity$dbEbox(ForwardEvent forwardEvent){
		MapBean bean=(MapBean)((RenderEntityEvent)forwardEvent.getOrigin()).getEntity();
		// The host column shows ip:port of a connection read with the routing.
		if(bean.get("db_ip")!=null){
			bean.putAsInitial("host",bean.get("db_ip")+":"+bean.get("db_port"));
		}
	}

	/**
	 * Fills the host and database labels of the row holding the search box from the chosen pool,
	 * e.g. db_ip "host1" with db_port 5432 shows "host1:5432".
	 */
	public void onSelect$accountSbox(ForwardEvent forwardEvent){
		Searchbox accountSbox=(Searchbox)forwardEvent.getOrigin().getTarget();
		Elistitem item=dbEbox.getItemByChild(accountSbox);
		Label hostLbl=(Label)item.getComponent("hostLbl");
		Label dbLbl=(Label)item.getComponent("dbLbl");
		MapBean bean=(MapBean)accountSbox.getSelectedValue();
		hostLbl.setRawFldValue(bean.get("db_ip")+":"+bean.get("db_port"));
		dbLbl.setRawFldValue(bean.get("db_name"));
	}

	/**
	 * Deploys the current routing: deploy rebuilds its status 'W' executions and may generate new
	 * ones; any failure rolls back and is shown rather than rethrown.
	 */
	public void onClick$deployBtn(){
		MapBean routing=(MapBean)form.getCurrentEntity();
		try{
			boolean result=deploy(routing,true);
			dao.commit();
			if(result){
				Messagebox.info("OK");
			}
		}catch(Exception e){
			dao.rollback();
			Messagebox.error(log,e);
		}
	}

	/**
	 * Like deploy but with addNew false, so waiting executions are rebuilt or removed and no new
	 * ones are generated.
	 */
	public void onClick$removeBtn(){
		MapBean routing=(MapBean)form.getCurrentEntity();
		try{
			boolean result=deploy(routing,false);
			dao.commit();
			if(result){
				Messagebox.info("OK");
			}
		}catch(Exception e){
			dao.rollback();
			Messagebox.error(log,e);
		}
	}

	/**
	 * Decides whether a routing may be enabled. It needs at least one path, a runtime unless the
	 * type is 'D', and a node graph in which each node has a predecessor or is a start target, has
	 * a successor or leads to the end, and lies on no loop. Each failure warns and returns false;
	 * any exception is shown and also returns false.
	 */
	private boolean checkRouting(MapBean routing){
		try{
			// check null
			if(routing==null){
				Messagebox.warn(Labels.getLabel("eip.scheduling.msg.pleaseChooseOneRouting"));
				return false;
			}
			// check path
			List<MapBean> paths=queryPathByRouting(routing);
			if(paths.size()==0){
				Messagebox.warn(Labels.getLabel("eip.scheduling.msg.nodeAndPathRequired"));
				return false;
			}
			// check runtime
			List<MapBean> runtimes=queryRuntimeByRouting(routing);
			if((char)routing.get("routing_type")!='D'){
				if(runtimes.size()==0){
					Messagebox.warn(Labels.getLabel("eip.scheduling.msg.execTimeRequired"));
					return false;
				}
			}
			// check path
			Map<String,Set<String>> prevs=new HashMap<>();
			Map<String,Set<String>> nexts=new HashMap<>();
			Map<String,String> nodes=new HashMap<>();
			Set<String> starts=new HashSet<>();
			Set<String> ends=new HashSet<>();
			for(MapBean path:paths){
				String frontNo=(String)path.get("front_node_no");
				String rearNo=(String)path.get("rear_node_no");
				// The path query keeps a start path's front_node_no as stored, so both null and
				// the literal "START" mean the start; the same holds for "END" on the rear side.
				boolean frontIsStart=frontNo==null||"START".equals(frontNo);
				boolean rearIsEnd=rearNo==null||"END".equals(rearNo);
				if(!frontIsStart){
					nodes.put(frontNo,(String)path.get("front_node_name"));
				}
				if(!rearIsEnd){
					nodes.put(rearNo,(String)path.get("rear_node_name"));
				}
				// Start and end paths go only into starts or ends, never into prevs or nexts.
				// Example: START to A, A to B, B to END give starts {A}, ends {B}, nexts {A:{B}}
				// and prevs {B:{A}}, so A passes as a start and B as an end.
				if(frontIsStart||rearIsEnd){
					if(frontIsStart&&!rearIsEnd){
						starts.add(rearNo);
						continue;
					}else if(rearIsEnd&&!frontIsStart){
						ends.add(frontNo);
						continue;
					}else{
						String msg=StringUtils.format("Data not correct:front=[{}],rear=[{}]"
								,ObjectUtils.getFirstNotNull(path.get("front_node_name")
										,frontNo)
								,ObjectUtils.getFirstNotNull(path.get("rear_node_name")
										,rearNo));
						throw new RuntimeException(msg);
					}
				}
				// prev
				Set<String> prev=prevs.get(rearNo);
				if(prev==null){
					prev=new HashSet<>();
					prevs.put(rearNo,prev);
				}
				// next
				Set<String> next=nexts.get(frontNo);
				if(next==null){
					next=new HashSet<>();
					nexts.put(frontNo,next);
				}
				prev.add(frontNo);
				next.add(rearNo);
			}
			// check node
			for(String nodeNo : nodes.keySet()){
				Set<String> prev=prevs.get(nodeNo);
				Set<String> next=nexts.get(nodeNo);
				// not have prev
				if((prev==null||prev.isEmpty())&&!starts.contains(nodeNo)){
					Messagebox.warn(Labels.getLabel("eip.scheduling.msg.frontNotFound"
							,new Object[]{nodes.get(nodeNo)}));
					return false;
				}
				// not have next
				if((next==null||next.isEmpty())&&!ends.contains(nodeNo)){
					Messagebox.warn(Labels.getLabel("eip.scheduling.msg.rearNotFound"
							,new Object[]{nodes.get(nodeNo)}));
					return false;
				}
				// both start and prev node
				if(prev!=null&&!prev.isEmpty()&&starts.contains(nodeNo)){
					Messagebox.warn(Labels.getLabel("eip.scheduling.msg.frontNotCorrect"
							,new Object[]{nodes.get(nodeNo)}));
					return false;
				}
				// both end and next node
				if(next!=null&&!next.isEmpty()&&ends.contains(nodeNo)){
					Messagebox.warn(Labels.getLabel("eip.scheduling.msg.rearNotCorrect"
							,new Object[]{nodes.get(nodeNo)}));
					return false;
				}
				// next loop
				if(isRepeatNode(nodes,nexts,nodeNo,nodeNo)){
					return false;
				}
				// prev loop
				if(isRepeatNode(nodes,prevs,nodeNo,nodeNo)){
					return false;
				}
			}
		}catch(Exception e){
			Messagebox.error(log,e);
			return false;
		}
		return true;
	}

	/**
	 * Starts a depth-first search from nodeNo with a fresh visited set, looking for a route back
	 * to checkNo.
	 */
	private boolean isRepeatNode(Map<String,String> nodes,Map<String,Set<String>> map
			,String nodeNo,String checkNo){
		return isRepeatNode(nodes,map,nodeNo,checkNo,new HashSet<String>());
	}

	/**
	 * Warns, naming checkNo, and returns true as soon as a successor equals checkNo. Example: with
	 * A to B and B to A, the search from A visits B and finds A in its set; with A to B, B to C
	 * and C to B it ends without a warning because of the visited set.
	 */
	private boolean isRepeatNode(Map<String,String> nodes,Map<String,Set<String>> map
			,String nodeNo,String checkNo,Set<String> visited){
		// A node seen before is not expanded again, so each node is walked at most once per
		// search.
		if(!visited.add(nodeNo)){
			return false;
		}
		Set<String> set=map.get(nodeNo);
		if(set==null){
			return false;
		}
		for(String no : set){
			if(checkNo.equals(no)){
				Messagebox.warn(Labels.getLabel("eip.scheduling.msg.nodeCauseLoop"
						,new Object[]{nodes.get(checkNo)}));
				return true;
			}
			if(isRepeatNode(nodes,map,no,checkNo,visited)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Brings the routing's status 'W' executions in line with the current routing. Each 'D'
	 * execution is refreshed from the routing, or set to status 'M' if the routing is no longer
	 * 'D'; every other execution is deleted with its detail. Only with addNew and an enabled
	 * routing other than 'D' are new executions generated, with the removed ids passed along. It
	 * returns true whenever it finishes; failures surface as exceptions for the caller to roll
	 * back.
	 */
	@SuppressWarnings("unchecked")
	private boolean deploy(MapBean routing,boolean addNew) throws SQLException{
		// query routing row exec
		List<MapBean> routingExecs=dao.query(
				"select * from fwcore.sc_routing_exec"
				+" where routing_no=:routing_no and status='W'"
				,routing);
		List<String> removedIds=new ArrayList<>();
		// copy routing master data to waiting executions
		for(MapBean exec:routingExecs){
			if('D'==(char)exec.get("routing_type")){
				if('D'==(char)routing.get("routing_type")){
					// check status,is_disabled
					if(!(boolean)exec.get("is_disabled")&&(boolean)routing.get("is_disabled")){
						exec.put("status",'M');
						exec.put("remark","Disabled by setting");
					}
					// Only these six master fields are copied onto the execution; its other
					// columns keep their values.
					BeanUtils.copyProperties(routing,exec
							,new String[]{"corr_code","is_disabled"
							,"delay_time","max_delay_time","routing_name","routing_type"});
					// get exec nodes and parms
					List<MapBean> userIds=dao.query(
							"select user_id from fwcore.sc_routing_owner"
							+" where execution_no=:execution_no"
							,exec);
					List<MapBean> nodes=dao.query(
							"select * from fwcore.sc_node_exec"
							+" where execution_no=:execution_no order by node_no"
							,exec);
					List<List<String>> params=new ArrayList<>();
					for(MapBean nodeE:nodes){
						List<MapBean> parms=dao.query(
								"select * from fwcore.sc_node_parm_exec"
								+" where execution_no=:execution_no and node_no=:node_no"
								+" order by parm_name"
								,nodeE);
						for(MapBean parm:parms){
							// Each kept parameter becomes a list of name, value, display name and
							// display value, in that order.
							if(parm.get("DISPLAY_NAME")!=null){
								params.add(
										CollectionUtils.newArrayList(
												parm.get("PARM_NAME")
												,parm.get("PARM_VALUE")
												,parm.get("DISPLAY_NAME"),
												parm.get("DISPLAY_VALUE")));
							}
						}
					}
					// delete detail
					deleteExecDetail(exec);
					// add routing detail
					ScheduleEngine.addScRoutingExecDetail(dao,exec,routing
							,userIds,params);
					dao.update("fwcore.sc_routing_exec",exec,new String[]{"execution_no"});
				}else{
					exec.put("status",'M');
					exec.put("remark","Routing type changed");
					dao.update("fwcore.sc_routing_exec",exec,new String[]{"execution_no"});
				}
			}else{
				dao.delete("fwcore.sc_routing_exec",exec,new String[]{"execution_no"});
				deleteExecDetail(exec);
				// The ids of deleted executions are passed to generateExecData below.
				removedIds.add((String)exec.get("execution_no"));
			}
		}
		// generate execution if enable
		if(addNew&&!Character.valueOf('D').equals(routing.get("routing_type"))&&!(boolean)routing.get("is_disabled")){
			ScheduleEngine.generateExecData(dao,routing,new Date(),removedIds);
		}
		return true;
	}

	/**
	 * Deletes every detail row of one execution from the five execution tables; the caller commits
	 * or rolls back.
	 */
	private void deleteExecDetail(MapBean exec) throws SQLException{
		// delete detail
		dao.execute("delete fwcore.sc_node_exec where execution_no=:execution_no",exec);
		dao.execute("delete fwcore.sc_node_parm_exec where execution_no=:execution_no",exec);
		dao.execute("delete fwcore.sc_node_path_exec where execution_no=:execution_no",exec);
		dao.execute("delete fwcore.sc_dbconn_exec where execution_no=:execution_no",exec);
		dao.execute("delete fwcore.sc_routing_owner where execution_no=:execution_no",exec);
	}
}
