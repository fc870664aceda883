package com.ixvito.base.zk.zul;

/**
 * Cell of an {@link Elistitem}.
 */
public class Elistcell extends Listcell {
	/**
	 * Changing this value makes instances serialized under the old one fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
}
