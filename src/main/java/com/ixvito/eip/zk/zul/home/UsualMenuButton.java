/*
 * Button subclass with no members of its own, used as a distinct component type.
 */
package com.ixvito.eip.zk.zul.home;

import com.ixvito.base.zk.zul.Button;

public class UsualMenuButton extends Button{
}
