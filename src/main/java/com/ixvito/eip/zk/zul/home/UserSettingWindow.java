/*
 * Modal window hosting the user settings: a tree of setting items, plus a center area that shows
 * one tab panel at a time. Tree selections are reposted as onSelect events on the chosen item.
 * Each onSetX method loads one ZUL page into the center through createSettingWindow.
 * onModifyPassword instead opens a modal dialog and then restores the previous tree selection.
 */
package com.ixvito.eip.zk.zul.home;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.zul.Div;
import com.ixvito.base.zk.zul.Label;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.ModalWindow;
import com.ixvito.base.zk.zul.Popup;
import com.ixvito.base.zk.zul.Tree;
import com.ixvito.base.zk.zul.Vlayout;
import com.ixvito.base.zk.zul.Window;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.util.DaoUtils;

import java.sql.SQLException;
import java.util.List;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Center;
import org.zkoss.zul.Treeitem;

public class UserSettingWindow extends ModalWindow{

  private static final Logger log = LoggerFactory.getLogger(UserSettingWindow.class);

  private Div siteDiv;

  private Popup sitePopup;

  private Center center;

  private Tree tree;

  private String currPath;

  private DAO dao;

  private Treeitem modifyPwdTreeitem;

  public void onCreate() throws SQLException {
    dao = DaoUtils.getDAD(null);
    // Lists the distinct site domains of enabled systems. Only when there is more than one are
    // they added as labels to the site popup and the site area shown.
    List<MapBean> systems = dao.query("select distinct site_domain from fwcore.eip_system where is_disabled='N' and site_domain is not null order by site_domain", null);
    if(systems.size()>1){
      Vlayout vlayout = new Vlayout();
      vlayout.setParent(sitePopup);
      for(MapBean system : systems){
        vlayout.appendChild(new Label(system.get("site_domain")));
      }
      siteDiv.setVisible(systems.size()>0);
    }
    modifyPwdTreeitem.setVisible(!SysConf.isSSOAuth());
    // Selects the first tree item and posts onSelect on the tree, so the first setting tab loads
    // when the window opens.
    tree.setSelectedItem((Treeitem)tree.getTreechildren().getFirstChild());
    Events.postEvent("onSelect", tree, null);
  }

  private void createSettingWindow(String path){
    // Reselecting the tab already shown does nothing, which keeps that panel as it is. Otherwise
    // the old panel is removed before the new page is created in the center.
    if(path.equals(currPath)){
      return;
    }
    center.getChildren().clear();
    UserSettingTabDiv win = (UserSettingTabDiv)Executions.createComponent(path, center, null);
    currPath = path;
  }

  public void onSelectTreeItem(){
    Treeitem selectedItem = (Treeitem)tree.getSelectedItem();
    if(selectedItem==null){
      return;
    }
    // Items carrying the isModifyPassword attribute are not remembered, so onModifyPassword can
    // return to the last tab item afterwards.
    if(selectedItem.getAttribute("isModifyPassword")==null){
      tree.setAttribute("previousSelectedItem", selectedItem);
    }
    Events.postEvent("onSelect", selectedItem, null);
  }

  public void onSetPersonalData(){
    createSettingWindow("cp:com/ixvito/eip/zk/zul/home/UserSettingPersonalDataTabDiv.zul");
  }

  public void onModifyPassword(){

    Window win = (Window)Executions.createComponent("cp:com/ixvito/eip/zk/zul/home/ModifyPasswordModalWindow.zul",
        this, null);
    try {
      // Errors from doModal are shown in a message box rather than thrown.
      win.doModal();
    } catch (Exception e) {
      Messagebox.error(log,e);
    }
    // After the dialog, the remembered tab item is selected again and onSelect is posted, so the
    // center matches the tree.
    if(tree.getAttribute("previousSelectedItem")!=null){
      tree.setSelectedItem((Treeitem)tree.getAttribute("previousSelectedItem"));
      Events.postEvent("onSelect", tree,null);
    }
  }

  public void onSetWidget(){
    createSettingWindow("cp:com/ixvito/eip/zk/zul/home/usersetting/WidgetTabDiv.zul");
  }

  public void onSetBG(){
    createSettingWindow("");
  }

  public void onSetLocale(){
    createSettingWindow("cp:com/ixvito/eip/zk/zul/home/UserSettingLocaleTabDiv.zul");
  }

  public void onSetMaxWinCount(){
    createSettingWindow("cp:com/ixvito/eip/zk/zul/home/UserSettingWinCountTabDiv.zul");
  }

  public void onSetOther(){
    createSettingWindow("cp:com/ixvito/eip/zk/zul/home/UserSettingOtherTabDiv.zul");
  }

  public void onClose(Event event){
    log.debug("onClose");
    // Closing detaches the window, which takes the current setting panel away with it.
    this.detach();
  }
}
