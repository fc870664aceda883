/*
 * Shows a lazily filled tree of systems and their menus, puts each menu's total visit count on a
 * link, and opens a detail window when a count is clicked. onCreate stores the DAO and gives the
 * tree an empty model, so every level comes from onLoadChildren$menuTree. That handler loads
 * systems for the root and enabled menus for any other node. onRenderEntity$menuTree then fills
 * each row, and for entries with a URL it sums their visit counts and forwards clicks on the link
 * to onDetail with the entry's bean.
 */
package com.ixvito.eip.zk.zul.admin;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.ui.event.LoadChildrenEvent;
import com.ixvito.base.zk.ui.event.RenderEntityEvent;
import com.ixvito.base.zk.zul.DeferredTreeModel;
import com.ixvito.base.zk.zul.Link;
import com.ixvito.base.zk.zul.Tree;
import com.ixvito.base.zk.zul.Window;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.util.DaoUtils;
import com.ixvito.eip.util.PermissionUtils;
import com.ixvito.eip.zk.util.MenuUtils;

import java.sql.SQLException;
import java.util.List;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.ForwardEvent;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treerow;

public class MenuVisitedCountWindow extends Window {
	// ------------------------------------------------------------------------
	private static final Logger log = LoggerFactory
			.getLogger(MenuVisitedCountWindow.class);
	// ------------------------------------------------------------------------
	private Tree menuTree;
	// ------------------------------------------------------------------------
	private DAO dao;

	// ------------------------------------------------------------------------
	public void onCreate() throws SQLException {
		// Both tree handlers query through this DAO, so onCreate must run before the tree asks for
		// children or rows.
		this.dao = DaoUtils.getDAD(null);

		// The model starts with no children; each level, the root included, is supplied later
		// through event.setChildren in onLoadChildren$menuTree.
		DeferredTreeModel model = new DeferredTreeModel();

		this.menuTree.setModel(model);
	}

	// ------------------------------------------------------------------------
	public void onLoadChildren$menuTree(ForwardEvent forwardEvent)
			throws SQLException {

		LoadChildrenEvent event = (LoadChildrenEvent) forwardEvent.getOrigin();

		Object parent = event.getParentEntity();
		List<MLMapBean> datas = null;
		// An identity comparison with the model's root picks the top level, which lists systems:
		// all enabled ones for a super manager, otherwise those PermissionUtils grants to the
		// current user_id.
		if (parent == this.menuTree.getModel().getRoot()) {
			if (isSuperManager) {
				datas = this.dao
						.query("select * from fwcore.eip_system where is_disabled='N' order by seq",
								null, -1, -1, true, null, MLMapBean.class);
			} else {
				datas = (List<MLMapBean>) PermissionUtils.getSystemsForSysCtc(this.dao,
						(String) this.userMB.get("user_id"), false);
			}
		} else {
			MapBean parentBean = (MapBean) parent;
			String parentId = (String) parentBean.get("sys_menu_id");
			// System rows have a sys_id but no sys_menu_id, so a null menu id marks a system node.
			// The query then matches that system's top-level menus (parent_id null and sys_id
			// equal) as well as menus whose parent_id is the given id.
			if (parentId == null) {
				parentId = (String) parentBean.get("sys_id");
			}

			datas = this.dao
					.query("select m.*,s.context_path from fwcore.eip_sys_menu m "
							+ "inner join fwcore.eip_system s on s.sys_id=m.sys_id "
							+ "where m.is_disabled='N' and ("
							+ "\t(m.parent_id is null and m.sys_id=:parentId)"
							+ "\tor m.parent_id=:parentId "
							+ ") order by m.seq",
							MapUtils.newHashMap("parentId", parentId), -1, -1,
							true, null, MLMapBean.class);
		}

		event.setChildren(datas);
	}

	public void onRenderEntity$menuTree(ForwardEvent forwardEvent)
			throws SQLException {

		RenderEntityEvent event = (RenderEntityEvent) forwardEvent.getOrigin();
		Treerow row = (Treerow) event.getContainer();
		MapBean bean = (MapBean) event.getEntity();

		// The row layout must keep the icon in the first cell and a Link as the first child of the
		// last cell, or these casts fail.
		Treecell cell = (Treecell) row.getFirstChild();
		Link link = (Link) row.getLastChild().getFirstChild();

		cell.setImage(MenuUtils.getMenuIconPath(bean));

		// Entries with a blank url get no count and keep an unlabelled link. coalesce turns "no
		// visit rows" into 0, so the Integer unboxing never meets null. For example, rows of 3 and
		// 5 give the label "8".
		if (!StringUtils.isBlank((String) bean.get("url"))) {
			int count = (Integer) this.dao
					.queryUnique(
							"select coalesce(sum(visit_count),0) c from fwcore.eip_user_visit_count where sys_menu_id=:sys_menu_id",
							bean, true,
							MapUtils.newHashMap("c", Integer.class));

			link.setLabel(String.valueOf(count));
			link.setStyle("color:blue;text-decoration:underline;");
			// The bean rides along as the forwarded event's data and is read back in onDetail.
			link.addForward("onClick", (String)null, "onDetail", bean);
		}
	}

	public void onDetail(Event event) {
		// The detail window is created as a child of this window, and it receives the bean through
		// init before it is made visible.
		MenuVisitedCountDetailWindow win = (MenuVisitedCountDetailWindow) Executions
				.createComponent(
						"cp:com/ixvito/eip/zk/zul/admin/MenuVisitedCountDetailWindow.zul",
						this, null);
		win.init((MapBean) event.getData());
		win.setVisible(true);
	}
}
