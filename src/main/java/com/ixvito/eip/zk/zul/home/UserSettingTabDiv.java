/*
 * Base for the user-setting tab panels. When constructed, it takes the current user id from the
 * session's userMB bean. After composing, it wires child components and onX$form event forwards
 * into subclass fields and methods. onCreate then opens the DAO that subclasses use.
 */
package com.ixvito.eip.zk.zul.home;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.zk.zul.Div;
import com.ixvito.eip.util.DaoUtils;

import java.sql.SQLException;

import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zk.ui.util.ConventionWires;

public class UserSettingTabDiv extends Div implements AfterCompose{

  private MapBean user = (MapBean)Executions.getCurrent().getSession().getAttribute("userMB");

  protected String userId = (String)user.get("user_id");

  protected DAO dao;

  @Override
  public void afterCompose() {
    ConventionWires.wireVariables(this, this);
    ConventionWires.addForwards(this, this);
  }

  public void onCreate() throws SQLException{
    dao = DaoUtils.getDAD(null);
  }
}
