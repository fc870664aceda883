/*
 * Issues sequential string ids from rules stored in IDEncode rows for each table, and lists those
 * rules by table. generateId takes a lock per table, column and version, loads the rule, and
 * derives the next id from the rule's date pattern, number pattern and last issued id. It then
 * saves the new LAST_ID and commits before releasing the lock. Callers for the same key are
 * therefore serialized, while different keys run in parallel.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.hibernate.BaseGenericDAOSupport;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.util.StringUtils;
import com.ixvito.eip.bean.IDEncode;
import com.ixvito.eip.dao.DAOHelper;
import com.ixvito.eip.dao.IDEncodeDAO;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IDEncodeDAOImpl extends BaseGenericDAOSupport<IDEncode, String> implements IDEncodeDAO {

	private static final Logger log = LoggerFactory.getLogger(IDEncodeDAOImpl.class);

	/**
	 * 依IDEncode table中tableName,colName,idVer的編碼規則產生新的ID<br>
	 * 格式為ID_NAME-ID_YM-ID_NUMBER-ID_VER，ID_YM為日期格式，ID_NUMBER為流水號格式<br>
	 * LAST_ID記錄最後產生的ID
	 * 
	 * @param tableName
	 * @param colName
	 * @param idVer
	 * @return 新的ID
	 * @throws DAOException 未定義編碼規則或更新失敗時
	 */
	@Override
	public String generateId(String tableName, String colName, String idVer) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("tableName", tableName);
		args.put("colName", colName);
		args.put("idVer", idVer);

		// 每組tableName,colName,idVer各用一個lock物件
		String lockObj;
		// lockObjs is a plain HashMap, so every read and write of it happens inside this block,
		// which is synchronized on the map.
		synchronized (lockObjs) {
			String lockKey = tableName + "," + colName + "," + idVer;
			lockObj = lockObjs.get(lockKey);
			if (lockObj == null) {
				// The key string stored here is the same instance that later calls get back for
				// that key, so all threads for one key lock a single object.
				lockObjs.put(lockKey, lockKey);
				lockObj = lockKey;
			}
		}
		String newId = null;
		// Lookup, increment and save all happen under this lock, so two callers for the same key
		// cannot read the same LAST_ID.
		synchronized (lockObj) {
			IDEncode bean = super.getUniqueNamedQueryResult("queryIDEncodeByTableAndColumnAndVer", args);
			if (bean == null) {
				String msg = StringUtils.format("未定義[{}.{} {}]欄位的編碼規則", tableName, colName, idVer);
				throw new DAOException(msg);
			}
			String currId = bean.getLastId();
			// 若沒有已存在的currId或是year-mm已變，就從1開始
			SimpleDateFormat sdf = new SimpleDateFormat(bean.getIdYM());
			DecimalFormat df = new DecimalFormat(bean.getIdNumber());
			String currYM = sdf.format(new Date());
			if (StringUtils.isBlank(currId)) {
				newId = getNewId(bean, currYM, df);
			} else {
				// 取得現有流水號資訊中的年月
				String[] codes = currId.split("-", -1);
				// Split with limit -1 keeps empty parts. LAST_ID is read as
				// name-period-number-version, so the id name and the formatted period must contain
				// no hyphen or the parts shift.
				if (currYM.equals(codes[1])) {
					// 年月份相同，從流水號中取出現在編號
					int currNo = Integer.parseInt(codes[2], 10);
					newId = bean.getIdName() + "-" + currYM + "-" + df.format(currNo + +1) + "-" + bean.getIdVer();
				} else {
					newId = getNewId(bean, currYM, df);
				}
			}
			// 更新IDEncode資料
			bean.setLastId(newId);
			try {
				super.update(bean);
				// Committed right away so the new LAST_ID is stored before the lock is released;
				// on failure the factory rolls back and the exception is rethrown.
				DAOHelper.getDAOF().commit();
			} catch (DAOException e) {
				DAOHelper.getDAOF().rollback();
				throw e;
			}
		}
		return newId;
	}

	private String getNewId(IDEncode bean, String currYM, DecimalFormat df) {
		String newId;
		// Numbering restarts at 1 through the number pattern, so pattern 0000 gives 0001.
		newId = bean.getIdName() + "-" + currYM + "-" + df.format(1) + "-" + bean.getIdVer();
		return newId;
	}

	/**
	 * Static, so the lock map is shared by every instance; entries are never removed, leaving one
	 * for each distinct key ever used.
	 */
	static private Map<String, String> lockObjs = new HashMap<String, String>();

	@Override
	public List<IDEncode> queryByTableName(final String tableName, boolean includeDisabled) throws DAOException {

		Map<String, Object> args = new HashMap<String, Object>();
		args.put("tableName", tableName);
		args.put("includeDisabled", includeDisabled);
		// includeDisabled is bound alongside the table name, so the named query decides whether
		// disabled rules are listed.
		List<IDEncode> menus = super.getNamedQueryResult("queryIDEncodeByTable", args);
		return menus;

	}
}
