package com.ixvito.eip.dao;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.EipGroup;
import com.ixvito.eip.bean.EipUser;
import com.ixvito.eip.bean.EipWidget;

import java.util.List;

/**
 * Keyed by String, the type generateId returns. Which query to use depends on the caller's role.
 * The super-manager and manager queries both take userId, systemId and isExact in that order. Only
 * the manager query also filters by widgetName. Relation counts come back as a boxed Long. Some
 * lookups return EipGroup or EipUser rather than widgets. Keep the argument order: several String
 * parameters sit side by side, and the compiler cannot catch a swap.
 */
public interface EipWidgetDAO extends GenericDAO<EipWidget, String> {

    /**
     * The new id is a String, matching this DAO's key type. It can fail with DAOException.
     */
    public String generateId() throws DAOException;
	
	/**
	 * 依登入者為EIP超級管理者，依條件查詢。
	 * @param userId 使用者帳號
	 * @param systemId 系統名稱。<code>null</code> 或<code>""</code>表示查詢所有系統。
	 * @param isExact 是否為精確比對
	 * @return
	 * @throws DAOException
	 */
	public List<EipWidget> queryEipWidgetBySuperManager(String userId
            , String systemId, boolean isExact) throws DAOException;

	/**
	 * 依登入者為EIP系統管理者，依條件查詢。
	 * @param userId 使用者帳號
	 * @param systemId 系統名稱。<code>null</code> 或<code>""</code>表示查詢所有系統。
	 * @param isExact 是否為精確比對
	 * @return
	 * @throws DAOException
	 */
    public List<EipWidget> queryEipWidgetByManager(String userId
            , String systemId, boolean isExact, String widgetName) throws DAOException;

    /**<pre>
     * 依userId取得User實體；更進一步取得所有權限的系統下，所有可用的Widget
     * @param userId {@link EipUser}.id
     */
    public List<EipWidget> queryAvailableWidgetBySuperManager(String userId) throws DAOException;
    
    /**
     * <pre>
     * 依userId取得User實體；更進一步取得群組此系統下，所有可用的Widget
     * @param userId {@link EipUser}.id
     */
    public List<EipWidget> queryAvailableWidgetByUser(String userId) throws DAOException;

    /**
     * 依widgetId取得Eip_Webpage_Widget_info中的筆數
     * @param widgetId
     * @return
     * @throws DAOException
     */
    public Long getRelationCountByWidget(String widgetId) throws DAOException;

    /**
        * 依widgetName、systemName、顯示對象，查詢出所有EipGroup
        * @param systemName
        * @param pub
        * @param widgetName
     * @param uesrId
        * @return
        * @throws DAOException
        */
    public List<EipGroup> queryEipGroupByNameAndSystem(String systemName, String pub,
            String widgetName, String uesrId) throws DAOException;

    /**
        * 依WidgetId查詢全部可使用widget的EipUser(有指定群組)
        * @param widgetId
        * @return
        * @throws DAOException
        */
    public List<EipUser> queryAllLimitEipUserByEipWidget(String widgetId) throws DAOException;

    /**取得登入者可使用的Widget*/
    public List<EipWidget> queryEipWidgetByUserId(String userId) throws DAOException;

    /**
     * 依GroupId、SystemId做查詢
     * @param groupId
     * @param systemId 
     * @return
     * @throws DAOException
     */
    public List<EipWidget> queryEipWidgetByGroupIdAndSystemId(String groupId, String systemId) throws DAOException;
}
