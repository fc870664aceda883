/*
 * Manages monitoring parameter records. Keys are generated by the ID encoding DAO for MT_MONPARM's
 * MONPARM_NO column. Searches by host number, monitor type, item description and a disabled flag
 * run through one named query.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.hibernate.BaseGenericDAOSupport;
import com.ixvito.eip.bean.MtMonParm;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.dao.DAOHelper;
import com.ixvito.eip.dao.MtMonParmDAO;

import java.util.HashMap;
import java.util.List;

public class MtMonParmDAOImpl extends BaseGenericDAOSupport<MtMonParm, String>
    implements
      MtMonParmDAO {

  @Override
  public String generateId() throws DAOException {
    // The encode version is read from SysConf on each call and passed along with the table and
    // column names that identify the key sequence.
    String newId = DAOHelper.getDAOF().getIDEncodeDAO().generateId("MT_MONPARM",
        "MONPARM_NO", SysConf.getIdEncodeVer());
    return newId;
  }

  @Override
  public List<MtMonParm> queryByHostNameAndTypeAndMonItemDescAndDisabled(String hostNo,
      String monitorType, String monItemDesc, boolean includeDisabled) throws DAOException {

    HashMap args = new HashMap();
    args.put("hostNo", hostNo);
    args.put("monitorType", monitorType);
    args.put("monItemDesc", monItemDesc);
    args.put("includeDisabled", includeDisabled);

    return super.getNamedQueryResult(
        "queryMtMonParmByHostNameAndTypeAndMonItemDescAndDisabled", args);
  }
}
