/*
 * Queries averaged host monitoring records by host, status and a pair of dates. It also finds the
 * hosts appearing in those records by a free-text string. Both go through named queries with
 * arguments in a fresh map.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.hibernate.BaseGenericDAOSupport;
import com.ixvito.eip.bean.MtHostInfo;
import com.ixvito.eip.bean.MtHostMonAvg;
import com.ixvito.eip.dao.MtHostMonAvgDAO;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MtHostMonAvgDAOImpl extends BaseGenericDAOSupport<MtHostMonAvg, Long>
    implements
      MtHostMonAvgDAO {

  @Override
  public List<MtHostMonAvg> queryByHostAndStatusAndDate(String hostId, String status,
      Date startDate, Date endDate) throws DAOException {
    Map args = new HashMap();
    args.put("hostId", hostId);
    args.put("status", status);
    // Both dates are put in the map even when null, so the query text decides how a missing date
    // is treated.
    args.put("startDate", startDate);
    args.put("endDate", endDate);

    return super.getNamedQueryResult("queryMtHostMonAvgByHostAndStatusAndDate", args);
  }

  @Override
  public List<MtHostInfo> queryMtHostInfoInMtHostMonAvgByQueryString(String queryString)
      throws DAOException {
    Map args = new HashMap();
    args.put("queryString", queryString);
    return super.getNamedQueryResult("queryMtHostInfoInMtHostMonAvgByQueryString", args);
  }
}
