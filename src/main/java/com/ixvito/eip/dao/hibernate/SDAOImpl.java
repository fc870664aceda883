/*
 * Exposes the inherited query helpers for ad hoc HQL and native SQL, with named arguments passed
 * as a map. Each method delegates directly to one superclass method and returns its result
 * unchanged.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.bean.BaseBean;
import com.ixvito.base.dao.DAOException;
import com.ixvito.eip.dao.SDAO;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class SDAOImpl extends GenericDAOSupport<BaseBean, Serializable>
    implements
      SDAO {

  @Override
  public Object getByHQL(String hql, Map arg) throws DAOException {
    return super.getUniqueResult(hql, arg);
  }

  @Override
  public Object getBySQL(String sql, Map arg, Map entityMap) throws DAOException {
    // The SQL, its arguments and the entity map all go to the native query helper as given.
    return super.getUniqueNativeQueryResult(sql, arg, entityMap);
  }

  @Override
  public List queryByHQL(String hql, Map arg) throws DAOException {
    return super.getQueryResult(hql, arg);
  }

  @Override
  public List queryByHQL(String hql, Map arg, int firstResult, int maxResults) throws DAOException {
    // firstResult and maxResults are passed through unchanged to the paging helper.
    return super.getPagingQueryResult(hql, arg, firstResult, maxResults);
  }

}
