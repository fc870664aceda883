package com.ixvito.eip.dao;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.Department;
import com.ixvito.eip.bean.DepartmentId;

import java.util.List;

/**
 * 组织部门DAO接口
 */
public interface DepartmentDAO extends GenericDAO<Department, DepartmentId> {
    /**
     * 根据weid当作管理者查询,返回我管理的
     * 如果有上级，则会返回上级所有部门
     */
    public List<Department> queryDepartmentBySuperManager(String userId, String weid, String factId, boolean itemIdIsZero) throws DAOException;

    /**
     * 根据weid当作系统管理,返回我管理的(factId)
     * 如果有上级，则会返回上级所有部门
     */
    public List<Department> queryDepartmentBySystemManager(String userId, String weid, String factId, String systemId, boolean itemIdIsZero) throws DAOException;

    /**
     * 根据weid当作部门管理,返回我管理的(factId)
     * 如果有上级，则会返回上级所有部门
     */
    public List<Department> queryDepartmentByManager(String userId, String weid, String factId, String systemId, boolean itemIdIsZero) throws DAOException;

    /**
     * 是否存在生至码
     * @param factId 组织编号
     * @param departmentNo 生至码
     * @param superDeptId 上级部门
     * @param itemId 修正次数
     * @return
     */
    public boolean isDeptNoExistedByFactIdAndDeptNoAndDeptIdAndItemId(String factId, String departmentNo, String superDeptId, Integer itemId) throws DAOException;

    /**
     * 生至主键
     * @return
     */
    public String generateId() throws DAOException;

    /**
     * 根据 部门编号 查询有效的部门 简小
     * @param deptId
     * @return
     */
    public Department queryDepartmentByDeptIdEnable(String deptId) throws DAOException;

    /**
     * 根据 部门编号 查询有效的及将生效的脏资料 简小
     * @param deptId
     * @return
     */
    public Department queryDeptmentByDeptIdEnableOrWillBeEnable(String deptId) throws DAOException;

    /**
     * 根据 部门编号 查询最大的修正次数
     * @param deptId
     * @return
     */
    public Integer queryMaxItemIdByDeptId(String deptId) throws DAOException;

    /**
     * 根据 部门编号 查询推修正的即将生效的部门资料 (itemid=0)
     * @param deptId
     * @return Department
     */
    public Department queryUpdDeptmentByDeptId(String deptId) throws DAOException;

    /**
     * 根据 部门编号 查询历史的部门
     * @param deptId
     * @return List<Department>
     */
    public List<Department> queryHistoryDeptmentByDeptId(String deptId) throws DAOException;

	/**
	 * 根据组织编码和部门名称查询相关部门
	 * @param factId 组织编码
	 * @param deptName 部门名称
	 * @return List<Department> 部门列表
	 * @throws DAOException
	 */
	public List<Department> queryByFactIdDeptName(String factId,String deptName)
			throws DAOException;
}
