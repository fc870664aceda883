/*
 * Subclass of SysWindow that adds only its own logger.
 */
package com.ixvito.eip.zk.zul.home;

import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;

public class SysWindowA extends SysWindow {
	private static final Logger log = LoggerFactory.getLogger(SysWindowA.class);

}
