/*
 * Maintains monitored host records. It issues new host keys from the shared ID encoding DAO,
 * searches hosts through named queries, and answers whether a host name or IP already exists. The
 * existence checks take a host ID alongside the value. How that ID affects the count is set by the
 * count queries.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.hibernate.BaseGenericDAOSupport;
import com.ixvito.eip.bean.MtHostInfo;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.dao.DAOHelper;
import com.ixvito.eip.dao.MtHostInfoDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MtHostInfoDAOImpl extends BaseGenericDAOSupport<MtHostInfo, String>
    implements MtHostInfoDAO {

  @Override
  public String generateId() throws DAOException {
    String newId = DAOHelper.getDAOF().getIDEncodeDAO().generateId("MT_HOSTINFO",
        "HOSTINFO_NO", SysConf.getIdEncodeVer());
    return newId;
  }

  @Override
  public List<MtHostInfo> queryByTypeAndNameAndIp(String type, String hostName, String hostIp,
      boolean includeDisabled) throws DAOException {

    Map args = new HashMap();
    args.put("type", type);
    args.put("hostName", hostName);
    args.put("hostIp", hostIp);
    args.put("includeDisabled", includeDisabled);

    return super.getNamedQueryResult("queryMtHostInfoByTypeAndNameAndIp", args);
  }

  @Override
  public boolean isHostNameExisted(String hostName, String hostId) throws DAOException {

    final Map args = new HashMap();
    args.put("hostName", hostName);
    args.put("hostId", hostId);

    // The unique result is cast to Long and unboxed, so the count query must yield a single
    // non-null number. Any count above zero means the name exists; for example, 1 returns true and
    // 0 returns false.
    long count = (Long) super.getUniqueNamedQueryResult("queryMtHostInfoCountByHostName", args);
    if (count > 0) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean isHostIPExisted(String hostIp, String hostId) throws DAOException {

    final Map args = new HashMap();
    args.put("hostIp", hostIp);
    args.put("hostId", hostId);

    // Same rule as the name check, applied to the IP count query: a count of 2 gives true, 0 gives
    // false.
    long count = (Long) super.getUniqueNamedQueryResult("queryMtHostInfoCountByHostIp", args);
    if (count > 0) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void deleteAllHostRelationData(MtHostInfo bean) {
  }

  @Override
  public List<MtHostInfo> queryByTypeAndName(String type, String name) throws DAOException {
    HashMap args = new HashMap();
    args.put("type", type);
    args.put("name", name);
    return super.getNamedQueryResult("queryMtHostInfoByTypeAndName", args);
  }
}
