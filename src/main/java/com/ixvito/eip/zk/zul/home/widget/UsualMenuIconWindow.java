/*
 * Declares a window type with no members of its own, so all behavior comes from Window.
 */
package com.ixvito.eip.zk.zul.home.widget;

import com.ixvito.base.zk.zul.Window;

public class UsualMenuIconWindow extends Window {

}
