package com.ixvito.eip.dao;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.EipUser;

import java.util.List;

/**
 * 人员DAO接口
 */
public interface EipUserDAO extends GenericDAO<EipUser, String> {

    /**
     * 新增用户时，使用此方法生成主键
     * @return 返回YYYY + 14位流水号
     * @throws DAOException 流水号已超过14位
     */
    public String generateId() throws DAOException;

    /**
     * 用于登入验证，仅仅查处启用的用户资料
     * @param loginId 用户登陆ID
     * @return
     * @throws DAOException
     */
    public EipUser findByLogin(String loginId) throws DAOException;

    /**
     * 根据登陆ID和密码查询用户
     * @param loginId 用户登陆ID
     * @param password 密码
     * @return 用户
     * @throws DAOException
     */
    public EipUser findByLoginAndPassword(String loginId, String password) throws DAOException;

    /**
     * 超管理的用户之查询计数
     * @param userId 使用者ID
     * @param factId 当前组织
     * @param deptId 部门编号(模糊查询)
     * @param groupId 用户组ID(多条件查询)
     * @param systemId 系统代码
     * @param loginId 登陆ID(模糊查询)
     * @param userName 用户名(模糊查询)
     * @param isDisabled 是否包含停用资料
     * @return int
     * @throws DAOException
     */
    public int queryEipUserCountBySuperMangaer(String userId, String factId, String deptId,
            String groupId, String systemId, String loginId, String userName, boolean isDisabled)
            throws DAOException;

    /**
     * 超管理的用户之查询
     * @param userId 使用者ID
     * @param factId 当前组织
     * @param deptId 部门编号(模糊查询)
     * @param groupId 用户组ID(多条件查询)
     * @param systemId 系统代码（多条件查询）
     * @param loginId 登陆ID(模糊查询)
     * @param userName 用户名(模糊查询)
     * @param isDisabled 是否启用
     * @param isIncludeDisabled 包含已停用的资料
     * @param sortField 排序栏位
     * @param strTrueFlag true查停用
     * @return List<EipUser>
     * @throws DAOException
     */
    public List<EipUser> queryEipUserBySuperMangaer(String userId, String factId, String deptId,
            String groupId, String systemId, String loginId, String userName, boolean isDisabled,
            boolean isIncludeDisabled, String sortField, boolean strTrueFlag) throws DAOException;
            
    /**查询所有无查询条件用户email集合
     * @param userId
     * @param factId
     * @param deptId
     * @param groupId
     * @param systemId
     * @param loginId
     * @param userName
     * @return
     * @throws DAOException
     */
    public List<EipUser> queryInactiveBySuperMangaer(String userId, String factId,
            String deptId, String groupId, String systemId, String loginId, String userName)
            throws DAOException;

    /**
     * 组织或部门管理者所辖之用户之查询计数
     * @param userId 使用者ID
     * @param factId 当前组织
     * @param deptId 部门编号(多条件查询)
     * @param groupId 用户组ID(多条件查询)
     * @param systemId 系统代码(多条件查询)
     * @param loginId 登陆ID(模糊查询)
     * @param userName 用户名(模糊查询)
     * @param strAndFlag 要查询的用户间以And串接("m1.","m2."...)
     * @param managerId 管理者ID
     * @param isDisabled 是否启用:全部查询为true false:只查询启用
     * @return int
     * @throws DAOException
     */
    public int queryEipUserCountByMangaer(String userId, String factId, String deptId,
            String groupId, String systemId, String loginId, String userName, String strAndFlag,
            String managerId, boolean isDisabled) throws DAOException;

    /**
     * 组织或部门管理者所辖之用户之查询
     * @param userId 使用者ID
     * @param factId 组织 不可为空
     * @param deptId 部门编号(多条件查询)
     * @param groupId 用户组ID(多条件查询)
     * @param systemId 系统代码(多条件查询)
     * @param loginId 登陆ID(模糊查询)
     * @param userName 用户名(模糊查询)
     * @param strAndFlag 要查询的用户间以And串接("m1.","m2."...)
     * @param managerId 管理者ID
     * @param roleId 包含已停用的资料
     * @param sortField 排序栏位
     * @param isDisabled 是否启用:全部查询为true false:只查询启用
     * @return List<EipUser>
     * @throws DAOException
     */
    public List<EipUser> queryEipUserByMangaer(String userId, String factId, String deptId,
            String groupId, String systemId, String loginId, String userName, String strAndFlag,
            String managerId, boolean roleId, String sortField, boolean isDisabled)
            throws DAOException;

