/*
 * Supplies the Hibernate-backed implementation of each DAO interface declared by DAOFactory,
 * building on BaseDAOFactoryImpl. Each getter passes a concrete implementation class to the
 * inherited getInstance and casts the result to the matching interface. Callers therefore depend
 * only on the interfaces, while object creation and any reuse stay in the base class. The getters
 * keep no state of their own and need no call order. Implementations come from this package, the
 * scheduling hibernate subpackage and the mail module's hibernate package, and each getter must
 * pair an interface with a class that implements it.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.dao.hibernate.BaseDAOFactoryImpl;
import com.ixvito.eip.dao.DAOFactory;
import com.ixvito.eip.dao.EipUserDAO;
import com.ixvito.eip.dao.IDEncodeDAO;
import com.ixvito.eip.dao.MtAlarmDAO;
import com.ixvito.eip.dao.MtContactDAO;
import com.ixvito.eip.dao.MtDbConnDAO;
import com.ixvito.eip.dao.MtDbConnPoolDAO;
import com.ixvito.eip.dao.MtDbMonAvgDAO;
import com.ixvito.eip.dao.MtDbMonDetailDAO;
import com.ixvito.eip.dao.MtHostInfoDAO;
import com.ixvito.eip.dao.MtHostManagerDAO;
import com.ixvito.eip.dao.MtHostMonAvgDAO;
import com.ixvito.eip.dao.MtHostMonDetailDAO;
import com.ixvito.eip.dao.MtMonItemDAO;
import com.ixvito.eip.dao.MtMonParmDAO;
import com.ixvito.eip.dao.SDAO;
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
import com.ixvito.eip.dao.scheduling.hibernate.ScDbconnDAOImpl;
import com.ixvito.eip.dao.scheduling.hibernate.ScDbconnExecDAOImpl;
import com.ixvito.eip.dao.scheduling.hibernate.ScDbconnExecHisDAOImpl;
import com.ixvito.eip.dao.scheduling.hibernate.ScNodeDAOImpl;
import com.ixvito.eip.dao.scheduling.hibernate.ScNodeExecDAOImpl;
import com.ixvito.eip.dao.scheduling.hibernate.ScNodeExecHisDAOImpl;
import com.ixvito.eip.dao.scheduling.hibernate.ScNodeParmDAOImpl;
import com.ixvito.eip.dao.scheduling.hibernate.ScNodeParmExecDAOImpl;
import com.ixvito.eip.dao.scheduling.hibernate.ScNodeParmExecHisDAOImpl;
import com.ixvito.eip.dao.scheduling.hibernate.ScNodePathDAOImpl;
import com.ixvito.eip.dao.scheduling.hibernate.ScNodePathExecDAOImpl;
import com.ixvito.eip.dao.scheduling.hibernate.ScNodePathExecHisDAOImpl;
import com.ixvito.eip.dao.scheduling.hibernate.ScRoutingDAOImpl;
import com.ixvito.eip.dao.scheduling.hibernate.ScRoutingExecDAOImpl;
import com.ixvito.eip.dao.scheduling.hibernate.ScRoutingExecHisDAOImpl;
import com.ixvito.eip.dao.scheduling.hibernate.ScRoutingOwnerDAOImpl;
import com.ixvito.eip.dao.scheduling.hibernate.ScRoutingOwnerHisDAOImpl;
import com.ixvito.eip.dao.scheduling.hibernate.ScRoutingRuntimeDAOImpl;
import com.ixvito.eip.mailmodule.dao.MessageDAO;
import com.ixvito.eip.mailmodule.dao.SentLogDAO;
import com.ixvito.eip.mailmodule.dao.hibernate.MessageDAOImpl;
import com.ixvito.eip.mailmodule.dao.hibernate.SentLogDAOImpl;

/** 
 * Hibernate DAOFactory 实现类<br>
 * 把新增的DAO实现放到此处
 */
