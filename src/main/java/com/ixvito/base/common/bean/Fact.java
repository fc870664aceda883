package com.ixvito.base.common.bean;

import com.ixvito.base.bean.BaseBean;

/**
 * 廠別 (實體), id 為廠別 ID.
 */
public class Fact extends BaseBean<String> {

	/**
	 * No unique fields are declared, so equality uses the id alone.
	 */
	private static final long serialVersionUID = 1L;
}
