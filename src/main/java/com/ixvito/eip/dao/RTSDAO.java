package com.ixvito.eip.dao;

import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.RTS;

/**即時資訊的Hibernate存取物件*/
public interface RTSDAO extends GenericDAO<RTS, String> {

}
