package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.FormMasterAndTabDetailWindow;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.util.MapBeanUtils;
import com.ixvito.eip.zk.ui.event.AddFactoryWindowQueryEvent;
import com.ixvito.eip.zk.ui.event.AddUnitWindowQueryEvent;
import com.ixvito.eip.zk.ui.event.BeforeMoveItemToAddListAreaEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;

public class CFMgrWindow extends FormMasterAndTabDetailWindow {

	private DAO dao;
	private boolean isRootGroupLayer = false;

	/**
	 * Vetoes a move to the right list that would mix the whole-scope entry (a blank key column)
	 * with other entries. It fires if that entry is already on the right, or if it is among the
	 * selected items while the right list is not empty or more than one item is selected.
	 */
	private static class BeforeMoveItemToAddListAreaListener implements EventListener {

		private String colNm;
		private String showAllColNm;

		public BeforeMoveItemToAddListAreaListener(String checkColNm, String showAllColNm) {
			this.colNm = checkColNm;
			this.showAllColNm = showAllColNm;
		}

		@Override
		public void onEvent(Event baseEvent) throws Exception {
			BeforeMoveItemToAddListAreaEvent event = (BeforeMoveItemToAddListAreaEvent) baseEvent;
			List<MapBean> leftSeletedBeans = (List<MapBean>) event.getLeftSeletedEntity();
			List<MapBean> rightBeans = (List<MapBean>) event.getRightEntity();
			boolean isRBeanExistAll = false;
			boolean isLBeanExistAll = false;
			// Holds the display name of the whole-scope entry for the warning text.
			String asParentScopeNm = new String();
			// Check rightLbox
			for (MapBean rBean : rightBeans) {
				String factNo = (String) rBean.get(colNm);
				if (StringUtils.isBlank(factNo)) {
					isRBeanExistAll = true;
					asParentScopeNm = (String) rBean.get(showAllColNm);
					break;
				}
			}
			// Check leftLbox
			if (!isRBeanExistAll) {
				for (MapBean lBean : leftSeletedBeans) {
					String factNo = (String) lBean.get(colNm);
					if (StringUtils.isBlank(factNo)) {
						isLBeanExistAll = true;
						asParentScopeNm = (String) lBean.get(showAllColNm);
						break;
					}
				}
			}
			if (isRBeanExistAll || (isLBeanExistAll && (rightBeans.size() > 0 || leftSeletedBeans.size() > 1))) {
				com.ixvito.base.zk.zul.Messagebox.warn(Labels.getLabel("eip.setting.msg.unitScopeLimitWay", new Object[] { asParentScopeNm }));
				// stop this event
				event.setContinuable(false);
			}
		}
	}

	private class OnAddFactoryWindowQueryListener implements EventListener {

		private DAO dao;
		private boolean isRootGroupLayer;
		private boolean isAbleToShowSameParentScope = true;
		private String scopeGroupId;
		private String groupId;
		private String excludeFactNos;
		private String ASPARENT = "AS-PARENT";

		public OnAddFactoryWindowQueryListener(DAO dao, boolean isRootGroupLayer, String scopeGroupId, String groupId, String excludeFactNos) {
			this.dao = dao;
			this.scopeGroupId = scopeGroupId;
			this.groupId = groupId;
			this.isRootGroupLayer = isRootGroupLayer;
			this.excludeFactNos = excludeFactNos;

		}

