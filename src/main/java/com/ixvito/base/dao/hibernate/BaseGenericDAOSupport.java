/*
 * Implements GenericDAO and query helpers on the per-thread Hibernate Session kept by
 * BaseDAOFactoryImpl. Writes (create, update, delete, executeUpdate) fetch the session with
 * forWrite true, which opens a unit of work that lasts until the factory commits or rolls back.
 * Reads go through sessionForRead and call endRead in a finally block, which closes the session
 * only when no unit of work is open. Hibernate RuntimeExceptions are rethrown as DAOException.
 * Writes never call endRead.
 */
package com.ixvito.base.dao.hibernate;

import com.ixvito.base.bean.BaseBean;
import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.engine.spi.EntityKey;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;

/**
 * Hibernate 實體 DAO 的基底: 基本存取與具名/HQL/原生 SQL 查詢.
 * <p>
 * 使用目前執行緒的 Session (見 {@link BaseDAOFactoryImpl}); 變更由 DAO 工廠的 commit() 提交.
 * 查詢參數為 Map (名稱 -&gt; 值), 值為 Collection 時當作參數清單 (in (:p)).
 * 工作單元中的讀取會先寫出並清空 Session, 所以查詢總是取得資料庫的最新狀態.
 * Hibernate 的錯誤都包成 DAOException.
 *
 * @param <T> 實體
 * @param <PK> 實體的主鍵
 */
public abstract class BaseGenericDAOSupport<T extends BaseBean, PK extends Serializable> implements GenericDAO<T, PK> {

	/**
	 * Resolved lazily by getEntityClass and reused afterwards; concurrent first calls compute the
	 * same class.
	 */
	private Class<T> entityClass;

	/**
	 * 由子類別的泛型宣告找出 T 的類別 (可經過中間的泛型子類別, 如 GenericDAOSupport&lt;T,PK&gt;)
	 */
	@SuppressWarnings("unchecked")
	protected Class<T> getEntityClass() {
		if (entityClass == null) {
			// Maps each type variable of each superclass to the type that the class below it bound
			// it to.
			Map<TypeVariable<?>, Type> bindings = new HashMap<TypeVariable<?>, Type>();
			Class<?> c = getClass();
			while (c != null && c != BaseGenericDAOSupport.class) {
				Type sup = c.getGenericSuperclass();
				if (sup instanceof ParameterizedType) {
					ParameterizedType pt = (ParameterizedType) sup;
					Class<?> raw = (Class<?>) pt.getRawType();
					TypeVariable<?>[] vars = raw.getTypeParameters();
					Type[] args = pt.getActualTypeArguments();
					for (int i = 0; i < vars.length; i++) {
						Type arg = args[i];
						// Example: UserDAO extends GenericDAOSupport<User,String>, which extends
						// BaseGenericDAOSupport<T,PK>. The first pass binds GenericDAOSupport's T
						// to User. The second pass finds T, follows the binding to User, and binds
						// BaseGenericDAOSupport's T to User.
						while (arg instanceof TypeVariable && bindings.containsKey(arg)) {
							arg = bindings.get(arg);
						}
						bindings.put(vars[i], arg);
					}
				}
				c = c.getSuperclass();
			}
			Type t = bindings.get(BaseGenericDAOSupport.class.getTypeParameters()[0]);
			if (t instanceof ParameterizedType) {
				// A parameterized argument such as Foo<X> reduces to its raw class Foo.
				t = ((ParameterizedType) t).getRawType();
			}
			// If T is still a type variable, for example on a raw subclass, BaseBean is used. The
			// factory's anonymous BaseGenericDAOSupport<BaseBean, Serializable> binds BaseBean
			// explicitly.
			entityClass = t instanceof Class ? (Class<T>) t : (Class<T>) BaseBean.class;
		}
		return entityClass;
	}

