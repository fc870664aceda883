/*
 * Reads and deletes contact links between monitoring parameters and users. The two reads pass
 * named arguments to named queries. The delete runs an inline bulk HQL statement over a user's
 * contacts for one host.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.hibernate.BaseGenericDAOSupport;
import com.ixvito.base.util.MapUtils;
import com.ixvito.eip.bean.MtContact;
import com.ixvito.eip.dao.MtContactDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MtContactDAOImpl extends BaseGenericDAOSupport<MtContact, String>
    implements MtContactDAO {

  @Override
  public List<MtContact> queryByMonParmId(String monParmId) throws DAOException {

    HashMap args = new HashMap();
    args.put("monParmId", monParmId);

    return super.getNamedQueryResult("queryMtContactByMonParmId", args);
  }

  @Override
  public MtContact queryByMonParmIdAndUserId(String monParmId, String userId) throws DAOException {

    Map args = new HashMap();
    args.put("monParmId", monParmId);
    args.put("userId", userId);

    // The unique result is cast to MtContact, so the named query must select that entity type.
    return (MtContact) super.getUniqueNamedQueryResult("queryMtContactByMonParmIdAndUserId", args);
  }

  @Override
  public int deleteContactByHostAndUserId(final String hostId, final String userId) throws DAOException {

    // The exists subquery limits deletion to contacts whose monitoring parameter belongs to the
    // given host. The count returned by executeUpdate is passed back unchanged.
    final int count = super.executeUpdate(
        "delete from MtContact m where m.id.contactUserId=:userId and exists "
            + "(from MtMonParm p\twhere p.hostInfo.id=:hostId and p.id=m.id.monParm.id )",
        MapUtils.newHashMap(new Object[]{"userId", userId, "hostId", hostId}));
    return count;
  }
}
