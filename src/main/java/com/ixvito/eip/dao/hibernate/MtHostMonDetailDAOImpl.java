/*
 * Reads host monitoring detail rows by average ID or by start date. It also derives two flags for
 * a host from a page of status rows returned by a named query.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.hibernate.BaseGenericDAOSupport;
import com.ixvito.eip.bean.MtHostMonDetail;
import com.ixvito.eip.dao.MtHostMonDetailDAO;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MtHostMonDetailDAOImpl extends BaseGenericDAOSupport<MtHostMonDetail, Long>
    implements
      MtHostMonDetailDAO {

  @Override
  public List<MtHostMonDetail> queryByAvg(Long avgId) throws DAOException {
    Map args = new HashMap();
    args.put("avgId", avgId);

    return super.getNamedQueryResult("queryMtHostMonDetailByAvg", args);
  }

  @Override
  public List<MtHostMonDetail> queryByDate(Date startDate) throws DAOException {
    Map args = new HashMap();
    args.put("startDate", startDate);

    return super.getNamedQueryResult("queryMtHostMonDetailByDate", args);
  }

  @Override
  public boolean[] isBusyByHostNo(String hostNo) throws DAOException {
    Map args = new HashMap();
    args.put("hostNo", hostNo);
    // Each returned row is read as an array whose first two columns hold the flag values compared
    // against "N".
    List<Object[]> result = super.getPagingNamedQueryResult("queryHostStatusByHostNo", args, 1, 3);
    // Each flag starts true and becomes false once any row has "N" in its column. For example,
    // rows (Y, N) and (Y, Y) give {true, false}.
    boolean[] rtn = new boolean[]{true, true};
    for (Object[] cols : result) {
      if ("N".equals(cols[0])) {
        rtn[0] = false;
      }
      if ("N".equals(cols[1])) {
        rtn[1] = false;
      }
    }
    // A host with no status rows yields {false, false} instead of the initial {true, true}.
    if (result.isEmpty()) {
      rtn[1] = false;
      rtn[0] = false;
    }
    return rtn;
  }

}
