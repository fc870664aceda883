package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.FormMasterAndTabDetailWindow;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.eip.util.MapBeanUtils;
import com.ixvito.eip.zk.ui.event.AddUnitWindowQueryEvent;
import com.ixvito.eip.zk.ui.event.BeforeMoveItemToAddListAreaEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;

public class EipRoleWindow extends FormMasterAndTabDetailWindow {

	private DAO dao;
	
	private boolean isRootRoleLayer = false;//super admin and admin where is this role layer

	/**
	 * 新增單位範圍輸入視窗的OK event listener
	 */
	private class OnAddUnitWindowQueryListener implements EventListener {
		private DAO dao;
		private Boolean isRootRoleLayer;
		private boolean isAddAsParentScope;
		private String reallyScopeRoleId;
		private List<MapBean> excludeUnits = new ArrayList<MapBean>();

		public OnAddUnitWindowQueryListener(DAO dao, Boolean isRootRoleLayer,
				boolean isAddAsParentScope, List<MapBean> excludeUnit,
				String reallyScopeRoleId) {
			this.dao = dao;
			this.reallyScopeRoleId = reallyScopeRoleId;
			this.isAddAsParentScope = isAddAsParentScope;
			this.isRootRoleLayer = isRootRoleLayer;
			this.excludeUnits = excludeUnit;
		}

