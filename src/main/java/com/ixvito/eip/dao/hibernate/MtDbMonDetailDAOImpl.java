/*
 * Fetches database monitoring detail rows, either by the ID of their average record or from a
 * start date. Each fetch runs a named query with one bound parameter.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.hibernate.BaseGenericDAOSupport;
import com.ixvito.eip.bean.MtDbMonDetail;
import com.ixvito.eip.dao.MtDbMonDetailDAO;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MtDbMonDetailDAOImpl extends BaseGenericDAOSupport<MtDbMonDetail, String>
    implements MtDbMonDetailDAO {

  @Override
  public List<MtDbMonDetail> queryByDbAvgId(long dbAvgId) throws DAOException {
    Map args = new HashMap();
    // The primitive long is autoboxed to a Long before it is put in the map.
    args.put("dbAvgId", dbAvgId);

    return super.getNamedQueryResult("queryMtDbMonDetailByDbAvgId", args);
  }

  @Override
  public List<MtDbMonDetail> queryByDate(Date startDate) throws DAOException {
    Map args = new HashMap();
    args.put("startDate", startDate);

    return super.getNamedQueryResult("queryMtDbMonDetailByDate", args);
  }
}