	/**
	 * 讀取用的 Session; 在工作單元中先寫出尚未送出的變更 (仍在同一交易內), 再清空 Session.
	 * 讀取結束時要呼叫 BaseDAOFactoryImpl.endRead().
	 */
	private static Session sessionForRead() {
		Session session = BaseDAOFactoryImpl.currentSession(false);
		if (BaseDAOFactoryImpl.isWriting()) {
			// Flushing sends pending SQL inside the same transaction so that the query sees it.
			// Clearing makes results load fresh, but it also detaches entities loaded earlier in
			// the unit of work: later edits to them are not written unless update is called.
			session.flush();
			session.clear();
		}
		return session;
	}

	/**
	 * 寫入 (或重新載入) entity 用的 Session. Session 中若已有同主鍵的另一個實例 (先前載入的),
	 * 先寫出再移除它, 讓傳入的實例成為 Session 中的那一個.
	 */
	private static Session sessionFor(Object entity, boolean forWrite) {
		Session session = BaseDAOFactoryImpl.currentSession(forWrite);
		if (!session.contains(entity)) {
			SessionImplementor si = (SessionImplementor) session;
			// The persister is resolved from the entity's own class. An unmapped class throws, and
			// callers wrap that in DAOException.
			EntityPersister persister = si.getEntityPersister(null, entity);
			Serializable id = persister.getIdentifier(entity, si);
			if (id != null) {
				EntityKey key = si.generateEntityKey(id, persister);
				Object other = si.getPersistenceContext().getEntity(key);
				if (other != null && other != entity) {
					session.flush();
					// The older instance's pending changes are written first. It is then evicted
					// so that update or delete can attach the passed instance without clashing on
					// the same key.
					session.evict(other);
				}
			}
		}
		return session;
	}

	@Override
	public void create(T entity) throws DAOException {
		try {
			// save assigns the id according to the mapping and schedules the insert. The row
			// reaches the database at the next flush or commit.
			BaseDAOFactoryImpl.currentSession(true).save(entity);
		} catch (RuntimeException e) {
			throw new DAOException(e);
		}
	}

	@Override
	public void update(T entity) throws DAOException {
		try {
			Session session = sessionFor(entity, true);
			// An entity already attached is tracked by dirty checking, so only a detached one
			// needs update to reattach it.
			if (!session.contains(entity)) {
				session.update(entity);
			}
		} catch (RuntimeException e) {
			throw new DAOException(e);
		}
	}

	@Override
	public void delete(T entity) throws DAOException {
		try {
			sessionFor(entity, true).delete(entity);
		} catch (RuntimeException e) {
			throw new DAOException(e);
		}
	}

