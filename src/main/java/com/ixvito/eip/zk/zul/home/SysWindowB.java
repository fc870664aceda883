/*
 * Empty subclass of SysWindow that inherits everything.
 */
package com.ixvito.eip.zk.zul.home;

public class SysWindowB extends SysWindow {

}
