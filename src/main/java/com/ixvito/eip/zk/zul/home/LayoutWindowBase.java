/*
 * Abstract window base with no members; subclasses get plain Window behavior.
 */
package com.ixvito.eip.zk.zul.home;

import com.ixvito.base.zk.zul.Window;

public abstract class LayoutWindowBase extends Window {
	
}
