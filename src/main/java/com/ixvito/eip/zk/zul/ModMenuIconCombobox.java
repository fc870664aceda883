/*
 * MenuIconCombobox subclass that adds nothing; behaves exactly as its parent.
 */
package com.ixvito.eip.zk.zul;

public class ModMenuIconCombobox extends MenuIconCombobox {
	
}
