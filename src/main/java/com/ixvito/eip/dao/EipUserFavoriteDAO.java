package com.ixvito.eip.dao;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.EipUserFavorite;

import java.util.List;

/**用户常用功能DAO接口
 */
public interface EipUserFavoriteDAO extends GenericDAO<EipUserFavorite, String> {

    /**
     * 生成主键 yyyy + 14位流水号
     */
    public String generateId() throws DAOException;

    /**
     * 取得当前用户设定的常用模块分类
     */
    public List<EipUserFavorite> queryUserFavoriteByUser(String userId) throws DAOException;

    /**
     * 取得系统分类底下菜单的设定数量，便于控制，排除系统分类本身
     */
    public Long getCountBySysMenu(String eipSysMenuId) throws DAOException;

    /**
     * 取得特定使用者之功能大项目录
     * 只取parentId='ROOT'
     * @param userId 使用者ID
     * @return
     * @throws DAOException
     */
    public List<EipUserFavorite> querUserFavoriteRootByUserId(String userId) throws DAOException;

    /**
     * 取得功能大项目录
     * 此处只取当前parentId下所有节点
     * @param parentId 父节点ID
     * @return
     * @throws DAOException
     */
    public List<EipUserFavorite> querUserFavoriteChildrenByparentId(String parentId) throws DAOException;

}
