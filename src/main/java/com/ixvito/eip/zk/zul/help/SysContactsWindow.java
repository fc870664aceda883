/*
 * Lists the contacts of each system visible on the current server's domain in one grid, with
 * mailto links. onCreate builds a flat list in which each system that has contacts is followed by
 * those contacts. It stores the contact count and a combined address string on the system row.
 * onRenderEntity$grid uses that count to tell system rows from contact rows, and turns system rows
 * into header rows with a mail-all link.
 */
package com.ixvito.eip.zk.zul.help;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.LocaleUtils;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.ui.event.RenderEntityEvent;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Cell;
import com.ixvito.base.zk.zul.Grid;
import com.ixvito.base.zk.zul.Griditem;
import com.ixvito.base.zk.zul.Label;
import com.ixvito.base.zk.zul.Link;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Style;
import com.ixvito.base.zk.zul.Window;
import com.ixvito.eip.util.DaoUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.event.ForwardEvent;

/**系統聯絡人作業
 * 
 **/
 
public class SysContactsWindow extends Window{
	private Grid grid;
	private DAO dao;
	public void onCreate() throws SQLException {
		dao = DaoUtils.getDAD(null);
		String localeStr = LocaleUtils.getCurrent().toString();
		List<MapBean> datas = new ArrayList<>();
		String domain = Executions.getCurrent().getServerName();
		// The name column is chosen by the current locale suffix, with the English name as
		// fallback. Systems with no site domain appear on every domain.
		List<MapBean> systems = dao.query(new StringBuilder("select sys_id,coalesce(name_").append(localeStr).append(",name_en) name")
			.append(" from fwcore.eip_system")
			.append(" where is_disabled='N'")
			.append(" and (site_domain is null or site_domain=:domain)")
			.append(" order by name").toString(),MapUtils.newHashMap("domain", domain));
		for(MapBean sys : systems){
			// The system bean itself serves as the parameter map and supplies sys_id.
			List<MapBean> contacts = dao.query("select u.* from fwcore.eip_role_user ru inner join fwcore.eip_user u on u.user_id=ru.user_id where ru.ctc_sys_id=:sys_id order by u.name",sys);
			if(contacts.size()>0){
				sys.put("count", contacts.size());
				datas.add(sys);
				StringBuilder sb = new StringBuilder();
				for(MapBean contact : contacts){
					// Every address gets a trailing semicolon, so the header row's mailto link
					// lists all contacts of the system.
					sb.append(contact.get("email")).append(';');					
				}
				sys.putAsInitial("mails", sb.toString());
				datas.addAll(contacts);
			}
		}
		ListModelList model = new ListModelList(datas);
		grid.setModel(model);
		
		String userAgent = Executions.getCurrentHttpServletRequest().getHeader("User-Agent");
		// On these agents the window sizes to its content, and the added page style lets the page,
		// not the grid body, scroll.
		if (userAgent.indexOf("CriOS") > 0 || userAgent.indexOf("Mac OS") > 0) {
		    this.setHeight(null);//視窗自動
		    Style style = new Style();
		    style.setContent(new StringBuilder("html,body,div.z-grid-body")
		            .append("{overflow:visible;height:auto;}").toString());
		    style.setPage(this.getPage());
		}
	}
	public void onRenderEntity$grid(ForwardEvent forwardEvent){
		RenderEntityEvent event = (RenderEntityEvent)forwardEvent.getOrigin();
		MapBean bean = (MapBean)event.getEntity();
		Griditem item = (Griditem)event.getContainer();
		Integer count = (Integer)bean.get("count");
		if(count!=null){
			item.setSclass("system");
			int colCount = item.getChildren().size();
			// Keeps only the first cell. With 4 columns, the first cell spans 3 and the appended
			// mail cell fills the fourth.
			while(item.getFirstChild()!=item.getLastChild()){
				item.removeChild(item.getLastChild());				
			}
			Cell cell = (Cell)item.getFirstChild();
			cell.setColspan(colCount-1);
			Cell cell2 = new Cell();
			cell2.setParent(item);
			new Label("✉ ").setParent(cell2);
			Link mailAll = new Link(null,new StringBuilder("mailto:").append(bean.get("mails")).toString());
			mailAll.setParent(cell2);
			new Label(Labels.getLabel("eip.help.label.mailToAllContacts")).setParent(mailAll);
		}else{
			Link link = (Link)item.getComponent("link");
			link.setHref(new StringBuilder("mailto:").append(bean.get("email")).toString());
		}
	}
}
