package com.ixvito.base.common.bean;

import com.ixvito.base.bean.BaseBean;

/**
 * 部門 (實體), id 為部門 ID.
 */
public class Dept extends BaseBean<String> {

	/**
	 * No unique fields are declared, so equality uses the id alone.
	 */
	private static final long serialVersionUID = 1L;
}
