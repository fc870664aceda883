package com.ixvito.eip.dao;

import com.ixvito.base.dao.BaseDAOFactory;
import com.ixvito.eip.dao.scheduling.ScDbconnDAO;
import com.ixvito.eip.dao.scheduling.ScDbconnExecDAO;
import com.ixvito.eip.dao.scheduling.ScDbconnExecHisDAO;
import com.ixvito.eip.dao.scheduling.ScNodeDAO;
import com.ixvito.eip.dao.scheduling.ScNodeExecDAO;
import com.ixvito.eip.dao.scheduling.ScNodeExecHisDAO;
import com.ixvito.eip.dao.scheduling.ScNodeParmDAO;
import com.ixvito.eip.dao.scheduling.ScNodeParmExecDAO;
import com.ixvito.eip.dao.scheduling.ScNodeParmExecHisDAO;
import com.ixvito.eip.dao.scheduling.ScNodePathDAO;
import com.ixvito.eip.dao.scheduling.ScNodePathExecDAO;
import com.ixvito.eip.dao.scheduling.ScNodePathExecHisDAO;
import com.ixvito.eip.dao.scheduling.ScRoutingDAO;
import com.ixvito.eip.dao.scheduling.ScRoutingExecDAO;
import com.ixvito.eip.dao.scheduling.ScRoutingExecHisDAO;
import com.ixvito.eip.dao.scheduling.ScRoutingOwnerDAO;
import com.ixvito.eip.dao.scheduling.ScRoutingOwnerHisDAO;
import com.ixvito.eip.dao.scheduling.ScRoutingRuntimeDAO;
import com.ixvito.eip.mailmodule.dao.MessageDAO;
import com.ixvito.eip.mailmodule.dao.SentLogDAO;

/**
 * DAO工厂接口类
 */
public interface DAOFactory extends BaseDAOFactory {

	/**
	 * 获取SDAO
	 * @return SDAO
	 */
	public SDAO getSDAO();

	/**
	 * 获取MessageDAO
	 * @return MessageDAO
	 */
	public MessageDAO getMessageDAO();

	/**
	 * 获取SentLogDAO
	 * @return SentLogDAO
	 */
	public SentLogDAO getSentLogDAO();

	/**
	 * 获取IDEncodeDAO
	 * @return IDEncodeDAO
	 */
	public IDEncodeDAO getIDEncodeDAO();

	/**
	 * 获取EipUserDAO
	 * @return EipUserDAO
	 */
	public EipUserDAO getEipUserDAO();

	/**
	 * 获取MtMonItemDAO
	 * @return MtMonItemDAO
	 */
	public MtMonItemDAO getMtMonItemDAO();

	/**
	 * 获取MtAlarmDAO
	 * @return MtAlarmDAO
	 */
	public MtAlarmDAO getMtAlarmDAO();

	/**
	 * 获取MtHostInfoDAO
	 * @return MtHostInfoDAO
	 */
	public MtHostInfoDAO getMtHostInfoDAO();

	/**
	 * 获取MtHostManagerDAO
	 * @return MtHostManagerDAO
	 */
	public MtHostManagerDAO getMtHostManagerDAO();

	/**
	 * 获取MtDbConnDAO
	 * @return MtDbConnDAO
	 */
	public MtDbConnDAO getMtDbConnDAO();

	/**
	 * 获取MtDbConnPoolDAO
	 * @return MtDbConnPoolDAO
	 */
	public MtDbConnPoolDAO getMtDbConnPoolDAO();

	/**
	 * 获取MtMonParmDAO
	 * @return MtMonParmDAO
	 */
	public MtMonParmDAO getMtMonParmDAO();

	/**
	 * 获取MtContactDAO
	 * @return MtContactDAO
	 */
	public MtContactDAO getMtContactDAO();

