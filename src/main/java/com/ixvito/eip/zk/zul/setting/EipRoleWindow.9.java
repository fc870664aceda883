package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.zul.FormMasterAndTabDetailWindow;
import com.ixvito.eip.zk.ui.event.AddMemberWindowQueryEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;

public class EipRoleWindow extends FormMasterAndTabDetailWindow {
    private DAO dao;

    /*
     * Runs the member search for the add-member dialog and builds the SQL query
     * from the search fields and the exclusion criteria.
     */
    private class OnAddMemberWindowQueryListener implements EventListener {
        private final Logger log = LoggerFactory.getLogger(OnAddMemberWindowQueryListener.class);
        private DAO dao;
        private String excludeRoleId;
        private String excludeFamilyRoleIds;
        private String scopeRoleId;
        private String excludeUserIds;

        public OnAddMemberWindowQueryListener(DAO dao, String excludeRoleId, String excludeFamilyRoleIds,
                                              String scopeRoleId, String excludeUserIds) {
            this.dao = dao;
            this.excludeRoleId = excludeRoleId;
            this.excludeFamilyRoleIds = excludeFamilyRoleIds;
            this.scopeRoleId = scopeRoleId;
            this.excludeUserIds = excludeUserIds;
        }

        @SuppressWarnings("unchecked")
        public void onEvent(Event baseEvent) throws Exception {
            AddMemberWindowQueryEvent event = (AddMemberWindowQueryEvent) baseEvent;
            List<MapBean> datas = new ArrayList<MapBean>();
            Map args = new HashMap();
            args.put("FACT_NO", event.getFactNo());
            args.put("DEPT_NO", event.getDeptNo());
            args.put("BRANCH_NO", event.getBranchNo());
            args.put("NAME", event.getMemberName());
            args.put("EMAIL", event.getEmail());
            args.put("LOGIN_ID", event.getLoginId());
            String sqlExpress = "";
            String tempSelectedUserIds = event.getRightLboxUserIds();
            // Both lists are merged into a single NOT IN so users already picked in the right-hand
            // list and the preset exclusions are both left out. A blank list adds no placeholders,
            // which is why each list is appended only when it is non-blank; an empty IN () would
            // be invalid SQL.
            if (!StringUtils.isBlank(tempSelectedUserIds) && !StringUtils.isBlank(excludeUserIds)) {
                sqlExpress = new StringBuilder(" AND U.USER_ID NOT IN (")
                        .append(bindInList(args, "SEL_USER_ID", tempSelectedUserIds)).append(",")
                        .append(bindInList(args, "EXCL_USER_ID", excludeUserIds)).append(") ")
                        .toString();
            } else if (!StringUtils.isBlank(tempSelectedUserIds)) {
                sqlExpress = new StringBuilder(" AND U.USER_ID NOT IN (")
                        .append(bindInList(args, "SEL_USER_ID", tempSelectedUserIds)).append(") ")
                        .toString();
            } else if (!StringUtils.isBlank(excludeUserIds)) {
                sqlExpress = new StringBuilder(" AND U.USER_ID NOT IN (")
                        .append(bindInList(args, "EXCL_USER_ID", excludeUserIds)).append(") ")
                        .toString();
            }
            // Branch choice: a non-null family list takes precedence over the scope role, and the
            // scope branch is used only when scopeRoleId starts with "ROLE". scopeRoleId must be
            // non-null whenever excludeFamilyRoleIds is null, or startsWith throws.
            if (excludeFamilyRoleIds != null) {
                String sql = new StringBuilder("SELECT U.USER_ID, U.NAME, U.LOGIN_ID, U.EMAIL, ")
                        .append("\tU.FACT_NO, U.LO_DEPT_NO AS DEPT_NO, ")
                        .append("\tCASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_NAME ")
                        .append("\t\tWHEN F.FACT_ENG_NAME  IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_ENG_NAME ")
                        .append("\t\tELSE '' END AS DISPLAY_FACT, ")
                        .append("\tCASE WHEN U.LO_DEPT_NM IS NOT NULL THEN U.LO_DEPT_NM||' ['|| U.LO_DEPT_NO ||']' ")
                        .append("\t\tWHEN U.LO_DEPT_ENM IS NOT NULL THEN U.LO_DEPT_ENM||' ['|| U.LO_DEPT_NO ||']' ")
                        .append("\t\tELSE '' END AS DISPLAY_DEPT, ")
                        .append("\tU.LO_BRANCH_NO AS BRANCH_NO, ")
                        .append("\tCASE WHEN U.LO_BRANCH_NM IS NOT NULL THEN U.LO_BRANCH_NM ||' ['|| U.LO_BRANCH_NO ||']' ")
                        .append("\t\tELSE '' END AS DISPLAY_BRANCH ")
                        .append("FROM FWCORE.EIP_USER U ")
                        .append("\tINNER JOIN FWCORE.FA_FACT F ON U.FACT_NO=F.FACT_NO ")
                        .append("WHERE U.IS_DISABLED='N' AND U.IS_STOPPAY='N' ")
                        .append("\tAND (F.FACT_NO =:FACT_NO OR :FACT_NO IS NULL) ")
                        .append("\tAND (U.LO_DEPT_NO=:DEPT_NO OR :DEPT_NO IS NULL) ")
                        .append("\tAND (U.LO_BRANCH_NO = :BRANCH_NO OR :BRANCH_NO IS NULL) ")
                        .append("\tAND (UPPER(U.NAME) LIKE '%'||UPPER(:NAME)||'%' ")
                        .append("\t\tOR UPPER(U.NAME_EN) LIKE '%'||UPPER(:NAME)||'%') ")
                        .append("\tAND UPPER(U.EMAIL) LIKE '%'||UPPER(:EMAIL)||'%' ")
                        .append("\tAND UPPER(U.LOGIN_ID) LIKE '%'||UPPER(:LOGIN_ID)||'%' ")
                        .append("\tAND NOT EXISTS ( ")
                        .append("\t\tSELECT RU.* FROM FWCORE.EIP_ROLE_USER RU ")
                        .append("\t\tWHERE RU.MGR_ROLE_ID IN(").append(bindInList(args, "EXCL_FAMILY_ROLE_ID", excludeFamilyRoleIds)).append(")")
                        .append("\t\t\tAND U.USER_ID =RU.USER_ID ) ")
                        .append(sqlExpress)
                        .append(" ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO,NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') ").toString();
                datas = dao.query(sql, args);
            } else if (scopeRoleId.startsWith("ROLE")) {
                args.put("EXCLUDE_ROLE_ID", excludeRoleId);
                args.put("SCOPE_ROLE_ID", scopeRoleId);
                String sql = new StringBuilder("SELECT DISTINCT U.USER_ID, U.NAME, U.LOGIN_ID, U.EMAIL, ")
                        .append("\tU.FACT_NO, U.LO_DEPT_NO AS DEPT_NO, ")
                        .append("\tCASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_NAME ")
                        .append("\t\tWHEN F.FACT_ENG_NAME  IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_ENG_NAME ")
                        .append("\t\tELSE '' END AS DISPLAY_FACT, ")
                        .append("\tCASE WHEN U.LO_DEPT_NM IS NOT NULL THEN U.LO_DEPT_NM||' ['|| U.LO_DEPT_NO ||']' ")
                        .append("\t\tWHEN U.LO_DEPT_ENM IS NOT NULL THEN U.LO_DEPT_ENM||' ['|| U.LO_DEPT_NO ||']' ")
                        .append("\t\tELSE '' END AS DISPLAY_DEPT, ")
                        .append("\tU.LO_BRANCH_NO AS BRANCH_NO, ")
                        .append("\tCASE WHEN U.LO_BRANCH_NM IS NOT NULL THEN U.LO_BRANCH_NM ||' ['|| U.LO_BRANCH_NO ||']' ")
                        .append("\t\tELSE '' END AS DISPLAY_BRANCH ")
                        .append("FROM FWCORE.EIP_USER U ")
                        .append("\tINNER JOIN FWCORE.EIP_ROLE_USER_SCOPE S ON U.FACT_NO=S.FACT_NO ")
                        .append("\t\tAND (U.LO_DEPT_NO = S.DEPT_NO OR S.DEPT_NO IS NULL) ")
                        .append("\t\tAND (U.LO_BRANCH_NO =S.BRANCH_NO OR S.BRANCH_NO IS NULL) ")
                        .append("\tINNER JOIN FWCORE.FA_FACT F ON U.FACT_NO=F.FACT_NO ")
                        .append("WHERE U.IS_DISABLED='N' AND U.IS_STOPPAY='N' ")
                        .append("\tAND S.ROLE_ID=:SCOPE_ROLE_ID ")
                        .append("\tAND (U.FACT_NO =:FACT_NO OR :FACT_NO IS NULL) ")
                        .append("\tAND (U.LO_DEPT_NO=:DEPT_NO OR :DEPT_NO IS NULL) ")
                        .append("\tAND (U.LO_BRANCH_NO = :BRANCH_NO OR :BRANCH_NO IS NULL) ")
                        .append("\tAND (UPPER(U.NAME) LIKE '%'||UPPER(:NAME)||'%' ")
                        .append("\t\tOR UPPER(U.NAME_EN) LIKE '%'||UPPER(:NAME)||'%') ")
                        .append("\tAND UPPER(U.EMAIL) LIKE '%'||UPPER(:EMAIL)||'%' ")
                        .append("\tAND UPPER(U.LOGIN_ID) LIKE '%'||UPPER(:LOGIN_ID)||'%' ")
                        .append("\tAND NOT EXISTS ")
                        .append("\t\t(SELECT RU.* FROM FWCORE.EIP_ROLE_USER RU ")
                        .append("\t\t WHERE RU.ROLE_ID=:EXCLUDE_ROLE_ID ")
                        .append("\t\t\tAND ( RU.USER_ID = U.USER_ID ")
                        .append("\t\t\t\tOR ( U.FACT_NO = RU.FACT_NO ")
                        .append("\t\t\t\t\tAND ( RU.DEPT_NO IS NULL OR RU.DEPT_NO = U.LO_DEPT_NO )")
                        .append("\t\t\t\t\tAND ( RU.BRANCH_NO IS NULL OR RU.BRANCH_NO = U.LO_BRANCH_NO ) ) ) ) ")
                        .append(sqlExpress)
                        .append(" ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO,NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') ").toString();
                datas = dao.query(sql, args);
            } else {
                args.put("EXCLUDE_ROLE_ID", excludeRoleId);
                String sql = new StringBuilder("SELECT U.USER_ID,U.NAME,U.LOGIN_ID,U.EMAIL, ")
                        .append("\tU.FACT_NO, U.LO_DEPT_NO AS DEPT_NO, ")
                        .append("\tCASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_NAME ")
                        .append("\t\tWHEN F.FACT_ENG_NAME  IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_ENG_NAME ")
                        .append("\t\tELSE '' END AS DISPLAY_FACT, ")
                        .append("\tCASE WHEN U.LO_DEPT_NM IS NOT NULL THEN U.LO_DEPT_NM||' ['|| U.LO_DEPT_NO ||']' ")
                        .append("\t\tWHEN U.LO_DEPT_ENM IS NOT NULL THEN U.LO_DEPT_ENM||' ['|| U.LO_DEPT_NO ||']' ")
                        .append("\t\tELSE '' END AS DISPLAY_DEPT, ")
                        .append("\tU.LO_BRANCH_NO AS BRANCH_NO, ")
                        .append("\tCASE WHEN U.LO_BRANCH_NM IS NOT NULL THEN U.LO_BRANCH_NM ||' ['|| U.LO_BRANCH_NO ||']' ")
                        .append("\t\tELSE '' END AS DISPLAY_BRANCH ")
                        .append("FROM FWCORE.EIP_USER U ")
                        .append("\tINNER JOIN FWCORE.FA_FACT F ON U.FACT_NO=F.FACT_NO ")
                        .append("WHERE U.IS_DISABLED='N' AND U.IS_STOPPAY='N' ")
                        .append("\tAND (U.FACT_NO =:FACT_NO OR :FACT_NO IS NULL) ")
                        .append("\tAND (U.LO_DEPT_NO=:DEPT_NO OR :DEPT_NO IS NULL) ")
                        .append("\tAND (U.LO_BRANCH_NO = :BRANCH_NO OR :BRANCH_NO IS NULL) ")
                        .append("\tAND (UPPER(U.NAME) LIKE '%'||UPPER(:NAME)||'%' ")
                        .append("\t\tOR UPPER(U.NAME_EN) LIKE '%'||UPPER(:NAME)||'%') ")
                        .append("\tAND UPPER(U.EMAIL) LIKE '%'||UPPER(:EMAIL)||'%' ")
                        .append("\tAND UPPER(U.LOGIN_ID) LIKE '%'||UPPER(:LOGIN_ID)||'%' ")
                        .append("\tAND NOT EXISTS ")
                        .append("\t\t(SELECT RU.* FROM FWCORE.EIP_ROLE_USER RU ")
                        .append("\t\t WHERE RU.ROLE_ID=:EXCLUDE_ROLE_ID ")
                        .append("\t\t\tAND ( RU.USER_ID = U.USER_ID ")
                        .append("\t\t\t\tOR ( U.FACT_NO = RU.FACT_NO ")
                        .append("\t\t\t\t\tAND ( RU.DEPT_NO IS NULL OR RU.DEPT_NO = U.LO_DEPT_NO )")
                        .append("\t\t\t\t\tAND ( RU.BRANCH_NO IS NULL OR RU.BRANCH_NO = U.LO_BRANCH_NO ) ) ) ) ")
                        .append(sqlExpress)
                        .append(" ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO,NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') ").toString();
                datas = dao.query(sql, args);
            }

            // The result list is handed back through the event; it stays empty only when the query
            // returns no rows.
            event.setResultEntities(datas);
        }

        @SuppressWarnings("unchecked")
        private String bindInList(Map args, String prefix, String values) {
            StringBuilder placeholders = new StringBuilder();
            // String.split drops trailing empty items, but an empty middle item such as "A,,B"
            // still binds an empty string.
            String[] items = values.split(",");
            for (int i = 0; i < items.length; i++) {
                String item = items[i].trim();
                // Accepts items already written as quoted SQL literals: outer single quotes are
                // stripped and doubled quotes collapsed, so "'O''Neil'" binds as O'Neil. Unquoted
                // items are bound as trimmed, and a lone "'" is left as it is because of the
                // length check.
                if (item.length() >= 2 && item.startsWith("'") && item.endsWith("'")) {
                    item = item.substring(1, item.length() - 1).replace("''", "'");
                }
                // The index suffix keeps names unique within one prefix; callers must give each
                // list a different prefix or later values would overwrite earlier entries in the
                // shared args map.
                String name = prefix + "_" + i;
                args.put(name, item);
                if (i > 0) {
                    placeholders.append(",");
                }
                placeholders.append(":").append(name);
            }
            return placeholders.toString();
        }
    }
}
