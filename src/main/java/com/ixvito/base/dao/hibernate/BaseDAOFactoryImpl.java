package com.ixvito.base.dao.hibernate;

import com.ixvito.base.bean.BaseBean;
import com.ixvito.base.dao.BaseDAOFactory;
import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;

/**
 * Hibernate DAO 工廠的基底.
 * <p>
 * 每個執行緒有自己的 Session 與交易. 第一個寫入 (create/update/delete/executeUpdate) 開始一個
 * 工作單元, 直到 commit() 或 rollback() 才結束並關閉 Session, 所以同一執行緒上所有 DAO 的變更由一次
 * commit() 一起提交. 不在工作單元中的讀取各自開關 Session (不佔住連線); 讀出的實體與 Session
 * 分離, 其 many-to-one 已載入, 集合由 refresh() 載入.
 * SessionFactory 由 classpath 上的 hibernate.cfg.xml 建立 (第一次存取時).
 */
public abstract class BaseDAOFactoryImpl implements BaseDAOFactory {

	private static final Logger log = LoggerFactory.getLogger(BaseDAOFactoryImpl.class);

	private static SessionFactory sessionFactory;

	private static final ThreadLocal<Session> SESSIONS = new ThreadLocal<Session>();

	/** 目前執行緒的 Session 是否有尚未提交的寫入 */
	private static final ThreadLocal<Boolean> WRITING = new ThreadLocal<Boolean>();

	/** DAO 實作類別 -&gt; 共用的實例 */
	private final Map<Class<?>, Object> instances = new HashMap<Class<?>, Object>();

	/**
	 * The anonymous subclass keeps the type arguments in its generic superclass, so getEntityClass
	 * resolves T to BaseBean.
	 */
	private final GenericDAO dao = new BaseGenericDAOSupport<BaseBean, Serializable>() {
	};

	/**
	 * Built once, on first use. If building fails, the field stays null and the next call tries
	 * again.
	 */
	static synchronized SessionFactory getSessionFactory() {
		if (sessionFactory == null) {
			sessionFactory = new Configuration().configure().buildSessionFactory();
		}
		return sessionFactory;
	}

	/**
	 * @param forWrite 是否要寫入 (開始工作單元)
	 * @return 目前執行緒的 Session (交易已開始)
	 */
	static Session currentSession(boolean forWrite) {
		Session session = SESSIONS.get();
		// A session closed elsewhere is replaced by a new one, not reused.
		if (session == null || !session.isOpen()) {
			session = getSessionFactory().openSession();
			try {
				session.beginTransaction();
			} catch (RuntimeException e) {
				// Closed here so a session whose transaction failed to start is never stored for
				// the thread.
				session.close();
				throw e;
			}
			SESSIONS.set(session);
		}
		if (forWrite) {
			// Nothing here clears the flag; once set, the thread stays in the unit of work until
			// close runs.
			WRITING.set(Boolean.TRUE);
		}
		return session;
	}

	/**
	 * @return 目前執行緒是否在工作單元中 (有尚未提交的寫入)
	 */
	static boolean isWriting() {
		return WRITING.get() != null;
	}

	/**
	 * 讀取結束: 不在工作單元中時結束交易並關閉 Session
	 */
	static void endRead() {
		if (!isWriting()) {
			try {
				close(false);
			} catch (RuntimeException e) {
				// nothing was written; the session is discarded either way
				log.error(e, "ending a read failed");
			}
		}
	}

	/**
	 * 結束目前執行緒的交易並關閉 Session
	 *
	 * @param commit true 提交, false 撤銷
	 */
	private static void close(boolean commit) {
		Session session = SESSIONS.get();
		// The thread-locals are cleared before the transaction ends, so even if commit throws, the
		// next call on this thread starts a fresh session.
		SESSIONS.remove();
		WRITING.remove();
		if (session == null) {
			return;
		}
		try {
			Transaction tx = session.getTransaction();
			if (tx.isActive()) {
				if (commit) {
					try {
						tx.commit();
					} catch (RuntimeException e) {
						// A failed commit may already have ended the transaction; roll back only
						// if it is still active.
						if (tx.isActive()) {
							tx.rollback();
						}
						throw e;
					}
				} else {
					tx.rollback();
				}
			}
		} finally {
			session.close();
		}
	}

	/**
	 * 取得 DAO 實作類別的實例; 每個類別只建立一個, 由所有呼叫者共用 (DAO 不保存狀態)
	 */
	protected Object getInstance(Class<?> daoImplClass) {
		// HashMap is not thread-safe; the lock also ensures each class gets only one instance.
		synchronized (instances) {
			Object instance = instances.get(daoImplClass);
			if (instance == null) {
				try {
					instance = daoImplClass.newInstance();
				} catch (Exception e) {
					throw new IllegalStateException("Cannot create DAO " + daoImplClass.getName(), e);
				}
				instances.put(daoImplClass, instance);
			}
			return instance;
		}
	}

	@Override
	public void commit() throws DAOException {
		try {
			// With no open session this does nothing.
			close(true);
		} catch (RuntimeException e) {
			throw new DAOException(e);
		}
	}

	@Override
	public void rollback() {
		try {
			close(false);
		} catch (RuntimeException e) {
			// rollback() reports nothing to its callers; the session is discarded either way
			log.error(e, "rollback failed");
		}
	}

	@Override
	public GenericDAO getDAO() {
		return dao;
	}
}
