/*
 * Declares a window that adds nothing to FormMasterAndTabDetailWindow's behavior.
 */
package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.zk.zul.FormMasterAndTabDetailWindow;

public class EipWidgetWindow extends FormMasterAndTabDetailWindow {

}
