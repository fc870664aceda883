/*
 * Base for system windows; adds reopening a menu page from its id.
 */
package com.ixvito.eip.zk.zul.home;

import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.util.MapUtils;
import com.ixvito.eip.bean.MLMapBean;

public class SysWindow extends EipWindow {

	private static final Logger log = LoggerFactory.getLogger(SysWindow.class);


	// reloads an enabled menu page by its id
	void restorePage(String menuId, String qString) {
		try {
			// An unknown or disabled id returns silently and errors are only logged; the page
			// loads with the defer flag true.
			MLMapBean menu = (MLMapBean) dao.queryUnique("select * from fwcore.eip_sys_menu where is_disabled='N' and sys_menu_id=:sys_menu_id",
											MapUtils.newHashMap("sys_menu_id", menuId), true, null, MLMapBean.class);
			if (menu == null) {
				return;
			}

			loadMenuPage(menu, qString, true);

		} catch(Exception e) {
			log.error(e);
		}
	}
}
