package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.zk.zul.ModalWindow;

/**
 * 廠別批次修改單號
 */
public class FactoryEditNOWindow extends ModalWindow {

}
