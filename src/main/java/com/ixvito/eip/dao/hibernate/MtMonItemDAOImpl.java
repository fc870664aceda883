/*
 * Manages monitoring item definitions. New keys come from the ID encoding DAO for MT_MONITEM's
 * MONITEM_NO column. Searches by type, description, schema path and a disabled flag go through one
 * named query.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.hibernate.BaseGenericDAOSupport;
import com.ixvito.eip.bean.MtMonItem;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.dao.DAOHelper;
import com.ixvito.eip.dao.MtMonItemDAO;

import java.util.HashMap;
import java.util.List;

public class MtMonItemDAOImpl extends BaseGenericDAOSupport<MtMonItem, String>
    implements MtMonItemDAO {

  @Override
  synchronized public String generateId() throws DAOException {
    String newId = DAOHelper.getDAOF().getIDEncodeDAO().generateId("MT_MONITEM",
        "MONITEM_NO", SysConf.getIdEncodeVer());
    return newId;
  }

  @Override
  public List<MtMonItem> queryMtMonItemByTypeAndMonItemDescAndSchemaPath(String monitorType,
      String monItemDesc, String schemaPath, boolean includeDisabled) throws DAOException {

    HashMap args = new HashMap();
    args.put("monitorType", monitorType);
    args.put("monItemDesc", monItemDesc);
    args.put("schemaPath", schemaPath);
    args.put("includeDisabled", includeDisabled);

    return super.getNamedQueryResult("queryMtMonItemByTypeAndMonItemDescAndSchemaPath", args);
  }
}
