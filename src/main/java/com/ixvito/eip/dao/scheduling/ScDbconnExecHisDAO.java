package com.ixvito.eip.dao.scheduling;

import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.scheduling.ScDbconnExecHis;
import com.ixvito.eip.bean.scheduling.ScDbconnExecHisId;

/**
 * 所有dbconnexechis相关表的dao共用的接口
 * */
public interface ScDbconnExecHisDAO extends
		GenericDAO<ScDbconnExecHis, ScDbconnExecHisId> {

}
