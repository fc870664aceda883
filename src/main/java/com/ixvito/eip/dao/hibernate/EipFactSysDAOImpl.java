/*
 * A generic Hibernate DAO for EipFactSys records, with all of its behaviour inherited from
 * GenericDAOSupport.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.eip.bean.EipFactSys;
import com.ixvito.eip.bean.EipFactSysId;
import com.ixvito.eip.dao.EipFactSysDAO;

public class EipFactSysDAOImpl extends GenericDAOSupport<EipFactSys, EipFactSysId> implements EipFactSysDAO {

}
