/*
 * Select subclass with no members of its own; behaves as Select.
 */
package com.ixvito.eip.zk.zul;

import com.ixvito.base.zk.zul.Select;

public class SystemSelect extends Select {
	
}
