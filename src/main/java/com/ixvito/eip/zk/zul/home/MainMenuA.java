/*
 * Menu popup with no members of its own; all its behavior comes from MainMenuBase.
 */
package com.ixvito.eip.zk.zul.home;

public class MainMenuA extends MainMenuBase {
	
}
