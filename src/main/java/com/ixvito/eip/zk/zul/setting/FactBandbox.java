/*
 * Provides a read-only bandbox for choosing a factory, whose constructor attaches a popup built
 * from FactBandpopup.zul. The required flag also sets or clears a "no empty" constraint.
 * showDisableData defaults to true. clone resets both flags to these defaults instead of copying
 * them.
 */
package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.util.LocaleUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.zul.Bandbox;

import java.util.Locale;

public class FactBandbox extends Bandbox{
	private static final Logger log=LoggerFactory.getLogger(FactBandbox.class);
	private Locale locale=LocaleUtils.getCurrentClosestLocale();
	private boolean required;
	private boolean showDisableData=true;//是否显示停用数据

	public Object clone() {
		FactBandbox clone=(FactBandbox)super.clone();
		clone.required=false;
		clone.showDisableData=true;
		return clone;
	}
	
	public FactBandbox() {
		super();
		setReadonly(true);
		this.createPopup();
	}
	
	private void createPopup() {
		String path="com/ixvito/eip/zk/zul/setting/FactBandpopup.zul";
		// The popup is created with this bandbox as its parent, so each instance gets its own
		// popup.
		Executions.createComponent("cp:"+path, this, null);

	}

	
	public boolean isRequired() {
		return required;
	}
	
	public void setRequired(boolean required) {
		this.required = required;
		setConstraint(required?"no empty":null);
	}
	
	public boolean isShowDisableData() {
		return showDisableData;
	}
	
	public void setShowDisableData(boolean showDisableData) {
		this.showDisableData = showDisableData;
	}
	
}
