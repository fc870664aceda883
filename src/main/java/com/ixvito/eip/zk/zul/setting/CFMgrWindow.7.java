package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.ui.event.BeforeAddEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeDeleteEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeSaveAllEntityEvent;
import com.ixvito.base.zk.ui.event.ConfirmEvent;
import com.ixvito.base.zk.ui.event.DirtyEntry;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Elistbox;
import com.ixvito.base.zk.zul.Form;
import com.ixvito.base.zk.zul.FormMasterAndTabDetailWindow;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Tree;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.util.MapBeanUtils;
import com.ixvito.eip.util.PermissionUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.ForwardEvent;
import org.zkoss.zul.Messagebox;

public class CFMgrWindow extends FormMasterAndTabDetailWindow {

	private boolean isRootGroupLayer = false;
	
	private DAO dao;

	private Tree tree;
	private Form groupForm;
	private Elistbox authorizeFactScopeEbox;
	private String ASPARENT = "AS-PARENT";
	
	public void onBeforeAddEntity$authorizeFactScopeEbox( final ForwardEvent evt ) throws SQLException {
		BeforeAddEntityEvent e = (BeforeAddEntityEvent) evt.getOrigin();
		boolean isStopAdd = false;
		List<MapBean> datas = ((ListModelList<MapBean>) authorizeFactScopeEbox.getModel()).getInnerList();
		for( MapBean bean : datas ) {
			// Only one AS-PARENT row may exist. If one is already present, adding is blocked.
			if( bean.get("FACT_NO").equals(ASPARENT) ) {
				String msg = Labels.getLabel( isRootGroupLayer ? "eip.setting.label.all" : "eip.setting.label.sameParentScope" );
				com.ixvito.base.zk.zul.Messagebox.warn(Labels.getLabel("eip.setting.msg.existSameParentScope", new Object[]{msg}) );
				e.setContinuable(false);
				return;
			}
		}
		
		// The parent's TREE_PATH is read from the selected tree node. This needs a selected node
		// that has a parent item whenever this is not the root layer.
		String parentGroupTreePath = isRootGroupLayer ? null : (String) ((MLMapBean)tree.getSelectedItem().getParentItem().getValue()).get("TREE_PATH");
		//取得父階群組是否有權限範圍對象設定
		if( !isRootGroupLayer ) {
			String reallyParentUnitScope =
					PermissionUtils.getExistCfgFactScopeReallyGroupId(dao, parentGroupTreePath, false);
			if( reallyParentUnitScope == null ) {
				com.ixvito.base.zk.zul.Messagebox.warn(
						Labels.getLabel("eip.setting.msg.parentGroupNoSetUnitScope",
								new Object[]{Labels.getLabel("eip.setting.label.authorizeFactRange")}));
				e.setContinuable(false);
				return;
			}
		}

		List<MapBean> authorizeFactScopeBeans = ((ListModelList<MapBean>) authorizeFactScopeEbox.getModel()).getInnerList();
		String excludeFactNos = MapBeanUtils.getExcludeIds( authorizeFactScopeBeans, "FACT_NO", "CF_SCOPE_ID" );
		AddFactoryWindow addFactWin = (AddFactoryWindow)Executions.createComponent(
				"cp:com/ixvito/eip/zk/zul/setting/addFactory.zul", null, null);
		
		addFactWin.setMainComp(this);
		addFactWin.setReturnMethodNm("setAddEntitiesToAuthorizeFactScopeEbox");
		
		addFactWin.setFactSourceLbValue( Labels.getLabel( isRootGroupLayer ?
				"eip.setting.infoicon.allFact" : "eip.setting.infoicon.authorizeFactSource") );

		// The root layer uses a fixed scope group of A. Lower layers use the nearest ancestor
		// group that really defines a fact scope.
		final String reallyScopeGroupId = isRootGroupLayer ? "A" : PermissionUtils.getExistCfgFactScopeReallyGroupId(
				dao, parentGroupTreePath, true );
		
		String cfGroupId = (String) ((MLMapBean)groupForm.getCurrentEntity()).get("CF_GROUP_ID");
		addFactWin.addEventListener("onAddFactoryWindowQuery",
				new OnAddFactoryWindowQueryListener( dao, isRootGroupLayer, reallyScopeGroupId,
															cfGroupId, excludeFactNos ));
		addFactWin.addEventListener("onBeforeMoveItemToAddListArea",
				new BeforeMoveItemToAddListAreaListener("FACT_NO","FACT_EN"));
		
		// The picker is seeded with a pseudo row whose SAVE_FACT_NO is AS-PARENT and whose FACT_NO
		// is null. On return it is mapped back into FACT_NO.
		List<MapBean> iniBeans = new ArrayList<MapBean>();
		MLMapBean asSameParentScope = new MLMapBean();
		asSameParentScope.put( "FACT_NO", null);
		asSameParentScope.put( "SAVE_FACT_NO", ASPARENT);
		asSameParentScope.put( "DISPLAY_AREA",null );
		if( isRootGroupLayer ) {
			asSameParentScope.put( "FACT_EN",Labels.getLabel("eip.setting.label.all"));
		} else {
			asSameParentScope.put( "FACT_EN",Labels.getLabel("eip.setting.label.sameParentScope"));
		}
		iniBeans.add( 0 , asSameParentScope );
		
		addFactWin.setOnCreateShowBeans( iniBeans );
		addFactWin.doModal();
		// Adding is always stopped here, because rows enter the list only through the picker
		// callback.
		e.setContinuable(false);
	}

