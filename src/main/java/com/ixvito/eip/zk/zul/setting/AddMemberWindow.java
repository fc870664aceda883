/*
 * Runs a modal picker for members: a query fills the left list, the user moves chosen members into
 * the right list, and OK sends that list as event data to a caller component. The factory chosen
 * in the bandbox drives the department and branch selects, whose options come back from a listener
 * of AddMemberWinSeletedFactBboxQEvent. Queries, including the bandbox's own factory lookup, work
 * by sending an event synchronously and reading its result back. Unlike AddFactoryWindow, moves to
 * the right list are not offered to listeners for a veto. mainComp and the return event name must
 * be set before OK.
 */
package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.CollectionUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.ui.event.BeforeDeleteEntityEvent;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Elistbox;
import com.ixvito.base.zk.zul.Formrow;
import com.ixvito.base.zk.zul.Label;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Listbox;
import com.ixvito.base.zk.zul.Listitem;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.ModalWindow;
import com.ixvito.base.zk.zul.Select;
import com.ixvito.base.zk.zul.Textbox;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.zk.ui.event.AddMemberWinSeletedFactBboxQEvent;
import com.ixvito.eip.zk.ui.event.AddMemberWindowFactBandboxQueryEvent;
import com.ixvito.eip.zk.ui.event.AddMemberWindowQueryEvent;
import com.ixvito.eip.zk.ui.event.FactBandboxQueryEvent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.ForwardEvent;

public class AddMemberWindow extends ModalWindow {
	private static final Logger LOG = LoggerFactory.getLogger(AddMemberWindow.class);
	
	private DAO dao;
	
	private Listbox leftLbox;
	private Elistbox rightEbox;
	
	private FactBandbox factBboxQ;
	
	private Select deptSelQ;
	
	private Select branchSelQ;
	
	private Textbox nameTboxQ;
	private Textbox accountTboxQ;
	private Textbox emailMboxQ;
	
	private Label userSourceLb;
	
	private Formrow userSourceRow;
	
	private Component mainComp;
	private String returnDatasMethodNm;
	
    public void onCreate() throws SQLException{
    	dao = new DAO(SysConf.getDsName());
    	// The left list starts empty and is filled only by a query.
    	leftLbox.setModel(new ListModelList());
    	rightEbox.setModel(new ListModelList());
    }
    
	public void onSelectedData$factBboxQ(ForwardEvent forwardEvent) throws SQLException{
		MapBean factBboxData = (MapBean) forwardEvent.getOrigin().getData();
		String factNo = (String) factBboxData.get("FACT_NO");
		// Without a FACT_NO, the department and branch selects are emptied, so no options from an
		// earlier factory remain.
		if(factNo!=null){
			AddMemberWinSeletedFactBboxQEvent event = new AddMemberWinSeletedFactBboxQEvent(this,factNo);
			Events.sendEvent(event);
			
	    	deptSelQ.setModel(new ListModelList(event.getResultDeptSelectEntities()));
	    	branchSelQ.setModel(new ListModelList(event.getResultBranchSelectEntities()));
		}else{
			deptSelQ.setModel(new ListModelList());
	    	branchSelQ.setModel(new ListModelList());
		}
	}
	
	public void onFactBandboxQuery$factBboxQ(ForwardEvent forwardEvent){
		FactBandboxQueryEvent factBboxQueryEvent = (FactBandboxQueryEvent) forwardEvent.getOrigin();
		// Wraps the bandbox's own query in a window-level event so the window's listeners answer
		// it, then copies their rows back into the original event for the bandbox to show.
		AddMemberWindowFactBandboxQueryEvent theModalFactBboxQueryEvent = new AddMemberWindowFactBandboxQueryEvent(this,factBboxQueryEvent);
		Events.sendEvent(theModalFactBboxQueryEvent);
		factBboxQueryEvent.setResultEntities(theModalFactBboxQueryEvent.getResultEntities());
	}
	
    public void onClick$queryBtn() throws SQLException{
    	try{
    		// Counts blank conditions among six: name, e-mail, login, department, branch and
    		// factory. For example, choosing only a department gives 5 and the query runs, while 6
    		// blocks it with a warning.
    		int countNullValue = 0;
	    	if(StringUtils.isBlank(nameTboxQ.getValue())){
	    		countNullValue++;
	    	}
	    	if(StringUtils.isBlank(emailMboxQ.getValue())){
	    		countNullValue++;
	    	}
	    	if(StringUtils.isBlank(accountTboxQ.getValue())){
	    		countNullValue++;
	    	}
	    	String deptNo = (String) deptSelQ.getSelectedValue();
	    	if(StringUtils.isBlank(deptNo)){
	    		countNullValue++;
	    	}
	    	String branchNo = (String) branchSelQ.getSelectedValue();
	    	if(StringUtils.isBlank(branchNo)){
	    		countNullValue++;
	    	}
	    	String factNo = null;
	    	// The factory comes from the bandbox's selected bean, not its text, so typed text
	    	// without a selection counts as blank.
	    	if(factBboxQ.getSelectedValue()==null){
	    		countNullValue++;
	    	}else{
	    		MapBean factBean = (MapBean) factBboxQ.getSelectedValue();
	    		factNo = (String) factBean.get("FACT_NO");
	    	}
	    	if(countNullValue<6){
	    		AddMemberWindowQueryEvent addMemberQueryEvent = new AddMemberWindowQueryEvent(this);
	    		addMemberQueryEvent.setFactNo(factNo);
	    		addMemberQueryEvent.setDeptNo(deptNo);
	    		addMemberQueryEvent.setBranchNo(branchNo);
	    		addMemberQueryEvent.setMemberName(nameTboxQ.getValue());
	    		addMemberQueryEvent.setEmail(emailMboxQ.getValue());
	    		addMemberQueryEvent.setLoginId(accountTboxQ.getValue());
	    		// The USER_ID values of the right side go along so the listener can exclude
	    		// members already chosen.
	    		addMemberQueryEvent.setRightLboxUserIds(this.getRightLboxExistUserIds());
	    		// sendEvent runs listeners synchronously, so the result is read from the same
	    		// event right after.
	    		Events.sendEvent(addMemberQueryEvent);
	    		List<MapBean> beans = (List) addMemberQueryEvent.getResultEntities();
	    		leftLbox.setModel(new ListModelList(beans));
	    	}else{
	    		Messagebox.warn(Labels.getLabel("eip.setting.msg.setAtLeastOneCondition"));
	    	}
    	}catch(Exception e){
			// Any failure, including one from a listener, is rethrown as a UiException.
			throw new UiException(e);
		}
    	
    }
    	
