/*
 * Stores database connection records. New keys come from the shared ID encoding DAO for the
 * MT_DBCONN table's DBCONN_NO column, and searches bind their filter arguments by name to one
 * named query.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.hibernate.BaseGenericDAOSupport;
import com.ixvito.eip.bean.MtDbConn;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.dao.DAOHelper;
import com.ixvito.eip.dao.MtDbConnDAO;

import java.util.HashMap;
import java.util.List;

public class MtDbConnDAOImpl extends BaseGenericDAOSupport<MtDbConn, String>
    implements MtDbConnDAO {

  @Override
  public String generateId() throws DAOException {
    // The encode version is read from SysConf at each call, so changing that setting changes the
    // format of keys generated afterwards.
    String newId = DAOHelper.getDAOF().getIDEncodeDAO().generateId("MT_DBCONN", "DBCONN_NO",
        SysConf.getIdEncodeVer());
    return newId;
  }

  @Override
  public List<MtDbConn> queryByApNameAndDbTypeAndDbIpAndDbNameAndDbDescAndDisabled(String hostNo,
      String dbType, String dbIp, String dbName, String dbDesc, boolean includeDisabled)
      throws DAOException {

    HashMap args = new HashMap();
    args.put("hostNo", hostNo);
    args.put("dbType", dbType);
    args.put("dbIp", dbIp);
    args.put("dbName", dbName);
    args.put("dbDesc", dbDesc);
    // The boolean is autoboxed into the map, so the named query receives a Boolean for
    // includeDisabled.
    args.put("includeDisabled", includeDisabled);

    return super.getNamedQueryResult(
        "queryMtDbConnByApNameAndDbTypeAndDbIpAndDbNameAndDbDescAndDisabled", args);
  }
}
