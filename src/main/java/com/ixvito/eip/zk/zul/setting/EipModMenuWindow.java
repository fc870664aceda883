/*
 * Any attempt to construct this index-and-form window throws a RuntimeException immediately.
 */
package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.zk.zul.IndexAndFormWindow;

public class EipModMenuWindow extends IndexAndFormWindow {

  public EipModMenuWindow() {
    throw new RuntimeException("This program had be removed.");
  }

}
