/*
 * Adds no methods of its own; RTS entities with String keys get only the inherited generic DAO
 * operations.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.eip.bean.RTS;
import com.ixvito.eip.dao.RTSDAO;

public class RTSDAOImpl extends GenericDAOSupport<RTS, String> implements
		RTSDAO {

}
