/*
 * Runs a modal picker: the user queries units into the left list, moves chosen ones to the right
 * list, and the right list is returned to the calling component. The query is delegated to event
 * handlers. The query button fills an AddUnitWindowQueryEvent with the criteria and the units
 * already chosen, sends it synchronously and then shows the result entities the event carries.
 * Moves to the right pass through a veto event, and deleting a row on the right puts it back on
 * the left. leftboxColType records which columns the left list shows, and each return to the left
 * widens them when the returned units need more.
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
import com.ixvito.base.zk.zul.Coltitle;
import com.ixvito.base.zk.zul.Elistbox;
import com.ixvito.base.zk.zul.Formcell;
import com.ixvito.base.zk.zul.Formrow;
import com.ixvito.base.zk.zul.Label;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Listbox;
import com.ixvito.base.zk.zul.Listheader;
import com.ixvito.base.zk.zul.Listitem;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.ModalWindow;
import com.ixvito.base.zk.zul.Radiogroup;
import com.ixvito.base.zk.zul.Textbox;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.zk.ui.event.AddUnitWindowQueryEvent;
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

/**
 * 新增授權單位視窗
 */
public class AddUnitWindow extends ModalWindow{
	private static final Logger log = LoggerFactory.getLogger(AddUnitWindow.class);
	private DAO dao;
	private Listbox leftLbox;
	private Elistbox rightEbox;
	private Textbox factNoTboxQ;
	private Textbox factNmTboxQ;
	private Radiogroup dataFilterQ;
	private Label infoLb;
	private Label unitSourceLb;
	private Formrow unitSourceRow;
	private Label deptOrBranchLb;
	private Textbox deptOrBranchNmTboxQ;//依畫面上名稱創的變數
	private Listheader areaHeadL;
	private Listheader factHeadL;
	private Listheader deptHeadL;
	private Listheader branchHeadL;
	private AreaBandbox areaNmBboxQ;
	private Textbox areaNoTboxQ;
	private Component mainComp;
	private String returnMethodNm; //回傳新增單位方法名稱
	/**
	 * Values follow getBeanColType: 0 plain factory, 1 with department, 2 with branch, -1 both;
	 * the layout switch treats any other value as -1 too.
	 */
	private int leftboxColType = -1; //左邊資料清單類型(Listheader不顯示,廠區,廠區跟部門,廠區跟辅助单位)
	private List<MapBean> onCreateShowBeans = new ArrayList<MapBean>(); //產生視窗時,呈現的單位清單

	public void onCreate() throws SQLException{
		dao = new DAO(SysConf.getDsName());
		// The list is wrapped once here, so setOnCreateShowBeans only takes effect if called
		// before onCreate.
		leftLbox.setModel(new ListModelList(onCreateShowBeans));
		rightEbox.setModel(new ListModelList());
	}

	public void setOnCreateShowBeans(List<MapBean> onCreateShowBeans) {
		this.onCreateShowBeans = onCreateShowBeans;
	}

	public void onCheck$dataFilterQ(){
		// Radio values must be numeric strings: 0 hides the department/branch field, 1 asks for a
		// department name, 2 or more for a branch name.
		int selectedNo = Integer.valueOf(dataFilterQ.getSelectedValue());
		setDeptOrBranchQueryArea(selectedNo);
	}

	/**
	 * 切換查部門或辅助单位區
	 * @param selectedNo
	 */
	public void setDeptOrBranchQueryArea(int selectedNo){
		// The field's title lives in the previous sibling of its cell: a Coltitle while the field
		// is shown, a blank Formcell while hidden; the branches below swap one for the other.
		Formcell deptOrBranchNmFcell = (Formcell)deptOrBranchNmTboxQ.getParent();
		Component deptOrBranchNmComp = deptOrBranchNmFcell.getPreviousSibling(); //前一個物件
		if(selectedNo > 0){
			if(deptOrBranchNmComp instanceof Coltitle){
				Coltitle col = (Coltitle)deptOrBranchNmComp;
				col.setLabel(Labels.getLabel((selectedNo > 1 ? "eip.setting.label.branchName" : "common.label.deptName")));
				// Field already shown: only the title text changes and old input is cleared, e.g.
				// going from 1 to 2 turns the department title into a branch title.
				deptOrBranchNmTboxQ.setValue("");
			}else{
				deptOrBranchNmComp.detach();
				Coltitle col = new Coltitle();
				col.setLabel(Labels.getLabel((selectedNo > 1 ? "eip.setting.label.branchName" : "common.label.deptName")));

				deptOrBranchNmTboxQ.setVisible(true);
				deptOrBranchNmTboxQ.setValue("");
				deptOrBranchNmFcell.getParent().insertBefore(col, deptOrBranchNmFcell);//insertBefore(拿來插入的物件, 插入位置的物件)
			}
		}else{
			// Only when the title is present; if the blank cell is already there nothing changes.
			if(deptOrBranchNmComp instanceof Coltitle){
				deptOrBranchNmComp.detach();
				Formcell cell = new Formcell();
				deptOrBranchNmTboxQ.setVisible(false);
				deptOrBranchNmTboxQ.setValue("");
				deptOrBranchNmFcell.getParent().insertBefore(cell, deptOrBranchNmFcell);
			}
		}
	}

