package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.zk.zul.FormMasterAndTabDetailWindow;
import com.ixvito.eip.zk.ui.event.AddMemberWinSeletedFactBboxQEvent;
import com.ixvito.eip.zk.ui.event.AddMemberWindowFactBandboxQueryEvent;
import com.ixvito.eip.zk.ui.event.FactBandboxQueryEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;

// Settings window. The listeners below load department, branch and factory lookup lists
// for the add-member dialogs, running queries according to a case number and filling in the results.
public class CFMgrWindow extends FormMasterAndTabDetailWindow {
	
	private DAO dao;
	
	/**
	 * Listener for a factory chosen in the add-member dialog. It fills in the department and
	 * branch lists for that factory. caseNum picks the filter: 1 is role users of system value1, 2
	 * is no extra filter, 3 is scope groups value1 (user) and value2 (unit).
	 */
	private class OnAddMemberWinSeletedFactBboxQListener implements EventListener {
		private final Logger log = LoggerFactory.getLogger(OnAddMemberWinSeletedFactBboxQListener.class);
		
		private DAO dao;
		private String value1;
		private String value2;
		private int caseNum = 0;
		public OnAddMemberWinSeletedFactBboxQListener(DAO dao, int caseNum, String value1, String value2) {
			this.dao = dao;
			this.caseNum = caseNum;
			this.value1 = value1;
			this.value2 = value2;
		}
		/**
		 * Any caseNum other than 1, 2 or 3 runs no query, so the lists hold only the blank row
		 * added below.
		 */
		public void onEvent(Event rawEvent) throws Exception {
			AddMemberWinSeletedFactBboxQEvent memberEvent = 
					(AddMemberWinSeletedFactBboxQEvent)rawEvent;
			String factNo = memberEvent.getFactNo();
			
			List<MapBean> deptBeans = new ArrayList<MapBean>();
			List<MapBean> branchBeans = new ArrayList<MapBean>();
			// The same args map feeds both queries of a case, so keys added inside a case apply to
			// the department and the branch query alike.
			Map args = MapUtils.newHashMap(new Object[]{"FACT_NO", factNo});
			
			switch(caseNum){
				case 1:
					{
						// Case 1 keeps a department only if an enabled role of system value1 has a
						// user, direct or as manager role, in this factory. That user must have no
						// department or this department.
						args.put("SYS_ID", value1);
						deptBeans = dao.query(
							"SELECT D.FACT_NO, D.LO_DEPT_NO AS DEPT_NO, " +
							"	CASE WHEN D.LO_DEPT_NM IS NOT NULL THEN D.LO_DEPT_NM||' ['|| D.LO_DEPT_NO||']' "+
							"		WHEN D.LO_DEPT_ENM IS NOT NULL THEN D.LO_DEPT_ENM||' ['|| D.LO_DEPT_NO||']' "+
							"		ELSE '' END AS DISPLAY_DEPT "+
							"FROM FWCORE.HRDC_DEPT D "+
							"WHERE D.FACT_NO=:FACT_NO " +	
							"	AND EXISTS( " +	
							"		SELECT R1.* FROM FWCORE.EIP_ROLE R1 " +		
							"			INNER JOIN FWCORE.EIP_ROLE_USER RU1 " +
							"				ON (R1.ROLE_ID = RU1.ROLE_ID) OR (R1.ROLE_ID=RU1.MGR_ROLE_ID) " +
							"			LEFT JOIN FWCORE.EIP_USER U1 ON RU1.USER_ID=U1.USER_ID " +
							"		WHERE R1.SYS_ID=:SYS_ID AND R1.IS_DISABLED = 'N' " +
							"			AND ( (U1.FACT_NO = :FACT_NO " +				
							"					AND ( U1.LO_DEPT_NO IS NULL OR U1.LO_DEPT_NO = D.LO_DEPT_NO) )"+
							"				 ) " +
							") ORDER BY DISPLAY_DEPT ",args);
						// This is the branch version of the role rule above. A user with no branch
						// counts for every branch of the factory.
						branchBeans = dao.query(
							"SELECT B.FACT_NO, B.LO_BRANCH_NO AS BRANCH_NO , " +
							"	CASE WHEN B.LO_BRANCH_NM IS NOT NULL " +
							"		THEN B.LO_BRANCH_NM||' ['|| B.LO_BRANCH_NO||']' " +
							"		ELSE '' END AS DISPLAY_BRANCH " +
							"FROM FWCORE.HRDC_BRANCH B " +
							"WHERE B.FACT_NO=:FACT_NO " +	
							"	AND EXISTS( " +	
							"		SELECT R1.* FROM FWCORE.EIP_ROLE R1 " +		
							"			INNER JOIN FWCORE.EIP_ROLE_USER RU1 " +
							"				ON (R1.ROLE_ID = RU1.ROLE_ID) OR (R1.ROLE_ID=RU1.MGR_ROLE_ID)  " +
							"			LEFT JOIN FWCORE.EIP_USER U1 ON RU1.USER_ID=U1.USER_ID " +
							"		WHERE R1.SYS_ID=:SYS_ID AND R1.IS_DISABLED = 'N' " +
							"			AND ( (U1.FACT_NO = :FACT_NO " +				
							"					AND (U1.LO_BRANCH_NO IS NULL OR U1.LO_BRANCH_NO = B.LO_BRANCH_NO ) )" +
							"			) " +
							") ORDER BY DISPLAY_BRANCH ",args);
					}
					break;
				case 2:
					// Case 2 lists every department and branch of the factory, with no role or
					// scope check.
					deptBeans = dao.query(
						"SELECT D.FACT_NO, D.LO_DEPT_NO AS DEPT_NO, " +
						"	CASE WHEN D.LO_DEPT_NM IS NOT NULL THEN D.LO_DEPT_NM||' ['|| D.LO_DEPT_NO||']' "+
						"		WHEN D.LO_DEPT_ENM IS NOT NULL THEN D.LO_DEPT_ENM||' ['|| D.LO_DEPT_NO||']' "+
						"		ELSE '' END AS DISPLAY_DEPT "+
						"FROM FWCORE.HRDC_DEPT D "+
						"WHERE D.FACT_NO=:FACT_NO ORDER BY DISPLAY_DEPT ",args);
					branchBeans = dao.query(
						"SELECT B.FACT_NO, B.LO_BRANCH_NO AS BRANCH_NO , " +
						"	CASE WHEN B.LO_BRANCH_NM IS NOT NULL " +
						"		THEN B.LO_BRANCH_NM||' ['|| B.LO_BRANCH_NO||']' " +
						"		ELSE '' END AS DISPLAY_BRANCH " +
						"FROM FWCORE.HRDC_BRANCH B " +
						"WHERE B.FACT_NO=:FACT_NO ORDER BY DISPLAY_BRANCH ",args);
					break;
				case 3:
					{
						// Case 3 uses two scope groups. value1 matches through the user's own
						// factory and department or branch. value2 matches through the factory,
						// department and branch stored on the scope row itself.
						args.put("USER_SCOPE_GROUP_ID", value1);
						args.put("UNIT_SCOPE_GROUP_ID", value2);
						// A unit-scope row counts for departments only when its BRANCH_NO is null.
						// A null DEPT_NO on it covers all departments of the factory.
						deptBeans = dao.query(
							"SELECT D.FACT_NO, D.LO_DEPT_NO AS DEPT_NO, " +
							"	CASE WHEN D.LO_DEPT_NM IS NOT NULL THEN D.LO_DEPT_NM||' ['|| D.LO_DEPT_NO||']' "+
							"		WHEN D.LO_DEPT_ENM IS NOT NULL THEN D.LO_DEPT_ENM||' ['|| D.LO_DEPT_NO||']' "+
							"		ELSE '' END AS DISPLAY_DEPT "+
							"FROM FWCORE.HRDC_DEPT D " +
							"WHERE D.FACT_NO=:FACT_NO " +	
							"	AND EXISTS( " +	
							"		SELECT GUS.* " +		
							"		FROM FWCORE.EIP_CFG_USER_SCOPE GUS1 " +
							"			LEFT JOIN FWCORE.EIP_USER U1 ON GUS1.USER_ID = U1.USER_ID " +
							"		WHERE ( GUS1.CF_GROUP_ID=:USER_SCOPE_GROUP_ID " +
							"				AND U1.FACT_NO = :FACT_NO " +				
							"				AND ( U1.LO_DEPT_NO IS NULL OR U1.LO_DEPT_NO = D.LO_DEPT_NO ) " +
							") " +
							"			OR ( GUS1.CF_GROUP_ID=:UNIT_SCOPE_GROUP_ID " +
							"				AND GUS1.FACT_NO=:FACT_NO " +
							"				AND ( GUS1.DEPT_NO IS NULL OR GUS1.DEPT_NO=D.LO_DEPT_NO )"+
							"				AND GUS1.BRANCH_NO IS NULL  ) " +
							") ORDER BY DISPLAY_DEPT ",args);
						// For branches the rule is mirrored. The unit-scope row must have a null
						// DEPT_NO, and a null BRANCH_NO covers all branches.
						branchBeans = dao.query(
							"SELECT B.FACT_NO, B.LO_BRANCH_NO AS BRANCH_NO, " +
							"	CASE WHEN B.LO_BRANCH_NM IS NOT NULL " +
							"		THEN B.LO_BRANCH_NM||' ['|| B.LO_BRANCH_NO||']' " +
							"		ELSE '' END AS DISPLAY_BRANCH " +
							"FROM FWCORE.HRDC_BRANCH B " +
							"WHERE B.FACT_NO=:FACT_NO " +	
							"	AND EXISTS( " +	
							"		SELECT GUS.* " +		
							"		FROM FWCORE.EIP_CFG_USER_SCOPE GUS1 " +
							"			LEFT JOIN FWCORE.EIP_USER U1 ON GUS1.USER_ID = U1.USER_ID " +
							"		WHERE ( GUS1.CF_GROUP_ID=:USER_SCOPE_GROUP_ID " +
							"				AND U1.FACT_NO = :FACT_NO " +				
							"				AND (U1.LO_BRANCH_NO IS NULL OR U1.LO_BRANCH_NO = B.LO_BRANCH_NO ) " +
							") " +
							"			OR (GUS1.CF_GROUP_ID=:UNIT_SCOPE_GROUP_ID " +
							"				AND GUS1.FACT_NO=:FACT_NO " +
							"				AND ( GUS1.BRANCH_NO IS NULL OR GUS1.BRANCH_NO=B.LO_BRANCH_NO ) " +
							"				AND GUS1.DEPT_NO IS NULL  ) " +														
							") ORDER BY DISPLAY_BRANCH ",args);
					}
					break;
			}
			
			//add empty data into list
			MapBean blankDeptBean = new MapBean();
			blankDeptBean.put("FACT_NO",null);
			blankDeptBean.put("DEPT_NO",null);
			blankDeptBean.put("DISPLAY_DEPT", "");
			deptBeans.add(0, blankDeptBean);
			MapBean blankBranchBean = new MapBean();
			blankBranchBean.put("FACT_NO",null);
			blankBranchBean.put("BRANCH_NO",null);
			blankBranchBean.put("DISPLAY_BRANCH", "");
			branchBeans.add(0, blankBranchBean);
			
			// Results go back through the event object rather than a return value. The caller
			// reads them after the listener returns.
			memberEvent.setResultDeptSelectEntities(deptBeans);
			memberEvent.setResultBranchSelectEntities(branchBeans);
		}
	}
	