		@Override
		public void onEvent(Event baseEvent) throws Exception {
			AddFactoryWindowQueryEvent event = (AddFactoryWindowQueryEvent) baseEvent;
			List<MLMapBean> datas = new ArrayList<MLMapBean>();
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("AREA_NM", event.getAreaNm().toUpperCase());
			args.put("AREA_NO", event.getAreaNo().toUpperCase());
			args.put("FACT_NO", event.getFactNo().toUpperCase());
			args.put("FACT_NM", event.getFactNm().toUpperCase());
			args.put("GROUP_ID", this.groupId);
			String sql = null;
			if (this.scopeGroupId.startsWith("CFG")) {
				args.put("SCOPE_GROUP_ID", this.scopeGroupId);
				// Restricts candidates to the factories of the parent scope group and still drops
				// any factory this group already holds.
				sql = "SELECT F.FACT_NO,F.FACT_NO AS SAVE_FACT_NO , \tF.AREA_NM,F.AREA_NO, \tCASE WHEN F.AREA_NM IS NOT NULL \t\tTHEN F.AREA_NM||' ['||F.AREA_NO||']' \t\tELSE '' END AS DISPLAY_AREA, \tF.FACT_NAME AS FACT_ZH_TW, F.FACT_ENG_NAME AS FACT_EN FROM FWCORE.EIP_CFG_CF_SCOPE GCS \tINNER JOIN FWCORE.FA_FACT F ON GCS.FACT_NO = F.FACT_NO WHERE GCS.CF_GROUP_ID = :SCOPE_GROUP_ID \tAND F.IS_DISABLED = 'N' \tAND UPPER(F.AREA_NM || F.AREA_ENG_NM ) LIKE '%'|| :AREA_NM ||'%' \tAND UPPER(F.AREA_NO) LIKE '%'|| :AREA_NO ||'%' \tAND UPPER(F.FACT_NO) LIKE '%'|| :FACT_NO ||'%' \tAND ( UPPER(F.FACT_NAME) LIKE '%'|| :FACT_NM ||'%' \t\tOR UPPER(F.FACT_ENG_NAME) LIKE '%'|| :FACT_NM ||'%' ) \tAND NOT EXISTS ( \t\tSELECT GCS1.* FROM FWCORE.EIP_CFG_CF_SCOPE GCS1 \t\tWHERE GCS1.CF_GROUP_ID = :GROUP_ID \t\t\tAND GCS1.FACT_NO = GCS.FACT_NO ) ";
			} else {
				sql = "SELECT F.FACT_NO ,F.FACT_NO AS SAVE_FACT_NO , \tF.AREA_NM , F.AREA_NO, \tCASE WHEN F.AREA_NM IS NOT NULL \t\tTHEN F.AREA_NM||' ['||F.AREA_NO||']' \t\tELSE '' END AS DISPLAY_AREA, \tF.FACT_NAME AS FACT_ZH_TW, F.FACT_ENG_NAME AS FACT_EN FROM FWCORE.FA_FACT F WHERE F.IS_DISABLED = 'N' \tAND UPPER(F.AREA_NM || F.AREA_ENG_NM ) LIKE '%'|| :AREA_NM ||'%' \tAND UPPER(F.AREA_NO) LIKE '%'|| :AREA_NO ||'%' \tAND UPPER(F.FACT_NO) LIKE '%'|| :FACT_NO ||'%' \tAND ( UPPER(F.FACT_NAME) LIKE '%'|| :FACT_NM ||'%' \t\tOR UPPER(F.FACT_ENG_NAME) LIKE '%'|| :FACT_NM ||'%' ) \tAND NOT EXISTS ( \t\tSELECT GCS1.* FROM FWCORE.EIP_CFG_CF_SCOPE GCS1 \t\tWHERE GCS1.CF_GROUP_ID = :GROUP_ID \t\t\tAND GCS1.FACT_NO = F.FACT_NO ) ";
			}

			String sqlExpress = "";
			String tempSelectedFactNos = event.getRightLboxFactNos();
			// The fact numbers already in the right list and the fixed exclusions are merged into
			// one NOT IN clause. Whichever of the two is blank is left out, and if both are blank
			// no clause is added.
			if (StringUtils.isBlank(tempSelectedFactNos) || StringUtils.isBlank(this.excludeFactNos)) {
				if (StringUtils.isBlank(this.excludeFactNos)) {
					if (StringUtils.isBlank(tempSelectedFactNos)) {

					} else {
						// Any "null" text in the right list means the same-parent-scope row is
						// already chosen, so it is not offered again. Nothing here sets the flag
						// back to true.
						this.isAbleToShowSameParentScope = !tempSelectedFactNos.matches(".*null.*");

						sqlExpress = buildFactNoNotInExpress(args, tempSelectedFactNos);

					}
				} else {
					sqlExpress = buildFactNoNotInExpress(args, this.excludeFactNos);
				}
			} else {
				this.isAbleToShowSameParentScope = !tempSelectedFactNos.matches(".*null.*");
				sqlExpress = buildFactNoNotInExpress(args, tempSelectedFactNos, this.excludeFactNos);

			}

			datas = this.dao.query(new StringBuilder(sql).append(sqlExpress).append(" ORDER BY AREA_NO,AREA_NM,FACT_NO ").toString(), args, -1, -1, true, null, MLMapBean.class);
			// The same-parent-scope row is only added when the query found at least one factory,
			// and it always goes first.
			if (datas.size() > 0) {
				// 如果有資料且可顯示同上層範圍
				if (this.isAbleToShowSameParentScope) {
					MLMapBean asSameParentScope = new MLMapBean();
					asSameParentScope.put("FACT_NO", null);
					// This row has no FACT_NO, and SAVE_FACT_NO carries the marker the save step
					// stores for it.
					asSameParentScope.put("SAVE_FACT_NO", this.ASPARENT);
					asSameParentScope.put("AREA_NM", null);
					asSameParentScope.put("AREA_NO", null);
					asSameParentScope.put("DISPLAY_AREA", null);
					asSameParentScope.put("FACT_EN", (this.isRootGroupLayer ? Labels.getLabel("eip.setting.label.all") : Labels.getLabel("eip.setting.label.sameParentScope")));
					datas.add(0, asSameParentScope);
				}
			}
			event.setResultEntities(datas);
		}

