/*
 * Queries aggregated database monitoring records and the hosts that appear in them. Both methods
 * place their arguments in a fresh map and run a named query through the inherited support. Which
 * arguments act as filters is decided by the named query.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.hibernate.BaseGenericDAOSupport;
import com.ixvito.eip.bean.MtDbMonAvg;
import com.ixvito.eip.bean.MtHostInfo;
import com.ixvito.eip.dao.MtDbMonAvgDAO;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MtDbMonAvgDAOImpl extends BaseGenericDAOSupport<MtDbMonAvg, String>
    implements MtDbMonAvgDAO {

  @Override
  public List<MtDbMonAvg> queryByApNameAndStatusAndDbIpAndDbNameAndDbAccountAndDate(String hostId,
      String status, String dbIp, String dbName, String dbAccount, Date dateS, Date dateE)
      throws DAOException {

    Map args = new HashMap();
    args.put("hostId", hostId);
    args.put("status", status);
    args.put("dbIp", dbIp);
    args.put("dbName", dbName);
    args.put("dbAccount", dbAccount);
    // The two dates go in as separate parameters, dateS and dateE. How they limit the range is set
    // in the query text.
    args.put("dateS", dateS);
    args.put("dateE", dateE);

    return super.getNamedQueryResult(
        "queryMtDbMonAvgByApNameAndStatusAndDbIpAndDbNameAndDbAccountAndDate", args);

  }

  @Override
  public List<MtHostInfo> queryMtHostInfoInMtDbMonAvgByQueryString(String queryString)
      throws DAOException {
    Map args = new HashMap();
    // The search text is bound as given; no wildcards or trimming are added here.
    args.put("queryString", queryString);
    return super.getNamedQueryResult("queryMtHostInfoInMtDbMonAvgByQueryString", args);
  }
}