    public void onClick$clearBtn(){
    	nameTboxQ.setValue("");
    	accountTboxQ.setValue("");
    	factBboxQ.setText("");
    	factBboxQ.setSelectedValue(null);
    	emailMboxQ.setValue("");
    	// Giving the selects empty models drops their options. They come back only when a factory
    	// is selected again.
    	deptSelQ.setModel(new ListModelList());
    	branchSelQ.setModel(new ListModelList());
    }
	
	@SuppressWarnings("unchecked")
    public void onClick$LeftToRightBtn(){
		
    	if(leftLbox.getSelectedCount()>0){
    		Set datas = leftLbox.getSelectedItems();
			int dataSize = datas.size();
			ListModelList modelL = (ListModelList) leftLbox.getModel();
			ListModelList modelR = (ListModelList) rightEbox.getModel();
			// Selected beans are copied out before the models change, so removals from the left
			// model cannot alter the set being read.
			List<MapBean> seletedBeans = new ArrayList<MapBean>();
			for(int i = 0; i < dataSize; i++){
				Listitem item = (Listitem) CollectionUtils.get(datas,i);
				MapBean leftBean = (MapBean) item.getValue();
				seletedBeans.add(leftBean);
			}
			for(MapBean selBean : seletedBeans){
				modelR.add(selBean);
				modelL.remove(selBean);
			}
    	}
    }
	
	public void onBeforeDeleteEntity$rightEbox(ForwardEvent forwardEvent){
		BeforeDeleteEntityEvent event = (BeforeDeleteEntityEvent) (Object) forwardEvent.getOrigin();
		MapBean deleteBean = (MapBean) event.getEntity();
		ListModelList modelR = (ListModelList) rightEbox.getModel();
		ListModelList modelL = (ListModelList) leftLbox.getModel();
		modelL.add(deleteBean);
		modelR.remove(deleteBean);
		// The entry is already back in the left list, so the Elistbox is told not to continue its
		// own deletion.
		event.setContinuable(false);
	}
	
	// Quoted, comma-separated USER_ID values of the entries in the right list
	public String getRightLboxExistUserIds(){
		ListModelList modelR = (ListModelList) rightEbox.getModel();
		List<MapBean> rightLboxDatas = modelR.getInnerList();
		if(rightLboxDatas.size()>0){
			StringBuilder sb = new StringBuilder();
			for(MapBean bean : rightLboxDatas){
				sb.append("'");
				sb.append(escapeQuotes((Object) bean.get("USER_ID")));
				sb.append("'");
				sb.append(",");
			}
			// For example, USER_ID values u1 and o'k give 'u1','o''k'. The trailing comma is cut
			// off, and an empty right list gives an empty string.
			return sb.substring(0,sb.length()-1);
		}else{
			return "";
		}
	}
	
	/**
	 * Doubles single quotes inside a value. A null value becomes the text null.
	 */
	private static String escapeQuotes(Object value){
		return String.valueOf(value).replace("'", "''");
	}
	
	public void onClick$clearListboxBtn(){
		ListModelList modelL = (ListModelList) leftLbox.getModel();
		ListModelList modelR = (ListModelList) rightEbox.getModel();
		List<MapBean> rightLboxDatas = modelR.getInnerList();
		for(MapBean rightBean : rightLboxDatas){
			modelL.add(rightBean);
		}
		// The right side gets a new empty model after all its entries have been appended to the
		// left.
		rightEbox.setModel(new ListModelList());
	}
	
	public void onClick$okBtn(ForwardEvent forwardEvent){
		ListModelList modelR = (ListModelList) rightEbox.getModel();
		List<MapBean> rightLboxDatas = modelR.getInnerList();
		// Only a non-empty selection is sent to mainComp, under the event name set by
		// setReturnDataMethodNm. The window detaches in every case.
		if(rightLboxDatas.size()>0){
			Events.sendEvent(returnDatasMethodNm,mainComp,rightLboxDatas);
		}
		this.detach();
	}
	
	public void setMainComp(Component mainComp){
		this.mainComp = mainComp;
	}
	
	public void setReturnDataMethodNm(String returnDatasMethodNm){
		this.returnDatasMethodNm = returnDatasMethodNm;
	}
	
	public String getUserSourceLbValue(){
		return userSourceLb.getValue();
	}
	
	public void setUserSourceLbValue(String userSourceLbValue){
		userSourceLb.setValue(userSourceLbValue);
	}
	
	public void setUserSourceRowVisible(boolean isVisible){
		userSourceRow.setVisible(isVisible);
	}
	
	public boolean isUserSourceRowVisible(){
		return userSourceRow.isVisible();
	}
}
