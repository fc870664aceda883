/*
 * Declares data access for EipUserWidget records, adding String id generation and a lookup of the
 * widget rows tied to one user id.
 */
package com.ixvito.eip.dao;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.EipUserWidget;

import java.util.List;

public interface EipUserWidgetDAO extends GenericDAO<EipUserWidget, String> {

    public String generateId() throws DAOException;

    public List<EipUserWidget> queryUserWidgetByUser(String userId) throws DAOException;

}