		/**
		 * Builds " AND F.FACT_NO NOT IN (...) " from every given list, with each value bound as
		 * EXCLUDE_FACT_NO_n. A null value is written as the literal NULL and takes no bind. The
		 * index still counts it, so the lists ['A', null] and ['B'] give
		 * (:EXCLUDE_FACT_NO_0,NULL,:EXCLUDE_FACT_NO_2).
		 */
		private String buildFactNoNotInExpress(Map<String, Object> args, String... factNoLists) {
			StringBuilder express = new StringBuilder(" AND F.FACT_NO NOT IN (");
			int index = 0;
			for (String factNoList : factNoLists) {
				for (String factNo : splitFactNos(factNoList)) {
					if (index > 0) {
						express.append(",");
					}
					if (factNo == null) {
						express.append("NULL");
					} else {
						String key = "EXCLUDE_FACT_NO_" + index;
						args.put(key, factNo);
						express.append(":").append(key);
					}
					index++;
				}
			}
			return express.append(") ").toString();
		}

		/**
		 * Splits a comma-separated list in which a value may be wrapped in single quotes, with ''
		 * standing for one quote inside it. Unquoted values are trimmed, blank ones are dropped,
		 * and a bare null (in any case) becomes a Java null. Example: " 'A''B' , null,, C" gives
		 * ["A'B", null, "C"]. A quoted '' is kept as an empty string.
		 */
		private List<String> splitFactNos(String factNos) {
			List<String> result = new ArrayList<String>();
			int i = 0;
			int len = factNos.length();
			while (i < len) {
				while (i < len && Character.isWhitespace(factNos.charAt(i))) {
					i++;
				}
				StringBuilder token = new StringBuilder();
				boolean quoted = false;
				if (i < len && factNos.charAt(i) == '\'') {
					quoted = true;
					i++;
					while (i < len) {
						char c = factNos.charAt(i++);
						if (c == '\'') {
							if (i < len && factNos.charAt(i) == '\'') {
								token.append('\'');
								i++;
							} else {
								break;
							}
						} else {
							token.append(c);
						}
					}
					// Skips whatever follows the closing quote up to the next comma.
					while (i < len && factNos.charAt(i) != ',') {
						i++;
					}
				} else {
					while (i < len && factNos.charAt(i) != ',') {
						token.append(factNos.charAt(i++));
					}
				}
				// Steps past the comma, or past the end on the last value.
				i++;
				String value = quoted ? token.toString() : token.toString().trim();
				if (!quoted && value.length() == 0) {
					continue;
				}
				result.add(!quoted && "null".equalsIgnoreCase(value) ? null : value);
			}
			return result;
		}
	}

	/**
	 * Lists factory/department/branch combinations for the add-unit dialog. It leaves out any
	 * combination that MapBeanUtils reports as conflicting with the right list or with
	 * excludeUnits.
	 */
	private class OnAddUnitWindowQueryListener implements EventListener {
		private DAO dao;
		private Boolean isRootGroupLayer;
		private boolean isAddAsParentScope;
		private String reallyScopeGroupId;
		private List<MapBean> excludeUnits = new ArrayList<MapBean>();

		public OnAddUnitWindowQueryListener(DAO dao, Boolean isRootGroupLayer, boolean isAddAsParentScope, List<MapBean> excludeUnit, String reallyScopeGroupId) {
			this.dao = dao;
			this.reallyScopeGroupId = reallyScopeGroupId;
			this.isAddAsParentScope = isAddAsParentScope;
			this.isRootGroupLayer = isRootGroupLayer;
			this.excludeUnits = excludeUnit;
		}