	/**
	 * 根據資料過濾條件設定排版
	 * @param dataFilterNum
	 */
	public void setListheadCase(int dataFilterNum){
		// Widths add up to 95% in every case, e.g. 18% + 42% + 35% for the department layout;
		// hidden columns get 0px.
		switch(dataFilterNum){
		case 0 :
			setListhearderVisible(false,false);
			setListhearderWidths("23%","72%","0px","0px");
			break;
		case 1 :
			setListhearderVisible(true,false);
			setListhearderWidths("18%","42%","35%","0px");
			break;
		case 2 :
			setListhearderVisible(false,true);
			setListhearderWidths("18%","42%","0px","35%");
			break;
		default:
			setListhearderVisible(true,true);
			setListhearderWidths("17%","28%","25%","25%");
			break;
		}

		// Remembered so later returns to the left can tell which columns are already shown.
		leftboxColType = dataFilterNum;
	}

	public void setListhearderVisible(boolean isVisibleDeptHeader,boolean isVisibleBranchHeader){
		deptHeadL.setVisible(isVisibleDeptHeader);
		branchHeadL.setVisible(isVisibleBranchHeader);
	}

	public void setListhearderWidths(String areaWidth,String factWidth,String deptWidth,String branchWidth){
		areaHeadL.setWidth(areaWidth);
		factHeadL.setWidth(factWidth);
		deptHeadL.setWidth(deptWidth);
		branchHeadL.setWidth(branchWidth);
	}

	public void onClick$queryBtn() throws SQLException{
		try {
			//至少要一個查詢條件
			int countNullValue = 0;
			// At least one of five criteria is needed; countNullValue reaches 5 only when all are
			// blank.
			if(StringUtils.isBlank(areaNoTboxQ.getText())){
				countNullValue ++ ;
			}

			if(StringUtils.isBlank(areaNmBboxQ.getText())){
				countNullValue ++ ;
			}

			if(StringUtils.isBlank(factNoTboxQ.getValue())){
				countNullValue ++ ;
			}

			if(StringUtils.isBlank(factNmTboxQ.getValue())){
				countNullValue ++ ;
			}

			if(StringUtils.isBlank(deptOrBranchNmTboxQ.getValue())){
				countNullValue ++ ;
			}

			if(countNullValue < 5){
				AddUnitWindowQueryEvent addUnitQueryEvent = new AddUnitWindowQueryEvent(this);

				//查詢條件
				addUnitQueryEvent.setAreaNm(areaNmBboxQ.getText());
				addUnitQueryEvent.setAreaNo(areaNoTboxQ.getValue());
				addUnitQueryEvent.setFactNm(factNmTboxQ.getValue());
				addUnitQueryEvent.setFactNo(factNoTboxQ.getValue());

				int dataFilterNum = Integer.valueOf(dataFilterQ.getSelectedValue()) ;
				addUnitQueryEvent.setDataFilter(dataFilterNum);

				//資料呈現條件
				switch(dataFilterNum){
				case 1:
					addUnitQueryEvent.setDeptNm(deptOrBranchNmTboxQ.getValue());
					break ;
				case 2:
					addUnitQueryEvent.setBranchNm(deptOrBranchNmTboxQ.getValue());
					break ;
				default :
				}

				//將右邊清單存在的授權單位資料放入event,以便排除查詢資料
				addUnitQueryEvent.setRightLboxUnits(getRightEboxExistUnits());

				// sendEvent runs the handlers before returning, which is why the result entities
				// can be read right after.
				Events.sendEvent(addUnitQueryEvent);
				List<MapBean> beans = (List<MapBean>)addUnitQueryEvent.getResultEntities();
				leftLbox.setModel(new ListModelList(beans));
				// The column layout follows the filter used, not the rows returned.
				setListheadCase(dataFilterNum);
			}else{
				Messagebox.warn(Labels.getLabel("eip.setting.msg.setAtLeastOneCondition"));
			}
		} catch (Exception e) {
			//轉為UiException拋出
			throw new UiException(e);
		}
	}

