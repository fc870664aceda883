package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.bean.BaseBean;
import com.ixvito.base.dao.hibernate.BaseGenericDAOSupport;

import java.io.Serializable;

/**
 * 繼承base的BaseGenericDAOSupport，增加自訂方法時用
 * 
 * @param <T> Bean
 * @param <PK> Bean的PK
 */
public abstract class GenericDAOSupport<T extends BaseBean, PK extends Serializable> extends BaseGenericDAOSupport<T, PK> {}
