/*
 * Fills an icon menu popup with one vertical button for each system the current user may open on
 * the requested host, using the userId read by MainMenuBase. onCreate wires the named child
 * components into fields, appends the buttons, shows the page-down button when there are more than
 * 16 entries and stores the list in the session as userSystems. Each button forwards its click as
 * onOpenEipWindow and carries its record and window type 3.
 */
package com.ixvito.eip.zk.zul.home;

import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.zul.Button;
import com.ixvito.base.zk.zul.Div;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.util.DaoUtils;
import com.ixvito.eip.util.PermissionUtils;
import com.ixvito.eip.zk.util.MenuUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.util.ConventionWires;
import org.zkoss.zul.impl.LabelImageElement;

public class MainIconMenuPopup extends MainMenuBase {
	 
	private static final Logger log=LoggerFactory.getLogger(MainIconMenuPopup.class);
	
	private Button pageDnBtn;
	private Div iconMenuBottomDiv;
	private DAO dao;

	public void onCreate() throws SQLException {
		dao = DaoUtils.getDAD(null);
        // Wiring must come before the loop, because iconMenuBottomDiv and pageDnBtn are only set
        // by it.
        ConventionWires.wireVariables(this, this);
        ConventionWires.addForwards(this,this);
        
		List<MLMapBean> datas = new ArrayList<MLMapBean>();
		
    	String domain = Executions.getCurrent().getServerName(); //request.getServerName()
    	List<MLMapBean> systems = (List<MLMapBean>) PermissionUtils.getSystemsForUser(dao, domain, userId);
		datas.addAll(systems);
        for(MLMapBean data: datas){
        	iconMenuBottomDiv.appendChild(getItem(data));
        }
        
        // 17 or more systems show the page-down button; with 16 or fewer it is left as it was.
        if(datas.size() > 16){
        	pageDnBtn.setVisible(true);
        }
        
		Executions.getCurrent().getSession().setAttribute("userSystems",datas);
	}
	
	private LabelImageElement getItem(MLMapBean eMenu){
		Button item = new Button();
		item.setSclass("menuIcon");
		item.setOrient("vertical");
		item.setLabel((String)eMenu.get("name*"));
		item.setImage(MenuUtils.getMenuIconPath(eMenu));
        item.addForward("onClick", (String)null, "onOpenEipWindow");
        item.setAttribute("bean", eMenu);
        item.setAttribute("eipWindowType", 3);
        return item;
	}
}
