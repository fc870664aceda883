/*
 * Common base for the home menu popups: it sets the size and style class and reads the logged-in
 * user from the session once, at construction. Subclasses read userId, build items through
 * setItemInfo and reach the enclosing home page through getHomePageWindow.
 */
package com.ixvito.eip.zk.zul.home;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.eip.zk.util.MenuUtils;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.Session;
import org.zkoss.zul.impl.LabelImageElement;

public class MainMenuBase extends ClosablePopup {
	 
	private static final Logger log=LoggerFactory.getLogger(MainMenuBase.class);
	String userId;
	boolean isSuperManager;
	public MainMenuBase(){
		this.setWidth("310px");
		this.setHeight("70%");
        this.setSclass("menuArea");
        
        // Needs a session attribute userMB with user_id; super_manager must be non-null because it
        // is unboxed to boolean.
        Session session = Executions.getCurrent().getSession();
        MapBean user = (MapBean)session.getAttribute("userMB");
        userId = (String) user.get("user_id");
        isSuperManager = (Boolean) user.get("super_manager");
	}
	
	static void setItemInfo(LabelImageElement item,MapBean eMenu,Integer eipWindowType,Component forwardTarget){
		item.setLabel((String)eMenu.get("name*"));
        // The icon is set only when the record has a pic_path; the label always comes from name*.
        if(eMenu.get("pic_path")!=null)item.setImage(MenuUtils.getMenuIconPath(eMenu));
        item.addForward("onClick", forwardTarget, "onOpenEipWindow");
        item.setAttribute("bean", eMenu);
        item.setAttribute("eipWindowType", eipWindowType);
	}
	
	HomePageV2Window getHomePageWindow(){
		// Works only when the popup's parent is in the ID space of a HomePageV2Window; otherwise
		// the cast fails.
		return ((HomePageV2Window)getParent().getSpaceOwner());
	}
}
