/*
 * Declares a window that adds nothing to what IndexAndFormWindow provides.
 */
package com.ixvito.eip.zk.zul.scheduling;

import com.ixvito.base.zk.zul.IndexAndFormWindow;

@SuppressWarnings("serial")
public class ScJobWindow extends IndexAndFormWindow {

}