public class DAOFactoryImpl extends BaseDAOFactoryImpl implements DAOFactory {
	/**
	 * The mail module's DAOs are served by this same factory, with their implementations imported
	 * from the mail module's hibernate package.
	 */
	@Override
	public MessageDAO getMessageDAO() {
		// The cast is checked at run time, so the class passed to getInstance must implement
		// MessageDAO; otherwise a ClassCastException is thrown here.
		return (MessageDAO) super.getInstance(MessageDAOImpl.class);
	}

	@Override
	public SentLogDAO getSentLogDAO() {
		return (SentLogDAO) super.getInstance(SentLogDAOImpl.class);
	}

	/**
	 * SDAOImpl is not imported, and neither is any implementation used from here down to
	 * getMtDbMonDetailDAO, so they all resolve to classes in this same package.
	 */
	@Override
	public SDAO getSDAO() {
		return (SDAO) super.getInstance(SDAOImpl.class);
	}

	/**
	 * EipGroupDAOImpl.generateId reaches its ID generator through getIDEncodeDAO on the factory it
	 * gets from DAOHelper, so this getter sits on the path of every new group ID.
	 */
	@Override
	public IDEncodeDAO getIDEncodeDAO() {
		return (IDEncodeDAO) super.getInstance(IDEncodeDAOImpl.class);
	}

	@Override
	public EipUserDAO getEipUserDAO() {
		return (EipUserDAO) super.getInstance(EipUserDAOImpl.class);
	}

	/**
	 * The Mt getters below share one two-step body: pass the implementation class, then cast to
	 * the interface. A new DAO is added by declaring its getter in DAOFactory and repeating that
	 * body here.
	 */
	@Override
	public MtMonItemDAO getMtMonItemDAO() {
		return (MtMonItemDAO) super.getInstance(MtMonItemDAOImpl.class);
	}

	@Override
	public MtAlarmDAO getMtAlarmDAO() {
		return (MtAlarmDAO) super.getInstance(MtAlarmDAOImpl.class);
	}

	@Override
	public MtHostInfoDAO getMtHostInfoDAO() {
		return (MtHostInfoDAO) super.getInstance(MtHostInfoDAOImpl.class);
	}

	@Override
	public MtHostManagerDAO getMtHostManagerDAO() {
		return (MtHostManagerDAO) super.getInstance(MtHostManagerDAOImpl.class);
	}

	/**
	 * The connection DAO and the connection pool DAO are separate interfaces with separate
	 * implementation classes, so each has its own getter.
	 */
	@Override
	public MtDbConnDAO getMtDbConnDAO() {
		return (MtDbConnDAO) super.getInstance(MtDbConnDAOImpl.class);
	}

	@Override
	public MtDbConnPoolDAO getMtDbConnPoolDAO() {
		return (MtDbConnPoolDAO) super.getInstance(MtDbConnPoolDAOImpl.class);
	}

	@Override
	public MtMonParmDAO getMtMonParmDAO() {
		return (MtMonParmDAO) super.getInstance(MtMonParmDAOImpl.class);
	}

	@Override
	public MtContactDAO getMtContactDAO() {
		return (MtContactDAO) super.getInstance(MtContactDAOImpl.class);
	}

	/**
	 * Host and database monitoring data each come in an Avg and a Detail variant, with one getter
	 * per variant, four in all up to getMtDbMonDetailDAO.
	 */
	@Override
	public MtHostMonAvgDAO getMtHostMonAvgDAO() {
		return (MtHostMonAvgDAO) super.getInstance(MtHostMonAvgDAOImpl.class);
	}

	@Override
	public MtHostMonDetailDAO getMtHostMonDetailDAO() {
		return (MtHostMonDetailDAO) super.getInstance(MtHostMonDetailDAOImpl.class);
	}

	@Override
	public MtDbMonAvgDAO getMtDbMonAvgDAO() {
		return (MtDbMonAvgDAO) super.getInstance(MtDbMonAvgDAOImpl.class);
	}

	@Override
	public MtDbMonDetailDAO getMtDbMonDetailDAO() {
		return (MtDbMonDetailDAO) super.getInstance(MtDbMonDetailDAOImpl.class);
	}