	/**
	 * This is the picker callback. Each returned bean is cloned, and the value to store
	 * (SAVE_FACT_NO) becomes FACT_NO as a change. The display number is kept in SHOW_FACT_NO as an
	 * initial value, so it does not mark the row dirty.
	 */
	public void setAddEntitiesToAuthorizeFactScopeEbox( Event event ) {
		List<MapBean> beans = (List<MapBean>)event.getData();
		List<MapBean> newBeans = new ArrayList<MapBean>();
		for( MapBean bean : beans ) {
			MapBean newBean = new MapBean();
			newBean = (MapBean)bean.clone( bean.getColNames() );
			Object factNo = newBean.get("FACT_NO");
			Object saveFactNo = newBean.get("SAVE_FACT_NO");
			// FACT_NO is set to null first, then to the saved value, presumably so the bean
			// records the put as a change even when the value is equal.
			newBean.put( "FACT_NO", null);
			newBean.put( "FACT_NO", saveFactNo);
			newBean.putAsInitial( "SAVE_FACT_NO", null);
			newBean.putAsInitial( "SHOW_FACT_NO", factNo);
			newBeans.add( newBean );
		}
		authorizeFactScopeEbox.addEntities( newBeans );
	}
	
	private StringBuilder deleteCfScopeIds = new StringBuilder();
	public void onBeforeSaveAllEntity$authorizeFactScopeEbox( final ForwardEvent evt ) throws SQLException {
		BeforeSaveAllEntityEvent e = (BeforeSaveAllEntityEvent) evt.getOrigin();
		String groupTreePath = (String) ((MLMapBean)groupForm.getCurrentEntity()).get("TREE_PATH");
		deleteCfScopeIds.delete(0, deleteCfScopeIds.length() );
		boolean isStopSave = false;
		String[] msg = null;
		boolean isAffectChildScope = false;
		StringBuilder recordDeleteFactNos = new StringBuilder();
		StringBuilder recordDeleteFactNms = new StringBuilder();
		StringBuilder recordDeleteCompScopeAffectChildList = new StringBuilder();
		// This 1-based counter numbers each deleted fact that affects child groups. Its final
		// value is reused as the number of the extra AS-PARENT entry in the confirm message.
		int deleteFactAffectChildNum = 1;
		// This indexes msg below; 0 means AS-PARENT was added with other rows, and 1 means other
		// rows were deleted.
		int msgNum = -1;
		List<MapBean> orgDatas = ((ListModelList<MapBean>) authorizeFactScopeEbox.getModel()).getInnerList();
		List<DirtyEntry> dirtyDatas = e.getEntries();
		int countAdd = 0;
		for( DirtyEntry tempE : dirtyDatas ) {
			if( tempE.isNewEntity() ) {
				countAdd++;
			}
		}
		
		//檢核  刪除表格(原DATAS),存檔表格(dirtyDatas)
		for( int d=0; d<dirtyDatas.size(); d++ ) {
			DirtyEntry dirty = dirtyDatas.get(d);
			if( dirty.isNewEntity() ) {
				MLMapBean dirtyTempBean = (MLMapBean)dirty.getEntity();
				if( dirtyTempBean.get("FACT_NO").equals(ASPARENT) ) {
					// If the model holds more rows than dirty entries, other rows were deleted in
					// the same save, so the two cannot be combined with AS-PARENT. This assumes
					// the dirty list and the model sizes line up.
					if( orgDatas.size() - dirtyDatas.size() > 0 ) {
						//有刪除其他資料
						isStopSave = true;
						msgNum = 1;
						break;
					} else if( countAdd > 1 ) {
						isStopSave = true;
						msgNum = 0;
						break;
					}
				}
			} else if( dirty.isDeleteEntity() ) {
				MLMapBean dirtyOrgBean = (MLMapBean)dirty.getEntity();
				String deleteFactNo = (String) dirtyOrgBean.get("FACT_NO");
				// quotes are doubled because the value is placed inside a SQL literal
				recordDeleteFactNos.append( "'"+(deleteFactNo == null ? null : deleteFactNo.replace("'", "''"))+"'," );
				recordDeleteFactNms.append( dirtyOrgBean.get( "FACT*" )+ ", " );

				//AS PARENT群組
				List<MLMapBean> affectListBeans = dao.query(
						"SELECT GCS.FACT_NO,G.NAME_EN,G.NAME_ZH_TW , " +
						"	CASE WHEN GCS.FACT_NO ='AS-PARENT' " +
						"		THEN 'The same as the parent range' ELSE F.FACT_ENG_NAME " +
						"		END AS FACT_EN , " +
						"	CASE WHEN GCS.FACT_NO ='AS-PARENT' " +
						"		THEN '同上層範圍 ' ELSE F.FACT_NAME " +
						"		END AS FACT_ZH_TW , " +
						"	G.NAME_ZH_CN , G.NAME_VI_VN,G.NAME_IN_ID, " +
						"	G.NAME_JA_JP , G.NAME_KO_KR FROM FWCORE.EIP_CF_GROUP G " +
						"	INNER JOIN FWCORE.EIP_CFG_CF_SCOPE GCS " +
						"		ON G.CF_GROUP_ID = GCS.CF_GROUP_ID " +
						"	LEFT JOIN FWCORE.FA_FACT F ON GCS.FACT_NO = F.FACT_NO " +
						"WHERE G.TREE_PATH LIKE :GROUP_TREE_PATH||'%' " +
						"	AND G.TREE_PATH <> :GROUP_TREE_PATH " +
						"	AND GCS.COMP_NO IS NULL " +
						"	AND ( :FACT_NO = 'AS-PARENT' OR GCS.FACT_NO = :FACT_NO )" +
						"ORDER BY G.TREE_PATH " ,
						MapUtils.newHashMap( new Object[]{
							"GROUP_TREE_PATH", groupTreePath,
							"FACT_NO", deleteFactNo
						}) ,-1, -1, true, null, MLMapBean.class);

				if( affectListBeans.size() > 0 ) {
					
					isAffectChildScope = true;  //刪除群組狀況檢核 一起用confirm
					// For an ordinary fact, the message lists the child groups that hold the same
					// fact and will lose it.
					if( !deleteFactNo.equals( ASPARENT ) ) {
						//預顯示會刪的子範圍
							StringBuilder affectGroupList = new StringBuilder();
							for( MLMapBean affectBean : affectListBeans ) {
								affectGroupList.append( affectBean.get("NAME*") );
								affectGroupList.append( ", " );
							}
							if( deleteFactAffectChildNum > 1 ) {
								recordDeleteCompScopeAffectChildList.append( "\n" );
							}
							recordDeleteCompScopeAffectChildList.append(
									Labels.getLabel( "eip.setting.msg.ifDeleteWillAlsoDelete2",
											new Object[]{ deleteFactAffectChildNum,
														dirtyOrgBean.get("FACT*"),
														affectGroupList.subSequence(0, affectGroupList.length()-2),
														dirtyOrgBean.get("FACT*") }));
							deleteFactAffectChildNum++;
					} else {

						int deleteAsParentFactNum=1;
						StringBuilder affectGroupList = new StringBuilder();
						StringBuilder affectFactNms = new StringBuilder();
						String tempGroupNm = (String) affectListBeans.get(0).get("NAME*");
						int i = 0;int beanSize = affectListBeans.size();
						// Rows arrive sorted by TREE_PATH, so the same group name appears as one
						// run. Each run becomes one numbered line listing its facts, and the last
						// run is flushed when i reaches beanSize. affectListBeans is known to be
						// non-empty here, so get(0) is safe.
						do {
							MLMapBean affectBean = affectListBeans.get(i);
							if( !tempGroupNm.equals( affectBean.get("NAME*")) ) {
								affectGroupList.append( "\n\t" );
								affectGroupList.append(
										Labels.getLabel("eip.setting.msg.whatInWhatChileGroups",
												new Object[]{ deleteAsParentFactNum, tempGroupNm,
														affectFactNms.substring(0 , affectFactNms.length()-2)
													})
										);
								tempGroupNm = (String) affectBean.get("NAME*");
								deleteAsParentFactNum++;
								affectFactNms.delete(0, affectFactNms.length() );
							}
							affectFactNms.append( affectBean.get("FACT*") );
							affectFactNms.append( ", " );

							i++;
							if( i==beanSize ) {
								affectGroupList.append( "\n\t" );
								affectGroupList.append(
									Labels.getLabel("eip.setting.msg.whatInWhatChileGroups",
											new Object[]{ deleteAsParentFactNum, tempGroupNm,
													affectFactNms.substring(0 , affectFactNms.length()-2)
												})
									);
							}
						} while( i<beanSize );

						recordDeleteCompScopeAffectChildList.append(
								Labels.getLabel( "eip.setting.msg.ifDeleteWillAlsoDelete3",
										new Object[]{ dirtyOrgBean.get("FACT*"),
													affectGroupList.toString() }));
						affectGroupList.delete(0, affectGroupList.length() );
					}
				}
				
				
			}
		}

		// The AS-PARENT cascade check only runs when none of the deleted rows is AS-PARENT; any
		// AS-PARENT child of a group whose own scope would end up empty is collected for deletion.
		if( recordDeleteFactNos.length() > 0 &&
				!recordDeleteFactNos.toString().matches( ".*"+ASPARENT+".*" ) ) {
			recordDeleteFactNos.deleteCharAt( recordDeleteFactNos.length()-1 );
			List<MLMapBean> affectListBeans = dao.query(
					"SELECT GCS.CF_SCOPE_ID , " +
					"	G.NAME_EN,G.NAME_ZH_TW , " +
					"	G.NAME_ZH_CN , G.NAME_VI_VN, " +
					"	G.NAME_JA_JP , G.NAME_KO_KR, " +
					"	G.NAME_IN_ID FROM FWCORE.EIP_CF_GROUP G " +
					"	INNER JOIN FWCORE.EIP_CFG_CF_SCOPE GCS " +
					"		ON G.CF_GROUP_ID = GCS.CF_GROUP_ID " +
					"WHERE G.TREE_PATH LIKE :GROUP_TREE_PATH||'%' " +
					"	AND G.TREE_PATH <> :GROUP_TREE_PATH " +
					"	AND GCS.FACT_NO = 'AS-PARENT' " +
					"	AND( SELECT COUNT(PGCS.CF_SCOPE_ID) " +
					"		FROM FWCORE.EIP_CFG_CF_SCOPE PGCS " +
					"		WHERE PGCS.CF_GROUP_ID = G.PARENT_ID " +
					"	AND PGCS.FACT_NO NOT IN ( " + recordDeleteFactNos + " ) )=0 " +
					"ORDER BY G.TREE_PATH " ,
					MapUtils.newHashMap( new Object[]{
						"GROUP_TREE_PATH", groupTreePath
					}), -1, -1, true,
					MapUtils.newHashMap( new Object[]{ "CF_SCOPE_ID", Long.class }),
					MLMapBean.class);

			if( affectListBeans.size() > 0 ) {
				StringBuilder affectGroupNm = new StringBuilder();
				for( MLMapBean bean :affectListBeans ) {
					affectGroupNm.append( bean.get("NAME*") );
					affectGroupNm.append( ", " );
					deleteCfScopeIds.append( bean.get("CF_SCOPE_ID")+","  );
				}

				List<MLMapBean> affectListBeans2 = dao.query(
							"SELECT PGCS.CF_SCOPE_ID AS PCF_SCOPE_ID, " +
							"	GCS.CF_SCOPE_ID ," +
							"	G.NAME_EN,G.NAME_ZH_TW , " +
							"	G.NAME_ZH_CN , G.NAME_VI_VN, " +
							"	G.NAME_JA_JP , G.NAME_KO_KR, " +
							"	G.NAME_IN_ID FROM FWCORE.EIP_CF_GROUP G " +
							"	INNER JOIN FWCORE.EIP_CFG_CF_SCOPE GCS " +
							"		ON G.CF_GROUP_ID = GCS.CF_GROUP_ID AND GCS.FACT_NO = 'AS-PARENT' " +
							"	INNER JOIN FWCORE.EIP_CFG_CF_SCOPE PGCS " +
							"		ON G.PARENT_ID = PGCS.CF_GROUP_ID AND PGCS.FACT_NO = 'AS-PARENT' " +
							"WHERE G.TREE_PATH LIKE :GROUP_TREE_PATH||'%' " +
							"	AND G.TREE_PATH <> :GROUP_TREE_PATH " +
							"ORDER BY G.TREE_PATH " ,
							MapUtils.newHashMap( new Object[]{
								"GROUP_TREE_PATH", groupTreePath
							}), -1, -1, true,
							MapUtils.newHashMap( new Object[]{ "CF_SCOPE_ID", Long.class }),
							MLMapBean.class);
				// This second pass adds grandchildren whose AS-PARENT row hangs under an already
				// collected parent AS-PARENT row. It relies on ORDER BY TREE_PATH so parents are
				// seen before children. The match is a substring test on the comma list, so an id
				// such as 12 also matches 123.
				for( MLMapBean bean2 : affectListBeans2 ) {
					String parentCfScopeId = bean2.get("PCF_SCOPE_ID").toString();
					if( deleteCfScopeIds.toString().matches(".*"+ parentCfScopeId+".*" ) ) {
						deleteCfScopeIds.append( bean2.get("CF_SCOPE_ID")+","  );
						affectGroupNm.append( bean2.get("NAME*") );
						affectGroupNm.append( ", " );
					}
				}
				// This drops the trailing comma. deleteCfScopeIds is kept in a field so that later
				// save handling can read the ids; it is cleared at the start of every save check.
				deleteCfScopeIds.deleteCharAt( deleteCfScopeIds.length()-1 );
				
				if( isAffectChildScope ) {
					recordDeleteCompScopeAffectChildList.append( "\n" );
					recordDeleteCompScopeAffectChildList.append(
								Labels.getLabel("eip.setting.msg.andAlsoDeleteAsParentList",
										new Object[]{ deleteFactAffectChildNum,
												affectGroupNm.substring(0 , affectGroupNm.length()-2) }));
				} else {
					isAffectChildScope = true;
						recordDeleteCompScopeAffectChildList.append(
								Labels.getLabel( "eip.setting.msg.ifDeleteWillAlsoDelete2",
										new Object[]{ deleteFactAffectChildNum ,
												recordDeleteFactNms.substring(0 ,
														recordDeleteFactNms.length()-2),
												affectGroupNm.substring(0 ,
														affectGroupNm.length()-2),
												Labels.getLabel("eip.setting.label.sameParentScope") }
									));
				}
			}
		}

		if( isStopSave ) {
			String asParent = Labels.getLabel( isRootGroupLayer ? "eip.setting.label.all" : "eip.setting.label.sameParentScope" );
			msg = new String[]{ Labels.getLabel("eip.setting.msg.existSameParentScope", new Object[]{asParent}) ,
								Labels.getLabel("eip.setting.msg.existRoleScopeNoAddAll", new Object[]{asParent}) };
			com.ixvito.base.zk.zul.Messagebox.warn( msg[ msgNum ] );
			e.setContinuable(false);
			return;
		}

		// When child scopes will be deleted, a confirm box defaults to CANCEL. Any answer other
		// than OK stops the save.
		if( isAffectChildScope ) {
			e.setConfirmListener(
					Labels.getLabel("eip.setting.msg.autoDelAffectChildGroup",
							new Object[]{ recordDeleteCompScopeAffectChildList.toString() }),
					new Messagebox.Button[]{ Messagebox.Button.OK, Messagebox.Button.CANCEL },
					new String[]{ Labels.getLabel("base.btn.delete") },
					Messagebox.Button.CANCEL ,BeforeActionListener.INSTANCE );
		}
	}
	
	/**
	 * A shared, stateless listener. A non-OK answer cancels the event that raised the confirm box,
	 * whether that event is a delete or a save-all.
	 */
	private static class BeforeActionListener implements EventListener {

		public static BeforeActionListener INSTANCE = new BeforeActionListener();

		@Override
		public void onEvent(Event evt) throws Exception {
			ConfirmEvent e = (ConfirmEvent) evt;
			Messagebox.Button rtn = e.getResultButton();
			Event fromEvent = e.getFromEvent();
			if( rtn != Messagebox.Button.OK ) {
				if( fromEvent instanceof BeforeDeleteEntityEvent ) {
					((BeforeDeleteEntityEvent)fromEvent).setContinuable(false);
				}else if( fromEvent instanceof BeforeSaveAllEntityEvent ) {
					((BeforeSaveAllEntityEvent)fromEvent).setContinuable(false);
				}
			}
		}

	}
}
