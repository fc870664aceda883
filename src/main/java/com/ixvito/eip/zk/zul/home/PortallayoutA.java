/*
 * Concrete portal layout that inherits everything from PortallayoutBase unchanged.
 */
package com.ixvito.eip.zk.zul.home;

public class PortallayoutA extends PortallayoutBase{
}