	/**
	 * From here on each interface comes from the scheduling package and its implementation from
	 * the scheduling hibernate subpackage, so each pair must be kept in step across the two
	 * packages.
	 */
	@Override
	public ScDbconnDAO getScDbconnDAO() {
		return (ScDbconnDAO) super.getInstance(ScDbconnDAOImpl.class);
	}

	/**
	 * Dbconn, Node, NodeParm, NodePath and Routing each have a base, an Exec and an ExecHis
	 * getter.
	 */
	@Override
	public ScDbconnExecDAO getScDbconnExecDAO() {
		return (ScDbconnExecDAO) super.getInstance(ScDbconnExecDAOImpl.class);
	}

	@Override
	public ScDbconnExecHisDAO getScDbconnExecHisDAO() {
		return (ScDbconnExecHisDAO) super.getInstance(ScDbconnExecHisDAOImpl.class);
	}

	@Override
	public ScNodeDAO getScNodeDAO() {
		return (ScNodeDAO) super.getInstance(ScNodeDAOImpl.class);
	}

	@Override
	public ScNodeExecDAO getScNodeExecDAO() {
		return (ScNodeExecDAO) super.getInstance(ScNodeExecDAOImpl.class);
	}

	@Override
	public ScNodeExecHisDAO getScNodeExecHisDAO() {
		return (ScNodeExecHisDAO) super.getInstance(ScNodeExecHisDAOImpl.class);
	}

	@Override
	public ScNodeParmDAO getScNodeParmDAO() {
		return (ScNodeParmDAO) super.getInstance(ScNodeParmDAOImpl.class);
	}

	@Override
	public ScNodeParmExecDAO getScNodeParmExecDAO() {
		return (ScNodeParmExecDAO) super.getInstance(ScNodeParmExecDAOImpl.class);
	}

	@Override
	public ScNodeParmExecHisDAO getScNodeParmExecHisDAO() {
		return (ScNodeParmExecHisDAO) super.getInstance(ScNodeParmExecHisDAOImpl.class);
	}

	@Override
	public ScNodePathDAO getScNodePathDAO() {
		return (ScNodePathDAO) super.getInstance(ScNodePathDAOImpl.class);
	}

	@Override
	public ScNodePathExecDAO getScNodePathExecDAO() {
		return (ScNodePathExecDAO) super.getInstance(ScNodePathExecDAOImpl.class);
	}

	@Override
	public ScNodePathExecHisDAO getScNodePathExecHisDAO() {
		return (ScNodePathExecHisDAO) super.getInstance(ScNodePathExecHisDAOImpl.class);
	}

	@Override
	public ScRoutingDAO getScRoutingDAO() {
		return (ScRoutingDAO) super.getInstance(ScRoutingDAOImpl.class);
	}

	@Override
	public ScRoutingExecDAO getScRoutingExecDAO() {
		return (ScRoutingExecDAO) super.getInstance(ScRoutingExecDAOImpl.class);
	}

	@Override
	public ScRoutingExecHisDAO getScRoutingExecHisDAO() {
		return (ScRoutingExecHisDAO) super.getInstance(ScRoutingExecHisDAOImpl.class);
	}

	/**
	 * The Owner family has only a base and a His variant, and Runtime has a single getter, so not
	 * every scheduling name has an Exec counterpart.
	 */
	@Override
	public ScRoutingOwnerDAO getScRoutingOwnerDAO() {
		return (ScRoutingOwnerDAO) super.getInstance(ScRoutingOwnerDAOImpl.class);
	}

	@Override
	public ScRoutingOwnerHisDAO getScRoutingOwnerHisDAO() {
		return (ScRoutingOwnerHisDAO) super.getInstance(ScRoutingOwnerHisDAOImpl.class);
	}

	@Override
	public ScRoutingRuntimeDAO getScRoutingRuntimeDAO() {
		// The class declares no fields, so all instance handling for every getter is left to
		// BaseDAOFactoryImpl.getInstance.
		return (ScRoutingRuntimeDAO) super.getInstance(ScRoutingRuntimeDAOImpl.class);
	}

}
