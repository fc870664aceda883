/*
 * Declares a modal window type with no members of its own, so all behavior comes from ModalWindow.
 */
package com.ixvito.eip.zk.zul.home.widget;

import com.ixvito.base.zk.zul.ModalWindow;

public class FavoriteEditWindow extends ModalWindow {

}
