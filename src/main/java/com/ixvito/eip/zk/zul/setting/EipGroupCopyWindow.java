/*
 * Declares a modal window type that adds nothing to ModalWindow.
 */
package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.zk.zul.ModalWindow;

public class EipGroupCopyWindow extends ModalWindow {
}
