package com.ixvito.eip.dao;

import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.EipFactSys;
import com.ixvito.eip.bean.EipFactSysId;

/**
 * 组织连带系统管理权DAO接口
 */
public interface EipFactSysDAO extends GenericDAO<EipFactSys, EipFactSysId> {

}
