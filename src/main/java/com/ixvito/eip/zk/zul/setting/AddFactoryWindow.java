/*
 * Runs a modal picker where the user moves factory entries from a query result list on the left
 * into a chosen list on the right, then hands the chosen list back to a caller component. Both the
 * query and the move are delegated. The window fills an AddFactoryWindowQueryEvent or
 * BeforeMoveItemToAddListAreaEvent, sends it synchronously, and reads the listeners' answer back
 * from the same event object. Entries are removed from one ListModelList as they are added to the
 * other. The caller must set mainComp and returnMethodNm before OK is pressed.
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
import com.ixvito.base.zk.zul.Textbox;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.zk.ui.event.AddFactoryWindowQueryEvent;
import com.ixvito.eip.zk.ui.event.BeforeMoveItemToAddListAreaEvent;
import com.ixvito.eip.zk.zul.AreaBandbox;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.ForwardEvent;

public class AddFactoryWindow extends ModalWindow {
	private static final Logger LOG = LoggerFactory.getLogger(AddFactoryWindow.class);
	
	private DAO dao;
	
	private Listbox leftLbox;
	private Elistbox rightEbox;
	
	private Textbox factNoTboxQ;
	private Textbox factNmTboxQ;
	
	private AreaBandbox areaBboxQ;
	
	private Textbox areaNoTboxQ;
	
	private Label factSourceLb;
	
	private Formrow factSourceRow;
	
	
	private Component mainComp;
	private String returnMethodNm;
	
	/**
	 * Initial content of the left list. It only takes effect if setOnCreateShowBeans is called
	 * before onCreate wraps it in the left model.
	 */
	private List<MapBean> onCreateShowBeans = new ArrayList<MapBean>();
    public void onCreate() throws SQLException{
    	dao = new DAO(SysConf.getDsName());
    	leftLbox.setModel(new ListModelList(this.onCreateShowBeans));
    	rightEbox.setModel(new ListModelList());
    }
	
    public void setOnCreateShowBeans(List<MapBean> onCreateShowBeans){
    	this.onCreateShowBeans = onCreateShowBeans;
    }
    	
    public void onClick$queryBtn() throws SQLException{
    	try{
    		// Counts how many of the four filters are blank, and the query runs only if at least
    		// one is filled. For example, only a factory name gives a count of 3 and passes, while
    		// all four blank gives 4 and a warning.
    		int countNullValue = 0;
	    	if(StringUtils.isBlank(areaNoTboxQ.getValue())){
	    		countNullValue++;
	    	}
	    	if(StringUtils.isBlank(areaBboxQ.getText())){
	    		countNullValue++;
	    	}
	    	if(StringUtils.isBlank(factNoTboxQ.getValue())){
	    		countNullValue++;
	    	}
	    	if(StringUtils.isBlank(factNmTboxQ.getValue())){
	    		countNullValue++;
	    	}
	    	if(countNullValue<4){
	    		AddFactoryWindowQueryEvent addFactQueryEvent = new AddFactoryWindowQueryEvent(this);
	    		addFactQueryEvent.setAreaNo(areaNoTboxQ.getValue());
	    		addFactQueryEvent.setAreaNm(areaBboxQ.getText());
	    		addFactQueryEvent.setFactNm(factNmTboxQ.getValue());
	    		addFactQueryEvent.setFactNo(factNoTboxQ.getValue());
	    		// Passes the FACT_NO values already in the right list so the listener can leave
	    		// them out of the result.
	    		addFactQueryEvent.setRightLboxFactNos(this.getRightLboxExistUserIds());
	    		// Events.sendEvent delivers the event synchronously, so by the next line the
	    		// listener has put its rows into the event.
	    		Events.sendEvent(addFactQueryEvent);
	    		List<MLMapBean> beans = (List) addFactQueryEvent.getResultEntities();
	    		leftLbox.setModel(new ListModelList(beans));
	    	}else{
	    		Messagebox.warn(Labels.getLabel("eip.setting.msg.setAtLeastOneCondition"));
	    	}
    	}catch(Exception e){
			throw new UiException(e);
		}
    	
    }
    	
    public void onClick$clearBtn(){
    	areaNoTboxQ.setValue("");
    	// Both the selected area and its displayed text are reset, since the query reads the
    	// bandbox text.
    	areaBboxQ.setSelectedValue(null);
    	areaBboxQ.setText("");
    	factNoTboxQ.setValue("");
    	factNmTboxQ.setValue("");
    }
	

	@SuppressWarnings("unchecked")
    public void onClick$LeftToRightBtn(){
    	
    	if(leftLbox.getSelectedCount()>0){
			ListModelList modelL = (ListModelList) leftLbox.getModel();
			ListModelList modelR = (ListModelList) rightEbox.getModel();
			List<MapBean> rightBeans = modelR.getInnerList();
			
			Set datas = leftLbox.getSelectedItems();
			int dataSize = datas.size();
			// Selected beans are gathered into their own list before either model changes, so
			// removing them from the left model below cannot alter the set being walked.
			List<MapBean> seletedBeans = new ArrayList<MapBean>();
			for(int i = 0; i < dataSize; i++){
				Listitem item = (Listitem) CollectionUtils.get(datas,i);
				MapBean leftBean = (MapBean) item.getValue();
				seletedBeans.add(leftBean);
			}
			BeforeMoveItemToAddListAreaEvent beforeMoveItemToAddListAreaEvent = 
				new BeforeMoveItemToAddListAreaEvent(this, seletedBeans, rightBeans);
		
			Events.sendEvent(beforeMoveItemToAddListAreaEvent);
			// A listener can veto the whole move by marking the event not continuable, in which
			// case both lists stay as they were.
			Boolean rtn = beforeMoveItemToAddListAreaEvent.isContinuable();
			if(rtn){
				for(MapBean selBean : seletedBeans){
					modelR.add(selBean);
					modelL.remove(selBean);
				}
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
		// The entry has already been put back in the left list here, so the Elistbox is told not
		// to carry on with its own deletion.
		event.setContinuable(false);
	}
	
	// Quoted, comma-separated FACT_NO values of the entries in the right list
	public String getRightLboxExistUserIds(){
		ListModelList modelR = (ListModelList) rightEbox.getModel();
		List<MLMapBean> rightLboxDatas = modelR.getInnerList();
		if(rightLboxDatas.size()>0){
			StringBuilder sb = new StringBuilder();
			for(MLMapBean bean : rightLboxDatas){
				sb.append("'");
				sb.append(escapeQuotes(bean.get("FACT_NO")));
				sb.append("'");
				sb.append(",");
			}
			// Each value is quoted and followed by a comma, and the last comma is cut off. For
			// example, FACT_NO values A1 and O'K give 'A1','O''K'. An empty right list gives an
			// empty string.
			return sb.substring(0,sb.length()-1);
		}else{
			return "";
		}
	}
	
	/**
	 * Doubles each single quote inside the value. A null value becomes the text null.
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
		// The right side gets a new empty model once all its entries have been appended to the
		// left.
		rightEbox.setModel(new ListModelList());
	}
	
	public void onClick$okBtn(ForwardEvent forwardEvent){
		ListModelList modelR = (ListModelList) rightEbox.getModel();
		List<MLMapBean> rightLboxDatas = modelR.getInnerList();
		// The event named returnMethodNm is sent to mainComp only when something was chosen. The
		// window detaches either way.
		if(rightLboxDatas.size()>0){
			Events.sendEvent(returnMethodNm,mainComp,rightLboxDatas);
		}
		this.detach();
	}
	
	public void setMainComp(Component mainComp){
		this.mainComp = mainComp;
	}
	
	public void setReturnMethodNm(String returnMethodNm){
		this.returnMethodNm = returnMethodNm;
	}
	
	public String getFactSourceLbValue(){
		return factSourceLb.getValue();
	}
	
	public void setFactSourceLbValue(String factSourceLbValue){
		factSourceLb.setValue(factSourceLbValue);
	}
	
	public void setFactSourceRowVisible(boolean isVisible){
		factSourceRow.setVisible(isVisible);
	}
	
	public boolean isFactSourceRowVisible(){
		return factSourceRow.isVisible();
	}
}