		@Override
		public void onEvent(Event baseEvent) throws Exception {
			AddUnitWindowQueryEvent event = (AddUnitWindowQueryEvent) baseEvent;
			List<MapBean> datas = new ArrayList<MapBean>();

			Map args = new HashMap();
			// Criteria are upper-cased to match the UPPER(...) columns in the LIKE filters; a null
			// criterion from the event would throw here.
			args.put("FACT_NO", event.getFactNo().toUpperCase());
			args.put("FACT_NM", event.getFactNm().toUpperCase());
			args.put("AREA_NM", event.getAreaNm().toUpperCase());
			args.put("AREA_NO", event.getAreaNo().toUpperCase());

			String sql = null;
			/**
			 * 尋找あheader以上的role user scope,如果有,只能從有限的scope內尋找unit,並且受限データ篩選方式
			 * 若沒有,從全部的fact...中尋找,不受限データ篩選方式
			 */
			if (this.reallyScopeRoleId.startsWith("ROLE")) {
				args.put("ROLE_ID", this.reallyScopeRoleId);
				args.put("DATA_FILTER", event.getDataFilter());

				sql = "SELECT DISTINCT F.FACT_NO ,"
						+ " F.AREA_NM||' ['||F.AREA_NO||']' AS DISPLAY_AREA , "
						+ "\tCASE WHEN RS.DEPT_NO IS NULL AND RS.BRANCH_NO IS NULL THEN 'Y' "
						+ "\t\tELSE 'N' END AS IS_SHOW_ALL, "
						+ "\tCASE WHEN F.FACT_NAME IS NOT NULL "
						+ "\t\tTHEN '['||F.FACT_NO||'] '||F.FACT_NAME "
						+ "\t\tELSE '['||F.FACT_NO||'] '||F.FACT_ENG_NAME END AS DISPLAY_FACT"
						+ " FROM FWCORE.EIP_ROLE_USER_SCOPE RS "
						+ "\tINNER JOIN FWCORE.FA_FACT F ON RS.FACT_NO= F.FACT_NO"
						+ " WHERE RS.ROLE_ID=:ROLE_ID "
						+ "\tAND ( :DATA_FILTER <>0 OR ( RS.DEPT_NO IS NULL AND RS.BRANCH_NO IS NULL) ) "
						+ "\tAND F.IS_DISABLED='N' "
						+ "\tAND UPPER(F.FACT_NO) LIKE '%'||:FACT_NO||'%' "
						+ "\tAND (UPPER(F.FACT_NAME) LIKE '%'||:FACT_NM||'%' "
						+ "\t\tOR UPPER(F.FACT_ENG_NAME) LIKE '%'||:FACT_NM||'%') "
						+ "\tAND UPPER(F.AREA_NM || F.AREA_ENG_NM) LIKE '%'|| :AREA_NM ||'%' "
						+ "\tAND UPPER(F.AREA_NO) LIKE '%'|| :AREA_NO ||'%' "
						+ "ORDER BY DISPLAY_AREA,FACT_NO ";
			} else {
				sql = "SELECT F.FACT_NO , F.AREA_NM||' ['||F.AREA_NO||']' AS DISPLAY_AREA , "
						+ "\tCASE WHEN F.FACT_NAME IS NOT NULL "
						+ "\t\tTHEN '['||F.FACT_NO||'] '||F.FACT_NAME "
						+ "\t\tELSE '['||F.FACT_NO||'] '||F.FACT_ENG_NAME "
						+ "END AS DISPLAY_FACT "
						+ "FROM FWCORE.FA_FACT F "
						+ "WHERE F.IS_DISABLED = 'N' "
						+ "\tAND UPPER(F.FACT_NO) LIKE '%'|| :FACT_NO ||'%' "
						+ "\tAND ( UPPER(F.FACT_NAME) LIKE '%'|| :FACT_NM ||'%' "
						+ "\t\tOR UPPER(F.FACT_ENG_NAME) LIKE '%'|| :FACT_NM ||'%' ) "
						+ "\tAND UPPER(F.AREA_NM || F.AREA_ENG_NM) LIKE '%'|| :AREA_NM ||'%' "
						+ "\tAND UPPER(F.AREA_NO) LIKE '%'|| :AREA_NO ||'%' "
						+ "ORDER BY DISPLAY_AREA,FACT_NO ";
			}
			List<MapBean> factBeans = this.dao.query(sql, args);

			List<MapBean> tempSelectedUnitBean = event.getRightLboxUnits();

			for (MapBean factBean : factBeans) {
				String factNo = (String) factBean.get("FACT_NO");
				List<MapBean> deptBeans = new ArrayList<MapBean>();
				List<MapBean> branchBeans = new ArrayList<MapBean>();

				// IS_SHOW_ALL is only selected by the role-scoped query; rows from the
				// unrestricted fact query lack the key and default to true, so a blank "whole
				// fact" dept or branch row is always offered there.
				boolean isShowAllDB = factBean.containsKey("IS_SHOW_ALL") ? (Boolean) factBean
						.get("IS_SHOW_ALL") : true;

				// DATA_FILTER picks the level: 0 offers the whole fact, 1 lists depts, 2 lists
				// branches; the other level always gets just the blank row so the cross product
				// below is never empty on that side.
				switch (event.getDataFilter()) {
				case 0:
					deptBeans.add(0, getBlankDeptBean());
					branchBeans.add(0, getBlankBranchBean());

					break;
				case 1:
					// A開頭的帳號不受角色範圍(role user scope)限制
					if (this.reallyScopeRoleId.startsWith("A")) {
						deptBeans = dao
								.query("SELECT D.LO_DEPT_NO AS DEPT_NO ,"
										+ "\tCASE WHEN D.LO_DEPT_NM IS NOT NULL THEN D.LO_DEPT_NM||' ['||D.LO_DEPT_NO||']' "
										+ "\t\tWHEN D.LO_DEPT_ENM IS NOT NULL THEN D.LO_DEPT_ENM||' ['||D.LO_DEPT_NO||']'"
										+ "\t\tELSE '' END AS DISPLAY_DEPT "
										+ "FROM FWCORE.HRDC_DEPT D WHERE D.FACT_NO=:FACT_NO "
										+ " AND D.LO_DEPT_NM LIKE '%'||:DEPT_NM||'%' "
										+ "ORDER BY DISPLAY_DEPT ", MapUtils
										.newHashMap("FACT_NO", factNo,
												"DEPT_NM", event.getDeptNm()));
					} else {
						deptBeans = dao
								.query("SELECT D.LO_DEPT_NO AS DEPT_NO , "
										+ "\tCASE WHEN D.LO_DEPT_NM IS NOT NULL THEN D.LO_DEPT_NM||' ['||D.LO_DEPT_NO||']' "
										+ "\t\tWHEN D.LO_DEPT_ENM IS NOT NULL THEN D.LO_DEPT_ENM||' ['||D.LO_DEPT_NO||']'"
										+ "\t\tELSE '' END AS DISPLAY_DEPT "
										+ "FROM FWCORE.HRDC_DEPT D "
										+ "WHERE D.FACT_NO=:FACT_NO AND D.LO_DEPT_NM LIKE '%'||:DEPT_NM||'%' "
										+ "\tAND EXISTS ( "
										+ "\t\tSELECT RS.* FROM FWCORE.EIP_ROLE_USER_SCOPE RS "
										+ "\t\tWHERE RS.ROLE_ID = :ROLE_ID AND RS.FACT_NO=:FACT_NO "
										+ "\t\t\tAND ( RS.DEPT_NO = D.LO_DEPT_NO OR RS.DEPT_NO IS NULL) "
										+ "\t\t\tAND RS.BRANCH_NO IS NULL ) "
										+ "ORDER BY DISPLAY_DEPT ",
										MapUtils.newHashMap("FACT_NO", factNo,
												"DEPT_NM", event.getDeptNm(),
												"ROLE_ID",
												this.reallyScopeRoleId));
					}

					// The blank dept (whole fact) is offered only when the role holds the fact
					// without dept or branch limits, so a dept-limited role cannot widen itself to
					// the full fact.
					if (isShowAllDB) {
						deptBeans.add(0, getBlankDeptBean());
					}

					branchBeans.add(0, getBlankBranchBean());
					break;
				case 2:
					// A開頭的帳號不受角色範圍(role user scope)限制
					if (this.reallyScopeRoleId.startsWith("A")) {
						branchBeans = dao
								.query("SELECT B.LO_BRANCH_NO AS BRANCH_NO ,"
										+ "\tCASE WHEN B.LO_BRANCH_NM IS NOT NULL "
										+ "\t\tTHEN B.LO_BRANCH_NM||' ['||B.LO_BRANCH_NO||']' "
										+ "\t\tELSE '' END AS DISPLAY_BRANCH "
										+ "FROM FWCORE.HRDC_BRANCH B "
										+ "WHERE B.FACT_NO=:FACT_NO AND B.LO_BRANCH_NM LIKE '%'||:BRANCH_NM||'%' "
										+ "ORDER BY DISPLAY_BRANCH ",
										MapUtils.newHashMap("FACT_NO", factNo,
												"BRANCH_NM",
												event.getBranchNm()));
					} else {
						branchBeans = dao
								.query("SELECT B.LO_BRANCH_NO AS BRANCH_NO ,"
										+ "\tCASE WHEN B.LO_BRANCH_NM IS NOT NULL "
										+ "\t\tTHEN B.LO_BRANCH_NM||' ['||B.LO_BRANCH_NO||']' "
										+ "\t\tELSE '' END AS DISPLAY_BRANCH "
										+ "FROM FWCORE.HRDC_BRANCH B "
										+ "WHERE B.FACT_NO=:FACT_NO AND B.LO_BRANCH_NM LIKE '%'||:BRANCH_NM||'%' "
										+ "\tAND EXISTS ( "
										+ "\t\tSELECT RS.* FROM FWCORE.EIP_ROLE_USER_SCOPE RS "
										+ "\t\tWHERE RS.ROLE_ID = :ROLE_ID "
										+ "\t\t\tAND RS.FACT_NO=:FACT_NO "
										+ "\t\t\tAND ( RS.BRANCH_NO = B.LO_BRANCH_NO OR RS.BRANCH_NO IS NULL ) "
										+ "\t\t\tAND RS.DEPT_NO IS NULL ) "
										+ "ORDER BY DISPLAY_BRANCH ",
										MapUtils.newHashMap("FACT_NO", factNo,
												"BRANCH_NM",
												event.getBranchNm(), "ROLE_ID",
												this.reallyScopeRoleId));
					}

					if (isShowAllDB) {
						branchBeans.add(0, getBlankBranchBean());
					}

					deptBeans.add(0, getBlankDeptBean());
					break;
				}

				// Every dept row is crossed with every branch row, so a fact with 3 depts plus the
				// blank dept and only the blank branch yields 4 candidate rows.
				for (MapBean deptBean : deptBeans) {
					for (MapBean branchBean : branchBeans) {
						// showBean need to check wheter exist in right list or
						// exclude item:ALLCode
						MapBean showBean = factBean.clone(factBean
								.getColNames());

						for (String deptColNm : deptBean.getColNames()) {
							showBean.put(deptColNm, deptBean.get(deptColNm));
						}

						for (String branchColNm : branchBean.getColNames()) {
							showBean.put(branchColNm,
									branchBean.get(branchColNm));
						}

						boolean isNotAdd = false;
						/**
						 * 檢查是否存在ALL狀態
						 */
						for (MapBean atModalWinSeletedBean : tempSelectedUnitBean) {
							// compareValue[0] marks the candidate as covered by the selected
							// unit's scope and compareValue[1] narrows that match; only a match
							// with [0] true and [1] false suppresses the candidate.
							boolean[] compareValue = MapBeanUtils
									.compareFactDeptBranchScope(showBean,
											atModalWinSeletedBean);
							// 若存在模糊Unit則無需再新增
							if (compareValue[0]) {
								if (!compareValue[1]) {
									isNotAdd = true;
									break;
								}
							}
						}

						if (!isNotAdd) {
							// 排除已新增模糊Unit
							for (MapBean atRoleScopeEboxBean : this.excludeUnits) {
								boolean[] compareValue = MapBeanUtils
										.compareFactDeptBranchScope(showBean,
												atRoleScopeEboxBean);
								if (compareValue[0]) {
									if (!compareValue[1]) {
										isNotAdd = true;
										break;
									}
								}
							}
						}
						if (!isNotAdd) {
							datas.add(showBean);
						}
					}
				}
			}

			// 已選取的Unit中已有ALL時,不新增ALL選項
			if (isAddAsParentScope) {
				boolean canAddAsParentScope = true;
				// A selected unit with a null FACT_NO is already the all or parent-scope entry, so
				// a second one is not offered.
				for (MapBean bean : tempSelectedUnitBean) {
					if (bean.get("FACT_NO") == null) {
						canAddAsParentScope = false;
						break;
					}
				}
				if (canAddAsParentScope) {
					MapBean blankBean = new MapBean();
					blankBean.put("FACT_NO", null);
					blankBean
							.put("DISPLAY_FACT",
									this.isRootRoleLayer ? Labels
											.getLabel("eip.setting.label.all")
											: Labels.getLabel("eip.setting.label.sameParentScope"));
					blankBean.put("DEPT_NO", null);
					blankBean.put("BRANCH_NO", null);
					// The all or parent-scope entry always goes first in the results.
					datas.add(0, blankBean);
				}
			}

			event.setResultEntities(datas);
		}

