package com.ixvito.base.zk.zul;

/**
 * A ZK input constraint under the framework's name (implemented by the program's validators).
 */
public interface Constraint extends org.zkoss.zul.Constraint {
}
