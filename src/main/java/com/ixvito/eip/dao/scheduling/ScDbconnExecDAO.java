package com.ixvito.eip.dao.scheduling;

import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.scheduling.ScDbconnExec;
import com.ixvito.eip.bean.scheduling.ScDbconnExecId;

/**
 * 所有dbconnexec相关表的dao共用的接口
 * */
public interface ScDbconnExecDAO extends
		GenericDAO<ScDbconnExec, ScDbconnExecId> {

}