	/**
	 * Listener for the factory bandbox search in the add-member dialog. caseNum and value1/value2
	 * have the same meaning as in the listener above, applied to factories.
	 */
	private class OnAddMemberWinFactBboxQueryListener implements EventListener {
		
		private DAO dao;
		private String value1;
		private String value2;
		private int caseNum = 0;
		public OnAddMemberWinFactBboxQueryListener(DAO dao, int caseNum, String value1, String value2) {
			this.dao = dao;
			this.caseNum = caseNum;
			this.value1 = value1;
			this.value2 = value2;
		}
		/**
		 * An unknown caseNum leaves the result as an empty list.
		 */
		public void onEvent(Event rawEvent) throws Exception {			
			AddMemberWindowFactBandboxQueryEvent memberEvent = 
					(AddMemberWindowFactBandboxQueryEvent)rawEvent;
			FactBandboxQueryEvent event = memberEvent.getFactBboxQueryEventEvent();
			
			List<MapBean> datas = new ArrayList<MapBean>();
			Map args = new HashMap();
			// All four search fields must be non-null, since toUpperCase is called on each. They
			// are upper-cased to match the UPPER(...) columns, so the search ignores case.
			args.put("FACT_NO",event.getFactNo().toUpperCase());		
			args.put("FACT_NM",event.getFactNm().toUpperCase());		
			args.put("AREA_NM",event.getAreaNm().toUpperCase());		
			args.put("AREA_NO",event.getAreaNo().toUpperCase());		
			switch(caseNum){
				case 1:
					args.put("SYS_ID", value1);
					// Case 1 keeps enabled factories where some enabled role of system value1 has
					// a user in that factory.
					datas = dao.query(
						"SELECT DISTINCT F.FACT_NO, F.FACT_NAME AS FACT_NM, F.FACT_ENG_NAME AS FACT_ENM, " +	
						"	F.AREA_NO , F.AREA_NM,F.AREA_ENG_NM AS AREA_ENM, F.IS_DISABLED, " +
						"	CASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| F.FACT_NO || '] ' || F.FACT_NAME " +
						"		WHEN F.FACT_ENG_NAME IS NOT NULL THEN '['|| F.FACT_NO || '] ' || F.FACT_ENG_NAME " +
						"		ELSE '' END AS DISPLAY_FACT " +
						"FROM FWCORE.FA_FACT F " +
						"WHERE F.IS_DISABLED='N' " +
						"	AND UPPER(F.FACT_NO) LIKE '%'||:FACT_NO||'%' " +
						"	AND UPPER(F.FACT_NAME||F.FACT_ENG_NAME) LIKE '%'||:FACT_NM||'%' " +
						"	AND UPPER(F.AREA_NM || F.AREA_ENG_NM) LIKE '%'|| :AREA_NM ||'%' " +
						"	AND UPPER(F.AREA_NO) LIKE '%'|| :AREA_NO ||'%' " +
						"	AND ( " +
						"		EXISTS ( SELECT R1.* " +
						"			FROM FWCORE.EIP_ROLE R1 " + 
						"				INNER JOIN FWCORE.EIP_ROLE_USER RU1 " +
						"					ON (R1.ROLE_ID = RU1.ROLE_ID) OR (R1.ROLE_ID=RU1.MGR_ROLE_ID) " +
						"				LEFT JOIN FWCORE.EIP_USER U1 ON RU1.USER_ID=U1.USER_ID " +
						"			WHERE R1.SYS_ID=:SYS_ID AND R1.IS_DISABLED = 'N' " +
						"				AND ( U1.FACT_NO = F.FACT_NO " +
						"				) ) " +										
						") ORDER BY F.AREA_NO,F.AREA_NM,F.FACT_NO,DISPLAY_FACT ",args);	
					break;
				case 2:
					// Case 2 applies only the enabled flag and the four text filters.
					datas = dao.query(
						"SELECT F.FACT_NO, F.FACT_NAME AS FACT_NM, F.FACT_ENG_NAME AS FACT_ENM, " +	
						"	F.AREA_NO , F.AREA_NM,F.AREA_ENG_NM AS AREA_ENM, F.IS_DISABLED, " +
						"	CASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| F.FACT_NO || '] ' || F.FACT_NAME " +
						"		WHEN F.FACT_ENG_NAME IS NOT NULL THEN '['|| F.FACT_NO || '] ' || F.FACT_ENG_NAME " +
						"		ELSE '' END AS DISPLAY_FACT " +
						"FROM FWCORE.FA_FACT F " +
						"WHERE F.IS_DISABLED = 'N' " +
						"	AND UPPER(F.FACT_NO) LIKE '%'||:FACT_NO||'%' " +
						"	AND UPPER(F.FACT_NAME||F.FACT_ENG_NAME) LIKE '%'||:FACT_NM||'%' " +
						"	AND UPPER(F.AREA_NM || F.AREA_ENG_NM) LIKE '%'|| :AREA_NM ||'%' " +
						"	AND UPPER(F.AREA_NO) LIKE '%'|| :AREA_NO ||'%' " +																			
						"ORDER BY F.AREA_NO,F.AREA_NM,F.FACT_NO,DISPLAY_FACT ",args);					
					break;
				case 3:
					args.put("USER_SCOPE_GROUP_ID", value1);
					args.put("UNIT_SCOPE_GROUP_ID", value2);
					// Case 3 keeps a factory if a user in the value1 scope group belongs to it, or
					// if a value2 scope row names it directly.
					datas = dao.query(
						"SELECT F.FACT_NO, F.FACT_NAME AS FACT_NM, F.FACT_ENG_NAME AS FACT_ENM, " +	
						"	F.AREA_NO , F.AREA_NM,F.AREA_ENG_NM AS AREA_ENM, F.IS_DISABLED, " +
						"	CASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| F.FACT_NO || '] ' || F.FACT_NAME " +
						"		WHEN F.FACT_ENG_NAME IS NOT NULL THEN '['|| F.FACT_NO || '] ' || F.FACT_ENG_NAME " +
						"		ELSE '' END AS DISPLAY_FACT " +
						"FROM FWCORE.FA_FACT F " +
						"WHERE F.IS_DISABLED='N' AND UPPER(F.FACT_NO) LIKE '%'||:FACT_NO||'%' " +
						"	AND UPPER(F.FACT_NAME||F.FACT_ENG_NAME) LIKE '%'||:FACT_NM||'%' " +
						"	AND UPPER(F.AREA_NM || F.AREA_ENG_NM) LIKE '%'|| :AREA_NM ||'%' " +
						"	AND UPPER(F.AREA_NO) LIKE '%'|| :AREA_NO ||'%' " +
						"	AND EXISTS ( " +
						"		SELECT GS.* FROM FWCORE.EIP_CFG_USER_SCOPE GS1 " +
						"			LEFT JOIN FWCORE.EIP_USER U1 ON GS1.USER_ID = U1.USER_ID " +
						"		WHERE ( GS1.CF_GROUP_ID=:USER_SCOPE_GROUP_ID " +
						"				AND U1.FACT_NO = F.FACT_NO ) " +
						"			OR (GS1.CF_GROUP_ID=:UNIT_SCOPE_GROUP_ID " +
						"				AND GS1.FACT_NO=F.FACT_NO ) " +															
						") ORDER BY F.AREA_NO,F.AREA_NM,F.FACT_NO,DISPLAY_FACT ",args);
					break;
			}
			
			// The list has no blank entry, unlike the department and branch lists.
			memberEvent.setResultEntities(datas);
		}
	}
}