	/**
	 * 获取MtHostMonAvgDAO
	 * @return MtHostMonAvgDAO
	 */
	public MtHostMonAvgDAO getMtHostMonAvgDAO();

	/**
	 * 获取MtHostMonDetailDAO
	 * @return MtHostMonDetailDAO
	 */
	public MtHostMonDetailDAO getMtHostMonDetailDAO();

	/**
	 * 获取MtDbMonAvgDAO
	 * @return MtDbMonAvgDAO
	 */
	public MtDbMonAvgDAO getMtDbMonAvgDAO();

	/**
	 * 获取MtDbMonDetailDAO
	 * @return MtDbMonDetailDAO
	 */
	public MtDbMonDetailDAO getMtDbMonDetailDAO();

	/**
	 * 获取ScDbconnDAO
	 * @return ScDbconnDAO
	 */
	public ScDbconnDAO getScDbconnDAO();

	/**
	 * 获取ScDbconnExecDAO
	 * @return ScDbconnExecDAO
	 */
	public ScDbconnExecDAO getScDbconnExecDAO();

	/**
	 * 获取ScDbconnExecHisDAO
	 * @return ScDbconnExecHisDAO
	 */
	public ScDbconnExecHisDAO getScDbconnExecHisDAO();

	/**
	 * 获取ScNodeDAO
	 * @return ScNodeDAO
	 */
	public ScNodeDAO getScNodeDAO();

	/**
	 * 获取ScNodeExecDAO
	 * @return ScNodeExecDAO
	 */
	public ScNodeExecDAO getScNodeExecDAO();

	/**
	 * 获取ScNodeExecHisDAO
	 * @return ScNodeExecHisDAO
	 */
	public ScNodeExecHisDAO getScNodeExecHisDAO();

	/**
	 * 获取ScNodeParmDAO
	 * @return ScNodeParmDAO
	 */
	public ScNodeParmDAO getScNodeParmDAO();

	/**
	 * 获取ScNodeParmExecDAO
	 * @return ScNodeParmExecDAO
	 */
	public ScNodeParmExecDAO getScNodeParmExecDAO();

	/**
	 * 获取ScNodeParmExecHisDAO
	 * @return ScNodeParmExecHisDAO
	 */
	public ScNodeParmExecHisDAO getScNodeParmExecHisDAO();

	/**
	 * 获取ScNodePathDAO
	 * @return ScNodePathDAO
	 */
	public ScNodePathDAO getScNodePathDAO();

	/**
	 * 获取ScNodePathExecDAO
	 * @return ScNodePathExecDAO
	 */
	public ScNodePathExecDAO getScNodePathExecDAO();

	/**
	 * 获取ScNodePathExecHisDAO
	 * @return ScNodePathExecHisDAO
	 */
	public ScNodePathExecHisDAO getScNodePathExecHisDAO();

	/**
	 * 获取ScRoutingDAO
	 * @return ScRoutingDAO
	 */
	public ScRoutingDAO getScRoutingDAO();

	/**
	 * 获取ScRoutingExecDAO
	 * @return ScRoutingExecDAO
	 */
	public ScRoutingExecDAO getScRoutingExecDAO();

	/**
	 * 获取ScRoutingExecHisDAO
	 * @return ScRoutingExecHisDAO
	 */
	public ScRoutingExecHisDAO getScRoutingExecHisDAO();

	/**
	 * 获取ScRoutingOwnerDAO
	 * @return ScRoutingOwnerDAO
	 */
	public ScRoutingOwnerDAO getScRoutingOwnerDAO();

	/**
	 * 获取ScRoutingOwnerHisDAO
	 * @return ScRoutingOwnerHisDAO
	 */
	public ScRoutingOwnerHisDAO getScRoutingOwnerHisDAO();

	/**
	 * 获取ScRoutingRuntimeDAO
	 * @return ScRoutingRuntimeDAO
	 */
	public ScRoutingRuntimeDAO getScRoutingRuntimeDAO();
}