	/**
	 * Resets the criteria and sets the filter to 0, which also hides the department/branch field;
	 * both lists and the column layout stay as they are.
	 */
	public void onClick$clearBtn(){
		factNoTboxQ.setValue("");
		factNmTboxQ.setValue("");
		areaNoTboxQ.setValue("");
		areaNmBboxQ.setSelectedValue(null);
		areaNmBboxQ.setText("");
		dataFilterQ.setSelectedValue("0");
		setDeptOrBranchQueryArea(0);
	}

	/**
	 * 清單單位選擇按鈕
	 */
	public void onClick$LeftToRightBtn(){
		// Does nothing unless at least one left row is selected.
		if(leftLbox.getSelectedCount() > 0){
			ListModelList modelL = (ListModelList)leftLbox.getModel();
			ListModelList modelR = (ListModelList)rightEbox.getModel();
			List<MapBean> rightBeans = ((ListModelList)modelR).getInnerList();

			Set datas = leftLbox.getSelectedItems();
			int dataSize = datas.size();
			List<MapBean> seletedBeans = new ArrayList<MapBean>();
			for(int i = 0 ; i < dataSize ; i++){
				// The selection is a Set, so rows are fetched by position through CollectionUtils
				// to collect their bean values.
				Listitem item = (Listitem)CollectionUtils.get(datas, i);
				MapBean leftBean = (MapBean)item.getValue();
				seletedBeans.add(leftBean);
			}

			//將選定的左邊裡單項目加入右邊清單
			//透過事件通知主做黙各項判斷(ex:是否重複,加到清單會不會有問題,在添加後移出等等),如果有問題則不允許下列操作
			BeforeMoveItemToAddListAreaEvent beforeMoveItemToAddListAreaEvent = new BeforeMoveItemToAddListAreaEvent(this,seletedBeans,rightBeans);
			Events.sendEvent(beforeMoveItemToAddListAreaEvent);
			// When the handler leaves the event not continuable, nothing moves.
			Boolean rtn = beforeMoveItemToAddListAreaEvent.isContinuable();
			if(rtn){

				//將選定的左邊裡單項目加入右邊清單並刪除原本左邊清單選擇項目
				for(MapBean selBean : seletedBeans){
					modelR.add(selBean);
					modelL.remove(selBean);
				}
			}
		}
	}

	/**
	 * 歸類資料為何種型態
	 * @param bean
	 */
	public int getBeanColType(MapBean bean){
		// Example: DEPT_NO "D1" with blank BRANCH_NO gives 1, blank DEPT_NO with BRANCH_NO "B1"
		// gives 2, both blank gives 0, both filled gives -1.
		boolean isDeptNull = StringUtils.isBlank((String)bean.get("DEPT_NO"));
		boolean isBranchNull = StringUtils.isBlank((String)bean.get("BRANCH_NO"));
		int colType = -1;

		if(isDeptNull && isBranchNull) colType=0;
		else if(isDeptNull) colType=2;
		else if(isBranchNull) colType=1;

		return colType;
	}

	/**
	 * 返回清單資料至就單
	 * @param forwardEvent
	 */
	public void onBeforeDeleteEntity$rightEbox(ForwardEvent forwardEvent){
		BeforeDeleteEntityEvent event = (BeforeDeleteEntityEvent)forwardEvent.getOrigin() ;
		MapBean deleteBean = (MapBean)event.getEntity() ;

		ListModelList modelR = (ListModelList)rightEbox.getModel();
		ListModelList modelL = (ListModelList)leftLbox.getModel();
		int compareColType = getBeanColType(deleteBean);
		// A plain left list (0) takes the returned unit's own type, e.g. 0 with a department unit
		// becomes 1. A list of type 1, 2 or -1 becomes -1 for any non-plain unit of another type,
		// while a plain unit changes nothing.
		if(leftboxColType != compareColType) { //比較
			switch(leftboxColType){
			case 0 : //左邊區域為單純廠區
				setListheadCase(compareColType);
				break;
			default :
				if(compareColType != 0) setListheadCase(-1);//左邊區域為廠區+部門或辅助单位,逐筆資料有資料皆有部門&辅助单位
			}
		}

		//新增資料到清單中
		modelL.add(deleteBean);
		modelR.remove(deleteBean);
		// The move is done here, so the event is marked not continuable and the list does not go
		// on with its own delete.
		event.setContinuable(false);
	}

