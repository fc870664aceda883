/*
 * Constructing this grid master-and-detail window always throws a RuntimeException before anything
 * else runs.
 */
package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.zk.zul.GridMasterAndGridDetailWindow;

public class EipModuleWindow extends GridMasterAndGridDetailWindow {

    public EipModuleWindow() {
        throw new RuntimeException("This program had be removed.");
    }

}