		@Override
		public void onEvent(Event baseEvent) throws Exception {

			AddUnitWindowQueryEvent event = (AddUnitWindowQueryEvent) baseEvent;
			List<MapBean> datas = new ArrayList<MapBean>();
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("FACT_NO", event.getFactNo().toUpperCase());
			args.put("FACT_NM", event.getFactNm().toUpperCase());
			args.put("AREA_NM", event.getAreaNm().toUpperCase());
			args.put("AREA_NO", event.getAreaNo().toUpperCase());
			args.put("DATA_FILTER", event.getDataFilter());
			String sql = null;
			// A CFG group id limits factories to those in the parent user scope. When DATA_FILTER
			// is 0, only factory-wide scope rows count.
			if (this.reallyScopeGroupId.startsWith("CFG")) {
				args.put("UNIT_SCOPE_GROUP_ID", this.reallyScopeGroupId);
				sql = "SELECT DISTINCT F.FACT_NO , F.AREA_NM||' ['||F.AREA_NO||']' AS DISPLAY_AREA , \tCASE WHEN F.FACT_NAME IS NOT NULL \t\tTHEN '['||F.FACT_NO||'] '||F.FACT_NAME \t\tELSE '['||F.FACT_NO||'] '||F.FACT_ENG_NAME END AS DISPLAY_FACT, \tCASE WHEN GUS.DEPT_NO IS NULL AND GUS.BRANCH_NO IS NULL THEN 'Y' \t\tELSE 'N' END AS IS_SHOW_ALL FROM FWCORE.EIP_CFG_USER_SCOPE GUS \tINNER JOIN FWCORE.FA_FACT F ON GUS.FACT_NO = F.FACT_NO WHERE GUS.CF_GROUP_ID=:UNIT_SCOPE_GROUP_ID \tAND ( :DATA_FILTER <>0 OR ( GUS.DEPT_NO IS NULL AND GUS.BRANCH_NO IS NULL) ) \tAND F.IS_DISABLED='N' \tAND UPPER(F.FACT_NO) LIKE '%'||:FACT_NO||'%' \tAND ( UPPER(F.FACT_NAME) LIKE '%'||:FACT_NM||'%' \t\tOR UPPER(F.FACT_ENG_NAME) LIKE '%'||:FACT_NM||'%') \tAND UPPER(F.AREA_NM || F.AREA_ENG_NM) LIKE '%'||:AREA_NM||'%' \tAND UPPER(F.AREA_NO) LIKE '%'||:AREA_NO||'%' ORDER BY DISPLAY_AREA,FACT_NO ";
			} else {
				sql = "SELECT F.FACT_NO , F.AREA_NM||' ['||F.AREA_NO||']' AS DISPLAY_AREA , \tCASE WHEN F.FACT_NAME IS NOT NULL \t\tTHEN '['||F.FACT_NO||'] '||F.FACT_NAME \t\tELSE '['||F.FACT_NO||'] '||F.FACT_ENG_NAME END AS DISPLAY_FACT, \t'Y' AS IS_SHOW_ALL FROM FWCORE.FA_FACT F WHERE F.IS_DISABLED = 'N' \tAND UPPER(F.FACT_NO) LIKE '%'|| :FACT_NO ||'%' \tAND ( UPPER(F.FACT_NAME) LIKE '%'|| :FACT_NM ||'%' \t\tOR UPPER(F.FACT_ENG_NAME) LIKE '%'|| :FACT_NM ||'%' ) \tAND UPPER(F.AREA_NM || F.AREA_ENG_NM) LIKE '%'|| :AREA_NM ||'%' \tAND UPPER(F.AREA_NO) LIKE '%'||:AREA_NO||'%' ORDER BY DISPLAY_AREA,FACT_NO ";
			}
			List<MapBean> factBeans = this.dao.query(sql, args);
			List<MapBean> tempSelectedUnitBean = event.getRightLboxUnits();
			String factNo;
			List<MapBean> deptBeans;
			List<MapBean> branchBeans;
			boolean isNotAdd;
			boolean[] compareValue;
			for (MapBean factBean : factBeans) {
				factNo = (String) factBean.get("FACT_NO");
				deptBeans = new ArrayList<MapBean>();
				branchBeans = new ArrayList<MapBean>();
				// The DAO is expected to return IS_SHOW_ALL as a Boolean. It is true when the
				// scope covers the whole factory, which allows a blank department or branch entry.
				boolean isShowALlDB = (Boolean) factBean.get("IS_SHOW_ALL");
				// 0 lists factories only, 1 lists departments and 2 lists branches. The dimension
				// that is not listed always gets one blank bean, so the cross product below never
				// comes out empty for that side.
				switch (event.getDataFilter()) {
				case 0: {
					deptBeans.add(0, getBlankDeptBean());
					branchBeans.add(0, getBlankBranchBean());
					break;
				}
				case 1: {
					if (this.reallyScopeGroupId.startsWith("CFG")) {
						// Only departments covered by a unit-level scope row (USER_ID null, no
						// branch) of the parent group are offered. A row with a null DEPT_NO
						// covers every department.
						deptBeans = dao.query("SELECT D.LO_DEPT_NO AS DEPT_NO , \tCASE WHEN D.LO_DEPT_NM IS NOT NULL THEN D.LO_DEPT_NM||' ['||D.LO_DEPT_NO||']' \t\tWHEN D.LO_DEPT_ENM IS NOT NULL THEN D.LO_DEPT_ENM||' ['||D.LO_DEPT_NO||']'\t\tELSE '' END AS DISPLAY_DEPT FROM FWCORE.HRDC_DEPT D WHERE D.FACT_NO=:FACT_NO  AND D.LO_DEPT_NM LIKE '%'||:DEPT_NM||'%' \tAND EXISTS ( \t\tSELECT GUS1.* FROM FWCORE.EIP_CFG_USER_SCOPE GUS1 \t\tWHERE GUS1.USER_ID IS NULL \t\t\tAND GUS1.CF_GROUP_ID=:UNIT_SCOPE_GROUP_ID \t\t\tAND GUS1.FACT_NO= :FACT_NO \t\t\tAND ( GUS1.DEPT_NO IS NULL OR GUS1.DEPT_NO=D.LO_DEPT_NO ) \t\t\tAND GUS1.BRANCH_NO IS NULL ) ORDER BY DISPLAY_DEPT ", MapUtils.newHashMap(new Object[] { "FACT_NO", factNo, "DEPT_NM", event.getDeptNm(), "UNIT_SCOPE_GROUP_ID", this.reallyScopeGroupId }));
					} else {
						deptBeans = dao.query("SELECT D.LO_DEPT_NO AS DEPT_NO ,\tCASE WHEN D.LO_DEPT_NM IS NOT NULL THEN D.LO_DEPT_NM||' ['||D.LO_DEPT_NO||']' \t\tWHEN D.LO_DEPT_ENM IS NOT NULL THEN D.LO_DEPT_ENM||' ['||D.LO_DEPT_NO||']'\t\tELSE '' END AS DISPLAY_DEPT FROM FWCORE.HRDC_DEPT D WHERE D.FACT_NO=:FACT_NO AND D.LO_DEPT_NM LIKE '%'||:DEPT_NM||'%' ORDER BY DISPLAY_DEPT ", MapUtils.newHashMap(new Object[] { "FACT_NO", factNo, "DEPT_NM", event.getDeptNm() }));
					}
					if (isShowALlDB) {
						deptBeans.add(0, getBlankDeptBean());
					}
					branchBeans.add(0, getBlankBranchBean());
					break;
				}
				case 2: {
					if (this.reallyScopeGroupId.startsWith("CFG")) {
						// Same rule as for departments, applied to branches, with DEPT_NO null
						// required.
						branchBeans = dao.query("SELECT B.LO_BRANCH_NO AS BRANCH_NO ,\tCASE WHEN B.LO_BRANCH_NM IS NOT NULL \t\tTHEN B.LO_BRANCH_NM||' ['||B.LO_BRANCH_NO||']' \t\tELSE '' END AS DISPLAY_BRANCH FROM FWCORE.HRDC_BRANCH B WHERE B.FACT_NO=:FACT_NO AND B.LO_BRANCH_NM LIKE '%'||:BRANCH_NM||'%' \tAND EXISTS ( \t\tSELECT GUS1.* FROM FWCORE.EIP_CFG_USER_SCOPE GUS1 \t\tWHERE GUS1.USER_ID IS NULL \t\t\tAND GUS1.CF_GROUP_ID=:UNIT_SCOPE_GROUP_ID \t\t\tAND ( GUS1.BRANCH_NO IS NULL OR GUS1.BRANCH_NO=B.LO_BRANCH_NO ) \t\t\tAND GUS1.DEPT_NO IS NULL ) ORDER BY DISPLAY_BRANCH ", MapUtils.newHashMap(new Object[] { "FACT_NO", factNo, "BRANCH_NM", event.getBranchNm(), "UNIT_SCOPE_GROUP_ID", this.reallyScopeGroupId }));
					} else {
						branchBeans = dao.query("SELECT B.LO_BRANCH_NO AS BRANCH_NO ,\tCASE WHEN B.LO_BRANCH_NM IS NOT NULL \t\tTHEN B.LO_BRANCH_NM||' ['||B.LO_BRANCH_NO||']' \t\tELSE '' END AS DISPLAY_BRANCH FROM FWCORE.HRDC_BRANCH B WHERE B.FACT_NO=:FACT_NO AND B.LO_BRANCH_NM LIKE '%'||:BRANCH_NM||'%' ORDER BY DISPLAY_BRANCH ", MapUtils.newHashMap(new Object[] { "FACT_NO", factNo, "BRANCH_NM", event.getBranchNm() }));
					}
					if (isShowALlDB) {
						branchBeans.add(0, getBlankBranchBean());
					}
					deptBeans.add(0, getBlankDeptBean());
				}
				default:
					break;
				}
				// One row is made for each department and branch pair of the factory. Later
				// columns overwrite factory columns that have the same name.
				for (MapBean deptBean : deptBeans) {
					for (MapBean branchBean : branchBeans) {
						// Cloned so that each combination is its own bean and the pairs do not
						// share state.
						MapBean showBean = factBean.clone(factBean.getColNames());

						for (String deptColNm : deptBean.getColNames()) {
							showBean.put(deptColNm, deptBean.get(deptColNm));
						}
						for (String branckColNm : branchBean.getColNames()) {
							showBean.put(branckColNm, branchBean.get(branckColNm));
						}
						isNotAdd = false;
						// rightLbox
						for (MapBean atModalWinSeletedBean : tempSelectedUnitBean) {
							compareValue = MapBeanUtils.compareFactDeptBranchScope(showBean, atModalWinSeletedBean);
							// A candidate is dropped only when the first flag is set and the
							// second is clear. All other outcomes keep it.
							if (compareValue[0]) {
								if (!compareValue[1]) {
									isNotAdd = true;
									break;
								}
							}
						}
						// excluded units
						if (!isNotAdd) {
							for (MapBean atRoleScopeEboxBean : excludeUnits) {
								compareValue = MapBeanUtils.compareFactDeptBranchScope(showBean, atRoleScopeEboxBean);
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

			// The whole-scope row (null FACT_NO) is offered at most once. It is skipped when the
			// right list already holds an item without a factory.
			if (this.isAddAsParentScope) {
				// 右側清單已有不分廠別的項目時不再加入
				boolean canAddAsParentScope = true;
				for (MapBean bean : tempSelectedUnitBean) {
					if (bean.get("FACT_NO") == null) {
						canAddAsParentScope = false;
						break;
					}
				}
				if (canAddAsParentScope) {
					MapBean blankBean = new MapBean();
					blankBean.put("FACT_NO", null);
					// At the root group layer this row means "all"; below the root it means the
					// same scope as the parent.
					blankBean.put("DISPLAY_FACT", (this.isRootGroupLayer.booleanValue() ? Labels.getLabel("eip.setting.label.all") : Labels.getLabel("eip.setting.label.sameParentScope")));
					blankBean.put("DEPT_NO", null);
					blankBean.put("BRANCH_NO", null);

					datas.add(0, blankBean);
				}
			}
			event.setResultEntities(datas);
		}

		/**
		 * A null department here stands for every department of the factory.
		 */
		public MapBean getBlankDeptBean() {
			MapBean blankDeptBean = new MapBean();
			blankDeptBean.put("DEPT_NO", null);
			blankDeptBean.put("DISPLAY_DEPT", null);
			return blankDeptBean;
		}

		/**
		 * A null branch here stands for every branch of the factory.
		 */
		public MapBean getBlankBranchBean() {
			MapBean blankBranchBean = new MapBean();
			blankBranchBean.put("BRANCH_NO", null);
			blankBranchBean.put("DISPLAY_BRANCH", null);
			return blankBranchBean;
		}
	}
}
