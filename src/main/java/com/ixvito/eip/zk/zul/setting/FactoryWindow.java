/*
 * A factory settings master-detail window that cannot be built: its constructor always throws a
 * RuntimeException.
 */
package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.zk.zul.FormMasterAndTabDetailWindow;

/**
 * 功能：<h1>廠別設定作業</h1>
 */
public class FactoryWindow extends FormMasterAndTabDetailWindow{
	
	public FactoryWindow() { 
		//本作業已停用
		throw new RuntimeException("This program had be removed.");
	}
}