    /**
     * 组织管理者所辖之用户之查询计数
     * @param managerId 管理者ID
     * @param factId 当前组织
     * @param deptId 部门编号(模糊查询)
     * @param groupIdWithOR 用户组ID(多条件查询)
     * @param systemIdWithOR 系统代码（多条件查询）
     * @param loginIdWithML 登陆ID(模糊查询)
     * @param userNameWithML 用户名(模糊查询)
     * @param strAndFlag 要查询的用户间以And串接("m1.","m2."...)
     * @param isIncludeDisabled 包含已停用的资料
     * @return
     * @throws DAOException
     */
    public int queryEipUserCountByFactMangaer(String managerId, String factId, String deptId,
            String groupIdWithOR, String systemIdWithOR, String loginIdWithML, String userNameWithML,
            String strAndFlag, boolean isIncludeDisabled) throws DAOException;

    /**
     * 组织管理者所辖之用户之查询
     * @param userId 使用者ID
     * @param factId  组织 不可为空
     * @param deptId 部门编号(模糊查询)
     * @param groupId 用户组ID(多条件查询)
     * @param systemId 系统代码(多条件查询)
     * @param loginId 登陆ID(模糊查询)
     * @param userName 用户名(模糊查询)
     * @param strAndFlag 要查询的用户间以And串接("m1.","m2."...)
     * @param isIncludeDisabled 包含已停用的资料
     * @param isDisabled 是否启用
     * @param sortField 排序栏位
     * @param strTrueFlag true查停用
     * @return
     * @throws DAOException
     */
    public List<EipUser> queryEipUserByFactMangaer(String userId, String factId, String deptId,
            String groupId, String systemId, String loginId, String userName, String strAndFlag,
            boolean isIncludeDisabled, boolean isDisabled, String sortField, boolean strTrueFlag)
            throws DAOException;

    /** 查询所有无查询条件用户email集合
     * @param userId
     * @param factId
     * @param deptId
     * @param groupId
     * @param systemId
     * @param loginId
     * @param userName
     * @param strAndFlag(m1,m2..)
     * @return
     * @throws DAOException
     */
    public List<EipUser> queryInactiveByFactMangaer(String userId, String factId, String deptId,
            String groupId, String systemId, String loginId, String userName, String strAndFlag)
            throws DAOException;

    /**
     * 查询某个组织中使用者所在的部门以及他下级的部门对应的用户计数
     * @param userId 使用者ID
     * @param factId 组织
     * @param deptId 部门:为空是则查当前部门及所有下级部门。非空时查此部及所有下级部门的非管理者
     * @param groupId 用户组ID
     * @param systemId 系统代码
     * @param loginId 登陆ID
     * @param userName 用户名
     * @param isDisabled 是否启用
     * @param strAndFlag 要查询的用户间以And串接("u1.","u2."...)
     * @param managerId 管理者ID
     * @param isIncludeDisabled 包含已停用的部门
     * @return
     * @throws DAOException
     */
    public int queryEipUserCountByDept(String userId, String factId, String deptId, String groupId,
            String systemId, String loginId, String userName, boolean isDisabled, String strAndFlag,
            String managerId, boolean isIncludeDisabled) throws DAOException;

    /**查询某个组织中使用者所在的部门以及他下级的部门心对应的用户资料
     * @param userId 使用者ID
     * @param factId 组织
     * @param deptId 部门
     * @param groupId 用户组ID
     * @param systemId 系统代码
     * @param loginId 登陆ID
     * @param userName 用户名
     * @param isDisabled 是否启用
     * @param strAndFlag 要查询的用户间以And串接("u1.","u2."...)
     * @param managerId 管理者ID
     * @param isIncludeDisabled 包含已停用的部门
     * @param sortField 排序栏位
     * @param strTrueFlag true查停用
     * @param limitStart 起始笔数
     * @param limitLast 结束笔数
     * @throws DAOException
     */
    public List<EipUser> queryEipUserByDept(String userId, String factId, String deptId,
            String groupId, String systemId, String loginId, String userName, boolean isDisabled,
            String strAndFlag, String managerId, boolean isIncludeDisabled, String sortField,
            boolean strTrueFlag, int limitStart, int limitLast) throws DAOException;

    /**
     * 判断账号是否存在
     * @param userId 用户ID
     * @param loginId 登陆代号
     * @return
     * @throws DAOException
     */
    public boolean isLoginIdExisted(String userId, String loginId) throws DAOException;
    
     /**
     * 根据中文名称或账号搜寻用户
     * @param nameOrLoginId 中文名称或登陆代号
     * @return
     * @throws DAOException
     */
    public List<EipUser> queryEipUserByNameAndLoginId(String nameOrLoginId) throws DAOException;
    
    // 根据部门ID查询用户
    public List<EipUser> queryEipUserByDeptId(String deptId)throws DAOException;

    /**根据当前组织新建一个状态为L的组织群组人员资料,并从此组织中找出未加入此组织的用户抓回来
     * @param factId 组织ID
     * @param deptId 部门ID
     * @param userId 用户ID
     * @param groupId 用户组ID
     * @return 人列表，可使用开关的
     * @throws DAOException
     */
    public List<EipUser> queryEipUserFromEipGroupCopyByFactIdAndDeptIdAndUserId(String factId, String deptId, String userId, String groupId)
            throws DAOException;

}
