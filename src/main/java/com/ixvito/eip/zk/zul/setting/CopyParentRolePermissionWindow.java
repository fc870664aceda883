/*
 * Modal window that lists menu items for copying a parent role's permissions. onCreate opens a DAO
 * on the system data source and builds the locale-specific menu name column, and
 * setDatasToAvailableMenuWin keeps the calling role window. Each rendered row is checked for a
 * limit item, and both buttons simply close the window.
 */
package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.LocaleUtils;
import com.ixvito.base.zk.ui.event.RenderEntityEvent;
import com.ixvito.base.zk.zul.Checkbox;
import com.ixvito.base.zk.zul.Label;
import com.ixvito.base.zk.zul.Listbox;
import com.ixvito.base.zk.zul.Listitem;
import com.ixvito.base.zk.zul.ModalWindow;
import com.ixvito.eip.conf.SysConf;

import java.sql.SQLException;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.ForwardEvent;

public class CopyParentRolePermissionWindow extends ModalWindow {

	private final static Logger log = LoggerFactory.getLogger(CopyParentRolePermissionWindow.class);

	private DAO dao;
	private String menuNmFld; // To save the sql fld for menu name according to language.
	private EipRoleWindow eipRoleWin;

	private Listbox lbox;
	private Label menuNmLb;

	public void onCreate() throws SQLException {
		dao = new DAO(SysConf.getDsName());
		// With a current locale that prints as en_US, the field becomes NAME_en_US.
		menuNmFld = new StringBuilder("NAME_").append(LocaleUtils.getCurrent().toString()).toString();
	}

	/**
	 * Keeps the role window that opened this window.
	 */
	public void setDatasToAvailableMenuWin(Component mainComp, String parentRoleId, String roleId)
			throws SQLException {
		// Throws ClassCastException unless mainComp is an EipRoleWindow.
		eipRoleWin = (EipRoleWindow) mainComp;
	}

	public void onRenderEntity$lbox(ForwardEvent forwardEvent) {
		RenderEntityEvent event = (RenderEntityEvent) forwardEvent.getOrigin();
		Listitem item = (Listitem) event.getContainer();
		MapBean mb = item.getValue();
		menuNmLb.setFld(menuNmFld);
		// Any LIMIT_ITEM_ID other than Integer 0 disables the row's copy checkbox and hides the
		// row's own name label, which is what the local menuNmLb below refers to.
		if (!mb.get("LIMIT_ITEM_ID").equals(0)) {
			Checkbox copyMenuchkbox = (Checkbox) item.getComponent("copyMenuchkbox");
			copyMenuchkbox.setDisabled(true);
			Label menuNmLb = (Label) item.getComponent("menuNmLb");
			menuNmLb.setVisible(false);
		}
	}

	public void onClick$clearBtn() {
		// Closes without saving anything; okBtn behaves the same way.
		detach();
	}

	public void onClick$okBtn(ForwardEvent forwardEvent) throws SQLException {
		detach();
	}

}
