/*
 * Panel subclass with no members of its own, used as a distinct component type.
 */
package com.ixvito.eip.zk.zul.home;

import org.zkoss.zul.Panel;

public class WidgetPanel extends Panel{
}
