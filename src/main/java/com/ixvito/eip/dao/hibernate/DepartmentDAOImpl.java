package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.eip.bean.Department;
import com.ixvito.eip.bean.DepartmentId;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.dao.DAOHelper;
import com.ixvito.eip.dao.DepartmentDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Named queries used here are looked up by string name; renaming a query in the mapping without
 * updating these strings fails only at call time.
 */
public class DepartmentDAOImpl extends GenericDAOSupport<Department, DepartmentId> implements DepartmentDAO {
	private static final Logger log = LoggerFactory.getLogger(DepartmentDAOImpl.class);

	/**
	 * 
	 * @see com.ixvito.eip.dao.DepartmentDAO#generateId()
	 */
	@Override
	public synchronized String generateId() throws DAOException {
		// The table and column names select which id sequence is advanced; synchronized serialises
		// callers within this instance only.
		String newId = DAOHelper.getDAOF().getIDEncodeDAO().generateId("EIP_DEPT", "DEPT_ID", SysConf.getIdEncodeVer());
		return newId;
	}

	/**
	 * 判断在同一个公司下部别代码是否被使用
	 * 
	 * @param factId
	 *            公司Id
	 * @param deptNo
	 *            部别代码
	 * @param deptId
	 *            部门Id
	 * @param itemId
	 *            itemId
	 * @return 如果此部别代码已被使用，就返回true,否则，返回false
	 * @throws DAOException
	 * @see com.ixvito.eip.dao.DepartmentDAO#isDeptNoExistedByFactIdAndDeptNoAndDeptIdAndItemId(java.lang.String, java.lang.String, java.lang.String, java.lang.Integer)
	 */
	@Override
	public boolean isDeptNoExistedByFactIdAndDeptNoAndDeptIdAndItemId(String factId, String deptNo, String deptId, Integer itemId) throws DAOException {
		// Keys must match the named query's parameter names exactly, including case.
		Map args = new HashMap();
		args.put("deptId", deptId);
		args.put("itemId", itemId);
		args.put("deptNo", deptNo);
		args.put("factId", factId);
		// The cast assumes the query returns a count as Long; a null result would throw
		// NullPointerException on unboxing.
		if ((Long) super.getUniqueNamedQueryResult("isDeptNoExistedByFactIdAndDeptNoAndDeptIdAndItemId", args) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 根据DEPT_ID获取启用中的部门信息
	 * 
	 * @param deptId
	 *            部门Id
	 * @return Department对象
	 * @throws DAOException
	 * @see com.ixvito.eip.dao.DepartmentDAO#queryDepartmentByDeptIdEnable(java.lang.String)
	 */
	@Override
	public Department queryDepartmentByDeptIdEnable(String deptId) throws DAOException {
		Map args = new HashMap();
		args.put("deptId", deptId);

		// Returns the single match or null; more than one enabled row for a deptId is an error
		// from the unique-result lookup.
		return (Department) super.getUniqueNamedQueryResult("queryDepartmentByDeptIdEnable", args);
	}

	/**
	 * 根据DEPT_ID获取启用中或未来将启用的部门信息
	 * 
	 * @param deptId
	 *            部门Id
	 * @return Department对象
	 * @throws DAOException
	 * @see com.ixvito.eip.dao.DepartmentDAO#queryDeptmentByDeptIdEnableOrWillBeEnable(java.lang.String)
	 */
	@Override
	public Department queryDeptmentByDeptIdEnableOrWillBeEnable(String deptId) throws DAOException {
		Map args = new HashMap();
		args.put("deptId", deptId);

		// The Java method name says Deptment but the query name says Department; keep both strings
		// as they are when editing.
		return (Department) super.getUniqueNamedQueryResult("queryDepartmentByDeptIdEnableOrWillBeEnable", args);
	}

	/**
	 * 超级管理员按部门编号、部门名称、公司名称查询部门
	 * 
	 * @param deptNO
	 *            部门编号
	 * @param deptName
	 *            部门名称
	 * @param factName
	 *            公司名称
	 * @param includeDisabled
	 *            包含停用部门
	 * @return 部门对象列表
	 * @throws DAOException
	 * @see com.ixvito.eip.dao.DepartmentDAO#queryDepartmentBySuperManager(java.lang.String, java.lang.String, java.lang.String, boolean)
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public List<Department> queryDepartmentBySuperManager(String deptNO, String deptName, String factName, boolean includeDisabled) throws DAOException {
		Map args = new HashMap();
		args.put("deptNO", deptNO);
		args.put("deptName", deptName);
		args.put("factName", factName);
		// includeDisabled is passed as a Boolean object, so the query must compare it as a
		// parameter rather than rely on Java-side filtering.
		args.put("includeDisabled", includeDisabled);

		// The same parameter set serves three role variants; only the system and manager queries
		// add userId to scope results.
		return super.getNamedQueryResult("queryDepartmentBySuperManager", args);
	}

	/**
	 * 系统管理员按部门编号、部门名称、公司名称查询部门
	 * 
	 * @param userId
	 *            用户工号
	 * @param deptNO
	 *            部门编号
	 * @param deptName
	 *            部门名称
	 * @param factName
	 *            公司名称
	 * @param includeDisabled
	 *            包含停用部门
	 * @return 部门对象列表
	 * @throws DAOException
	 * @see com.ixvito.eip.dao.DepartmentDAO#queryDepartmentBySystemManager(java.lang.String, java.lang.String, java.lang.String, java.lang.String, boolean)
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public List<Department> queryDepartmentBySystemManager(String userId, String deptNO, String deptName, String factName, boolean includeDisabled) throws DAOException {
		Map args = new HashMap();
		args.put("userId", userId);
		args.put("deptNO", deptNO);
		args.put("deptName", deptName);
		args.put("factName", factName);
		args.put("includeDisabled", includeDisabled);

		return super.getNamedQueryResult("queryDepartmentBySystemManager", args);
	}

	/**
	 * 管理人按部门编号、部门名称、公司名称查询部门
	 * 
	 * @param userId
	 *            用户工号
	 * @param deptNO
	 *            部门编号
	 * @param deptName
	 *            部门名称
	 * @param factName
	 *            公司名称
	 * @param includeDisabled
	 *            包含停用部门
	 * @return 部门对象列表
	 * @throws DAOException
	 * @see com.ixvito.eip.dao.DepartmentDAO#queryDepartmentByManager(java.lang.String, java.lang.String, java.lang.String, java.lang.String, boolean)
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public List<Department> queryDepartmentByManager(String userId, String deptNO, String deptName, String factName, boolean includeDisabled) throws DAOException {
		Map args = new HashMap();
		args.put("userId", userId);
		args.put("deptNO", deptNO);
		args.put("deptName", deptName);
		args.put("factName", factName);
		args.put("includeDisabled", includeDisabled);

		return super.getNamedQueryResult("queryDepartmentByManager", args);
	}

	/**
	 * 根据公司Id和部门名称查询部门
	 * 
	 * @param factId
	 *            公司Id
	 * @param deptName
	 *            部门名称
	 * @return 部门对象列表
	 * @throws DAOException
	 * @see com.ixvito.eip.dao.DepartmentDAO#queryByFactIdDeptName(java.lang.String, java.lang.String)
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public List<Department> queryByFactIdDeptName(String factId, String deptName) throws DAOException {
		Map args = new HashMap();
		args.put("factId", factId);
		args.put("deptName", deptName);
		// The query name mentions Disabled although no flag is passed, so any disabled filtering
		// is fixed inside the query.
		return super.getNamedQueryResult("queryDepartmentByFactIdandDeptNameandDisabled", args);
	}

	/**
	 * Returns null when the deptId has no rows, so callers computing the next itemId must handle
	 * null before adding 1.
	 */
	@Override
	public Integer queryMaxItemIdByDeptId(String deptId) throws DAOException {
		Map args = new HashMap();
		args.put("deptId", deptId);
		// The cast requires the query to yield Integer; a Long from an aggregate would throw
		// ClassCastException.
		Integer maxItemId = (Integer) super.getUniqueNamedQueryResult("queryMaxItemIdByDeptId", args);
		return maxItemId;
	}

	/**
	 * 根据DEPT_ID获取异动未更新部门信息
	 * 
	 * @param deptId
	 *            部门Id
	 * @return Department对象
	 * @throws DAOException
	 * @see com.ixvito.eip.dao.DepartmentDAO#queryUpdDeptmentByDeptId(java.lang.String)
	 */
	@Override
	public Department queryUpdDeptmentByDeptId(String deptId) throws DAOException {
		Map args = new HashMap();
		args.put("deptId", deptId);

		// Fetches the pending, not yet applied change for the department; unique-result rules
		// allow at most one.
		return (Department) super.getUniqueNamedQueryResult("queryUpdDeptmentByDeptId", args);
	}

	/**
	 * 根据DEPT_ID获取异动更新部门信息
	 * 
	 * @param deptId
	 *            部门Id
	 * @return Department对象列表
	 * @throws DAOException
	 * @see com.ixvito.eip.dao.DepartmentDAO#queryHistoryDeptmentByDeptId(java.lang.String)
	 */
	@Override
	public List<Department> queryHistoryDeptmentByDeptId(String deptId) throws DAOException {
		Map args = new HashMap();
		args.put("deptId", deptId);

		// Returns every applied change for the department, possibly an empty list.
		return super.getNamedQueryResult("queryHistoryDeptmentByDeptId", args);
	}

}
