/*
 * Entity keyed by EipFactAdminId; getUniqueFields returns null, not an array.
 */
package com.ixvito.eip.bean;

import com.ixvito.base.bean.BaseBean;

public class EipFactAdmin extends BaseBean<EipFactAdminId>{

	@Override
	protected String[] getUniqueFields() {
		return null;
	}

}
