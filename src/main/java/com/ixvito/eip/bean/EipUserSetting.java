/*
 * One setting value keyed by EipUserSettingId, with a flag that marks it as public.
 */
package com.ixvito.eip.bean;

import com.ixvito.base.bean.BaseBean;

/**
 * 使用者設定值
 */
public class EipUserSetting extends BaseBean<EipUserSettingId> {

	private static final long serialVersionUID = 1L;

	private String value;//設定值

	private boolean isPublic;//是否公開 (IS_PUBLIC)

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isPublic() {
		return isPublic;
	}

	/**
	 * The accessors are isPublic and setPublic over the field isPublic, so bean tools see a
	 * property named public.
	 */
	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}
}
