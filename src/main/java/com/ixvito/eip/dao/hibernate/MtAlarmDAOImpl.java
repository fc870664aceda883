/*
 * Looks up alarm records and the hosts they refer to. Each method puts its arguments in a fresh
 * map keyed by parameter name and runs a named query through the inherited generic DAO support.
 * The class has no fields, so calls share no state. The filtering logic lives in the named
 * queries, not here.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.eip.bean.MtAlarm;
import com.ixvito.eip.bean.MtHostInfo;
import com.ixvito.eip.dao.MtAlarmDAO;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MtAlarmDAOImpl extends GenericDAOSupport<MtAlarm, Long>
    implements MtAlarmDAO {

  @Override
  public List<MtAlarm> queryMtAlarmByQueryCondition(String hostInfoNo,
      String monitorType, String monitemDesc, String alarmMk, Date monitorTimeSt,
      Date monitorTimeEnd) throws DAOException {

    // The map keys must match the parameter names declared in the named query, because the
    // arguments are bound by those names.
    HashMap args = new HashMap();
    args.put("hostInfoNo", hostInfoNo);
    args.put("monitorType", monitorType);
    args.put("monitemDesc", monitemDesc);
    args.put("alarmMk", alarmMk);
    args.put("monitorTimeSt", monitorTimeSt);
    args.put("monitorTimeEnd", monitorTimeEnd);

    return super.getNamedQueryResult("queryMtAlarmByQueryCondition", args);
  }

  @Override
  public List<String> queryHostByHostNameAndIP(String hostNameOrIP) throws DAOException {

    HashMap args = new HashMap();
    args.put("hostNameOrIP", hostNameOrIP);

    return super.getNamedQueryResult("queryHostByHostNameAndIP", args);
  }

  @Override
  public List<MtHostInfo> queryMtHostInfoInMtAlarmByQueryString(String queryString)
      throws DAOException {

    Map args = new HashMap();
    args.put("queryString", queryString);

    return super.getNamedQueryResult("queryMtHostInfoInMtAlarmByQueryString", args);
  }
}
