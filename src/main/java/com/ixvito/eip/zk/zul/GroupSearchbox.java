/*
 * Searchbox subclass with no members of its own; behaves as Searchbox.
 */
package com.ixvito.eip.zk.zul;

import com.ixvito.base.zk.zul.Searchbox;

public class GroupSearchbox extends Searchbox {
	
}