		public MapBean getBlankDeptBean() {
			MapBean blankDeptBean = new MapBean();
			blankDeptBean.put("DEPT_NO", null);
			blankDeptBean.put("DISPLAY_DEPT", null);
			return blankDeptBean;
		}

		public MapBean getBlankBranchBean() {
			MapBean blankBranchBean = new MapBean();
			blankBranchBean.put("BRANCH_NO", null);
			blankBranchBean.put("DISPLAY_BRANCH", null);
			return blankBranchBean;
		}
	}

	/**
	 * 範圍空間從有限至無限<br/>
	 * 1.A(有限)移動至新增中ALL<br/>
	 * 2.新增中ALL(包含任意Unit)移動至A(有限)
	 * 
	 */
	private static class BeforeMoveItemToAddListAreaListener implements
			EventListener {
		/**
		 * Stateless, so one shared instance serves every window.
		 */
		public static BeforeMoveItemToAddListAreaListener INSTANCE = new BeforeMoveItemToAddListAreaListener();

		@Override
		public void onEvent(Event baseEvent) throws Exception {
			BeforeMoveItemToAddListAreaEvent event = (BeforeMoveItemToAddListAreaEvent) baseEvent;
			List<MapBean> leftSeletedBeans = (List) event
					.getLeftSeletedEntity();
			List<MapBean> rightBeans = (List) event.getRightEntity();
			boolean isRBeanExistAll = false;
			boolean isLBeanExistAll = false;
			// Holds the display name of the all-scope entry for the warning text; stays empty when
			// none is found.
			String asParentScopeNm = new String();
			for (MapBean rBean : rightBeans) {
				String factNo = (String) rBean.get("FACT_NO");
				if (StringUtils.isBlank(factNo)) {
					isRBeanExistAll = true;
					asParentScopeNm = (String) rBean.get("DISPLAY_FACT");
					break;
				}
			}

			// The left selection is only searched when the right list holds no all-scope entry.
			if (!isRBeanExistAll) {
				for (MapBean lBean : leftSeletedBeans) {
					String factNo = (String) lBean.get("FACT_NO");
					if (StringUtils.isBlank(factNo)) {
						isLBeanExistAll = true;
						asParentScopeNm = (String) lBean.get("DISPLAY_FACT");
						break;
					}
				}
			}

			// Rejected when the right list already holds an all-facts entry, or when one is being
			// moved in alongside any other unit (right list not empty, or more than one left item
			// selected); an all-scope entry must stand alone.
			if (isRBeanExistAll
					|| (isLBeanExistAll && (rightBeans.size() > 0 || leftSeletedBeans
							.size() > 1))) {
				Messagebox.warn(Labels.getLabel(
						"eip.setting.msg.unitScopeLimitWay",
						new Object[] { asParentScopeNm }));
				// Stops the move; the listener only vetoes and never changes either list.
				event.setContinuable(false);
			}
		}
	}
}