	/**
	 * 重新載入 entity 的狀態, 連同它的集合及其 many-to-one 實體的集合
	 */
	@Override
	public void refresh(Object entity) throws DAOException {
		try {
			// forWrite is false, so no unit of work is opened. Outside one, endRead closes the
			// session and the entity ends detached, with its collections loaded.
			Session session = sessionFor(entity, false);
			session.refresh(entity);
			SessionImplementor si = (SessionImplementor) session;
			EntityPersister persister = si.getEntityPersister(null, entity);
			org.hibernate.type.Type[] types = persister.getPropertyTypes();
			Object[] values = persister.getPropertyValues(entity);
			for (int i = 0; i < types.length; i++) {
				if (types[i].isCollectionType()) {
					// Collections are initialized now so they can be read after the session
					// closes.
					Hibernate.initialize(values[i]);
				} else if (types[i].isEntityType() && values[i] != null) {
					// many-to-one 的實體之集合也載入 (如收件人所屬郵件的附件)
					Object owner = Hibernate.unproxy(values[i]);
					EntityPersister ownerPersister = si.getEntityPersister(null, owner);
					org.hibernate.type.Type[] ownerTypes = ownerPersister.getPropertyTypes();
					Object[] ownerValues = ownerPersister.getPropertyValues(owner);
					for (int j = 0; j < ownerTypes.length; j++) {
						if (ownerTypes[j].isCollectionType()) {
							Hibernate.initialize(ownerValues[j]);
						}
					}
				}
			}
		} catch (RuntimeException e) {
			throw new DAOException(e);
		} finally {
			BaseDAOFactoryImpl.endRead();
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public T findByPK(PK id) throws DAOException {
		try {
			// get returns null when no row has that id.
			return (T) sessionForRead().get(getEntityClass(), id);
		} catch (RuntimeException e) {
			throw new DAOException(e);
		} finally {
			BaseDAOFactoryImpl.endRead();
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <E> List<E> getAllEntities(Class<E> entityClass) throws DAOException {
		try {
			// Queries by the fully qualified class name, so the result type is entityClass, not T.
			return sessionForRead().createQuery("from " + entityClass.getName()).list();
		} catch (RuntimeException e) {
			throw new DAOException(e);
		} finally {
			BaseDAOFactoryImpl.endRead();
		}
	}

	/**
	 * 設定查詢參數; Collection 的值設為參數清單.
	 * 參數名稱不分大小寫 (MapUtils.newHashMap 的 MapBean 把 key 轉成大寫).
	 */
	private static void setParameters(Query query, Map params) {
		if (params == null) {
			return;
		}
		Set<String> declared = query.getParameterMetadata().getNamedParameterNames();
		for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			String name = (String) entry.getKey();
			// Falls back to a case-insensitive match. Example: key "DEPTID" from a MapBean fills
			// :deptId. A name matching nothing is passed on unchanged.
			if (!declared.contains(name)) {
				for (String d : declared) {
					if (d.equalsIgnoreCase(name)) {
						name = d;
						break;
					}
				}
			}
			Object value = entry.getValue();
			if (value instanceof Collection) {
				// A Collection expands to a parameter list, as in "in (:ids)".
				query.setParameterList(name, (Collection) value);
			} else {
				query.setParameter(name, value);
			}
		}
	}

	private Query namedQuery(String name, Map params) {
		// The caller must call endRead afterwards, because this opens or reuses the read session;
		// each public query method does so in finally.
		Query query = sessionForRead().getNamedQuery(name);
		setParameters(query, params);
		return query;
	}

	private Query hqlQuery(String hql, Map params) {
		Query query = sessionForRead().createQuery(hql);
		setParameters(query, params);
		return query;
	}

	/**
	 * 原生 SQL 查詢; entities 的值為實體類別時以 addEntity(別名, 類別) 對應 {別名.*},
	 * 為 Hibernate Type 或其他類別時以 addScalar(別名, 型態) 取純量.
	 */
	private NativeQuery nativeQuery(String sql, Map params, Map entities) {
		Session session = sessionForRead();
		NativeQuery query = session.createNativeQuery(sql);
		// Each alias becomes a returned column or entity in the map's iteration order. With
		// several entries each row is an Object[] in that order, so a LinkedHashMap keeps
		// positions predictable.
		if (entities != null) {
			SessionImplementor si = (SessionImplementor) session;
			for (Iterator it = entities.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				String alias = (String) entry.getKey();
				Object value = entry.getValue();
				if (value instanceof org.hibernate.type.Type) {
					query.addScalar(alias, (org.hibernate.type.Type) value);
				} else if (isEntity(si, (Class<?>) value)) {
					query.addEntity(alias, (Class<?>) value);
				} else {
					// Any other Class is mapped to Hibernate's basic type for it. A value that is
					// neither a Type nor a Class fails the cast, and that failure becomes
					// DAOException.
					query.addScalar(alias, si.getFactory().getTypeHelper().basic((Class<?>) value));
				}
			}
		}
		setParameters(query, params);
		return query;
	}

	private static boolean isEntity(SessionImplementor si, Class<?> c) {
		try {
			// The lookup throws for a class that has no mapping, and that exception is what makes
			// this return false.
			si.getFactory().getMetamodel().entityPersister(c);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * 具名查詢
	 */
	protected List getNamedQueryResult(String name, Map params) throws DAOException {
		try {
			return namedQuery(name, params).list();
		} catch (RuntimeException e) {
			throw new DAOException(e);
		} finally {
			BaseDAOFactoryImpl.endRead();
		}
	}

	/**
	 * 具名查詢的唯一結果; 查無資料時為 null
	 */
	@SuppressWarnings("unchecked")
	protected <E> E getUniqueNamedQueryResult(String name, Map params) throws DAOException {
		try {
			// uniqueResult throws when more than one row matches, and that is rethrown as
			// DAOException.
			return (E) namedQuery(name, params).uniqueResult();
		} catch (RuntimeException e) {
			throw new DAOException(e);
		} finally {
			BaseDAOFactoryImpl.endRead();
		}
	}

	/**
	 * 具名查詢的一頁; firstResult 由 0 起算, maxResults 為筆數
	 */
	protected List getPagingNamedQueryResult(String name, Map params, int firstResult, int maxResults) throws DAOException {
		try {
			// Example: firstResult 20 with maxResults 10 returns the 21st to 30th rows in query
			// order.
			return namedQuery(name, params).setFirstResult(firstResult).setMaxResults(maxResults).list();
		} catch (RuntimeException e) {
			throw new DAOException(e);
		} finally {
			BaseDAOFactoryImpl.endRead();
		}
	}

	/**
	 * HQL 查詢
	 */
	protected List getQueryResult(String hql, Map params) throws DAOException {
		try {
			return hqlQuery(hql, params).list();
		} catch (RuntimeException e) {
			throw new DAOException(e);
		} finally {
			BaseDAOFactoryImpl.endRead();
		}
	}

	/**
	 * HQL 查詢的一頁; firstResult 由 0 起算, maxResults 為筆數
	 */
	protected List getPagingQueryResult(String hql, Map params, int firstResult, int maxResults) throws DAOException {
		try {
			return hqlQuery(hql, params).setFirstResult(firstResult).setMaxResults(maxResults).list();
		} catch (RuntimeException e) {
			throw new DAOException(e);
		} finally {
			BaseDAOFactoryImpl.endRead();
		}
	}

	/**
	 * HQL 查詢的唯一結果; 查無資料時為 null
	 */
	@SuppressWarnings("unchecked")
	protected <E> E getUniqueResult(String hql, Map params) throws DAOException {
		try {
			return (E) hqlQuery(hql, params).uniqueResult();
		} catch (RuntimeException e) {
			throw new DAOException(e);
		} finally {
			BaseDAOFactoryImpl.endRead();
		}
	}

	/**
	 * 原生 SQL 查詢
	 *
	 * @param entities 別名 -&gt; 實體類別 (對應 SQL 中的 {別名.*})
	 */
	protected List getNativeQueryResult(String sql, Map params, Map entities) throws DAOException {
		try {
			return nativeQuery(sql, params, entities).list();
		} catch (RuntimeException e) {
			throw new DAOException(e);
		} finally {
			BaseDAOFactoryImpl.endRead();
		}
	}

	/**
	 * 原生 SQL 查詢的唯一結果; 查無資料時為 null
	 *
	 * @param types 別名 -&gt; 實體類別或結果型態
	 */
	@SuppressWarnings("unchecked")
	protected <E> E getUniqueNativeQueryResult(String sql, Map params, Map types) throws DAOException {
		try {
			return (E) nativeQuery(sql, params, types).uniqueResult();
		} catch (RuntimeException e) {
			throw new DAOException(e);
		} finally {
			BaseDAOFactoryImpl.endRead();
		}
	}

	/**
	 * @return 具名查詢的 HQL 字串
	 */
	protected String getNamedQueryString(String name) {
		// Reads the definition from the session factory's named-query registry, so no session is
		// opened and no endRead is needed. Failures here are not wrapped in DAOException.
		return ((SessionFactoryImplementor) BaseDAOFactoryImpl.getSessionFactory()).getNamedQueryRepository()
				.getNamedQueryDefinition(name).getQueryString();
	}

	/**
	 * 執行 HQL 的 update/delete
	 *
	 * @return 影響的筆數
	 */
	protected int executeUpdate(String hql, Map params) throws DAOException {
		try {
			// Opens a unit of work. The bulk statement runs at once inside the transaction and is
			// kept only when the factory commits. It bypasses the session cache, so entities
			// already loaded keep their old state.
			Query query = BaseDAOFactoryImpl.currentSession(true).createQuery(hql);
			setParameters(query, params);
			return query.executeUpdate();
		} catch (RuntimeException e) {
			throw new DAOException(e);
		}
	}
}
