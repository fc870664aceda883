/*
 * Combobox subclass with no members; behaves as a plain Combobox.
 */
package com.ixvito.eip.zk.zul;

import org.zkoss.zul.Combobox;

public class OldMenuiconCombobox extends Combobox {
	
}