	/**
	 * 取得右邊清單已存在的授權單位資料
	 * @return
	 */
	public List<MapBean> getRightEboxExistUnits(){
		ListModelList modelR = (ListModelList)rightEbox.getModel();
		List<MapBean> rightEboxDatas = ((ListModelList)modelR).getInnerList();
		return rightEboxDatas;
	}

	/**
	 * 清空右邊授權單位選擇清單
	 */
	public void onClick$clearListboxBtn(){
		ListModelList modelL = (ListModelList)leftLbox.getModel();
		ListModelList modelR = (ListModelList)rightEbox.getModel();
		List<MapBean> rightLboxDatas = ((ListModelList)modelR).getInnerList();
		// Indexes 0, 1 and 2 flag plain, department and branch units among those moved back.
		boolean[] allColType = new boolean[3];
		for(MapBean rightBean : rightLboxDatas){
			int colType = getBeanColType(rightBean);
			// A unit holding both a department and a branch has type -1, and counts as both
			// types.
			if(colType < 0){ allColType[1] = true; allColType[2] = true; }
			else allColType[colType] = true;//排版問題
			modelL.add(rightBean);
		}

		// Weights 3, 5 and 7 give distinct sums: 3 plain only, 5 department only, 7 branch only, 8
		// plain with department, 10 plain with branch, 12 department with branch, 15 all three.
		int colTypeSumNum = (allColType[0] ? 3 : 0) + (allColType[1] ? 5 : 0) + (allColType[2] ? 7 : 0);

		// 12 and 15 are the only sums holding both department and branch, so both columns are
		// shown.
		if(colTypeSumNum >= 12){ //同時有部門及辅助单位資料
			setListheadCase(-1);
		}else if(colTypeSumNum > 0 && colTypeSumNum != 3){ //有部門或辅助单位資料
			// A left list already of type 1 or 2 keeps its layout if the returned units are of
			// that kind, otherwise it shows both, e.g. type 1 with branch units (sum 7) becomes
			// -1. A plain or -1 list takes the single type returned.
			if(leftboxColType > 0){
				if(!allColType[leftboxColType]) setListheadCase(-1);
			}else if(allColType[1]){
				setListheadCase(1);
			}else{
				setListheadCase(2);
			}
		}
		// A fresh empty model replaces the right list instead of removing rows one by one.
		rightEbox.setModel(new ListModelList());
	}

	public void onClick$okBtn(ForwardEvent forwardEvent){
		ListModelList modelR = (ListModelList)rightEbox.getModel();
		List<MapBean> rightEboxDatas = ((ListModelList)modelR).getInnerList();
		// Only a non-empty selection is sent; sendEvent runs the caller's handler named by
		// returnMethodNm before the window detaches.
		if(rightEboxDatas.size() > 0){
			Events.sendEvent(returnMethodNm, mainComp, rightEboxDatas);
		}
		this.detach();
	}

	public String getInfoLabelValue() {
		return infoLb.getValue();
	}

	public void setInfoLabelValue(Object value) {
		infoLb.setValue(value);
	}

	public void setMainComp(Component mainComp) {
		this.mainComp = mainComp;
	}

	public void setReturnMethodNm(String returnMethodNm) {
		this.returnMethodNm = returnMethodNm;
	}

	public String getUnitSourceLbValue() {
		return unitSourceLb.getValue();
	}

	public void setUnitSourceLbValue(String unitSourceLbValue) {
		unitSourceLb.setValue(unitSourceLbValue);
	}

	public void setUnitSourceRowVisible(boolean isVisible){
		unitSourceRow.setVisible(isVisible);
	}

	public boolean isUnitSourceRowVisible(){
		return unitSourceRow.isVisible();
	}
}
