/*
 * Builds a fixed menu: a white popup holding a vertical floatbar with twenty buttons in one div.
 * Items are numbered from 2001. The first is labelled Accordion and uses window type 2; the
 * others, Tree 2 to Tree 20, use type 3, and all point at about:blank.
 */
package com.ixvito.eip.zk.zul.home;

import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.zk.zul.Button;
import com.ixvito.base.zk.zul.EipExt;

import org.zkoss.zk.ui.Component;
import org.zkoss.zul.Div;
import org.zkoss.zul.impl.LabelImageElement;

public class MainMenuB extends MainMenuBase {
	 
	private static final Logger log=LoggerFactory.getLogger(MainMenuB.class);

	public MainMenuB(){
		this.setStyle("background:white;");
		
		EipExt.Floatbar fbar = new EipExt.Floatbar();
		fbar.setOrient("vertical");
		fbar.setParent(this);
		
		Div div = new Div();
		div.setParent(fbar);
		Button btn;

		long testMenuId = 2000L;
		for( int i=1; i<=20; i++){
			// Pre-increment gives ids 2001 to 2020; i==1 selects both the Accordion label and type
			// 2.
			btn = createMenuitem((++testMenuId)+"", i==1 ? "Accordion " : "Tree "+i, "/eip/images/logos/pcc_30x30_1.png", "about:blank", i==1?2:3);
			btn.setParent(div);
		}
	}
	
	private Button createMenuitem(String menuId, String label, String image, String url, Integer eipWindowType){
		Button item = new Button();
		item.setOrient("vertical");
		item.setWidth("30%");
        
		setItemInfo(item,menuId,label,image,url,eipWindowType,null);
		
		return item;
	}
	
	/**
	 * Stores the menu fields as component attributes and forwards clicks to forwardTarget as
	 * onOpenEipWindow; createMenuitem passes a null target.
	 */
	static void setItemInfo(LabelImageElement item,String menuId, String label, String image, String url, Integer eipWindowType,Component forwardTarget){
		item.setLabel(label);
		item.setImage(image);
		item.addForward("onClick",forwardTarget,"onOpenEipWindow");
		item.setAttribute("menuId",menuId);
		item.setAttribute("title",label);
		item.setAttribute("image",image);
		item.setAttribute("url",url);
		item.setAttribute("eipWindowType",eipWindowType);
	}
}
