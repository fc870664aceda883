/*
 * Manages connection pool records. Keys are generated through the shared ID encoding DAO for
 * MT_DBCONNPOOL's CONNPOOL_NO column. Lookups by host and connection number, or by account, go
 * through named queries with parameters bound by name.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.hibernate.BaseGenericDAOSupport;
import com.ixvito.eip.bean.MtDbConnPool;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.dao.DAOHelper;
import com.ixvito.eip.dao.MtDbConnPoolDAO;

import java.util.HashMap;
import java.util.List;

public class MtDbConnPoolDAOImpl extends BaseGenericDAOSupport<MtDbConnPool, String>
    implements MtDbConnPoolDAO {

  @Override
  public String generateId() throws DAOException {
    // The ID encoding DAO is fetched from DAOHelper on every call and given the encode version
    // currently set in SysConf.
    String newId = DAOHelper.getDAOF().getIDEncodeDAO().generateId("MT_DBCONNPOOL",
        "CONNPOOL_NO", SysConf.getIdEncodeVer());
    return newId;
  }

  @Override
  public List<MtDbConnPool> queryByHostInfoNoAndDbConnNo(String hostInfoNo, String dbConnNo)
      throws DAOException {

    HashMap args = new HashMap();
    args.put("hostInfoNo", hostInfoNo);
    args.put("dbConnNo", dbConnNo);
    return super.getNamedQueryResult("queryMtDbConnPoolByHostInfoNoAndDbConnNo", args);
  }

  @Override
  public List<MtDbConnPool> queryByAccount(String account) throws DAOException {

    HashMap args = new HashMap();
    args.put("account", account);
    return super.getNamedQueryResult("queryMtDbConnPoolByAccount", args);
  }
}
