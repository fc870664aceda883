/*
 * Abstract layer over Portallayout adding no members; subclasses inherit its behaviour.
 */
package com.ixvito.eip.zk.zul.home;

import com.ixvito.eip.zk.zul.draft.Portallayout;

public abstract class PortallayoutBase extends Portallayout {
}
