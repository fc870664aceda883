package com.ixvito.base.zk.zul;

/**
 * A ZK list model under the framework's name.
 */
public interface ListModel<E> extends org.zkoss.zul.ListModel<E> {
}
