package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.zk.zul.Window;

/**
 * 功能：<h1>ID加密設定作業</h1>
 */
@SuppressWarnings("serial")
public class IDEncodeWindow extends Window {
}
