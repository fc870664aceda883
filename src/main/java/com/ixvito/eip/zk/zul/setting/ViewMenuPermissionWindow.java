/*
 * Shows in a modal grid the menu permissions a user has for one system menu, loaded through
 * PermissionUtils in onCreate. The render handler highlights rows with FOR_ORDER 0, blanks a role
 * name that repeats the one before it, and fills empty memos. roleName carries the last role name
 * shown from one rendered row to the next.
 */
package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.zk.ui.event.RenderEntityEvent;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Cell;
import com.ixvito.base.zk.zul.Grid;
import com.ixvito.base.zk.zul.Griditem;
import com.ixvito.base.zk.zul.Label;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.ModalWindow;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.util.PermissionUtils;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.zkoss.zk.ui.event.ForwardEvent;

public class ViewMenuPermissionWindow extends ModalWindow {
	private final static Logger log = LoggerFactory.getLogger(ViewMenuPermissionWindow.class);

	private DAO dao;
	private Grid menuPermissionGrid;
	private String sysMenuId;
	private String userId;
	private String localeName;
	private String roleName;
	private Label roleNameLbl;

	/**
	 * Must be called before onCreate, which reads these three values for the permission query.
	 */
	public void setMenuUserInfo(String sysMenuId, String userId, String localeName) {
		this.sysMenuId = sysMenuId;
		this.userId = userId;
		this.localeName = localeName;
	}

	public void onCreate() throws SQLException {
		this.dao = new DAO(SysConf.getDsName());
		List<MLMapBean> menuPermissions = (List<MLMapBean>) PermissionUtils.getMenuPermissionByUser(this.dao, this.localeName, this.sysMenuId, this.userId);
		this.menuPermissionGrid.setModel(new ListModelList(menuPermissions));
	}

	public void onRenderEntity$menuPermissionGrid(ForwardEvent forwardEvent) {
		RenderEntityEvent event = (RenderEntityEvent) forwardEvent.getOrigin();
		MLMapBean bean = (MLMapBean) event.getEntity();
		// FOR_ORDER 0 rows get a yellow background, and if such a row is the grid's first row, its
		// first cell text turns red.
		int order = (Integer) bean.get("FOR_ORDER");
		if (order == 0) {
			Griditem row = (Griditem) event.getContainer();
			row.setStyle("background-color:yellow");
			if (row.getIndex() == 0) {
				Cell cell = (Cell) row.getFirstChild();
				cell.setStyle("color:red");
			}
		}
		int limitItem = (Integer) bean.get("LIMIT_ITEM_ID");
		// A positive LIMIT_ITEM_ID blanks the menu name in every language column.
		if (limitItem > 0) {
			changeRoleName(bean, "MENU_NAME", null);
		}
		// Example: ROLE_NAME* values A, A, B on rows with non-zero FOR_ORDER show A, blank, B,
		// since a name equal to roleName is cleared, and so is a null name. A FOR_ORDER 0 row is
		// blanked once a role has been shown; otherwise it shows the merged-permission label,
		// which becomes roleName.
		String rName = (String) bean.get("ROLE_NAME*");
		if ((rName != null) && (!rName.equals(this.roleName))) {
			if ((order == 0) && (this.roleName != null)) {
				changeRoleName(bean, "ROLE_NAME", null);
			} else {
				if (order == 0) {
					rName = Labels.getLabel("eip.setting.label.mergedPermission");
					changeRoleName(bean, "ROLE_NAME", rName);
				}
				this.roleName = rName;
			}
		} else
			changeRoleName(bean, "ROLE_NAME", null);
		String memo = (String) bean.get("MEMO");
		// An empty or null MEMO is shown as the master label.
		if (StringUtils.isEmpty(memo)) {
			bean.putAsInitial("MEMO", Labels.getLabel("eip.setting.label.master"));
		}
	}

	/**
	 * Writes the same value, where null blanks it, under all seven language-suffixed keys of
	 * multiKey.
	 */
	private void changeRoleName(MLMapBean bean, String multiKey, String keyValue) {
		bean.putAsInitial(multiKey + "_ZH_TW", keyValue);
		bean.putAsInitial(multiKey + "_ZH_CN", keyValue);
		bean.putAsInitial(multiKey + "_EN", keyValue);
		bean.putAsInitial(multiKey + "_VI_VN", keyValue);
		bean.putAsInitial(multiKey + "_ID_IN", keyValue);
		bean.putAsInitial(multiKey + "_JA_JP", keyValue);
		bean.putAsInitial(multiKey + "_KO_KR", keyValue);
	}

	public void onClick$closeBtn() {
		detach();// 關閉視窗
	}
}
