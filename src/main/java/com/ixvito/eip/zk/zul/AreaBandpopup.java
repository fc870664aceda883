/*
 * Fills an area-picker popup that sits directly under an AreaBandbox. onCreate wires the child
 * fields, opens a DAO on the system data source, attaches the shared click listener to the wired
 * item, and then loads rows for the bandbox's data type. createAreaData reads from the database
 * for "all", "comp" and "fact", and asks event listeners for "else". Clicking an item puts its
 * MapBean into the bandbox, closes the box and sends "onSelectedData" to the bandbox with that
 * bean.
 */
package com.ixvito.eip.zk.zul;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.dao.DAOException;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.zk.zul.Bandpopup;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Listbox;
import com.ixvito.base.zk.zul.Listitem;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.zk.ui.event.AreaBandboxSetModelEvent;

import java.sql.SQLException;
import java.util.List;

import org.zkoss.zk.ui.IdSpace;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.util.ConventionWires;

public class AreaBandpopup extends Bandpopup implements IdSpace {
	private static final Logger log=LoggerFactory.getLogger(AreaBandpopup.class);
	private Listbox lbox;
	private Listitem item;
	private DAO dao;
	
	@Override
	public Object clone() {
		AreaBandpopup clone = (AreaBandpopup) super.clone();
		// Drops the copied listbox reference and re-wires the fields from the clone's own fellows,
		// so the clone does not point at the original's components.
		clone.lbox= null;
		ConventionWires.wireVariables(clone, clone);
		return clone;
	}
	/**
	 * Wire
	 * Create ListModelList
	 * @see #createAreaData(String)
	 * @throws DAOException
	 * @throws SQLException
	 */
	public void onCreate() throws DAOException, SQLException {
		
		// The cast requires the popup's parent to be an AreaBandbox.
		AreaBandbox bbox =(AreaBandbox) getParent();
		// Wiring must come before the listener is added below, because item is only set here.
		ConventionWires.wireVariables(this, this);

		// The DAO must exist before createAreaData runs any of its queries.
		dao=new DAO(SysConf.getDsName());
		item.addEventListener(Events.ON_CLICK, OnClick$item.INS);
		// Lower-casing is needed for the bandbox's default: setDataType lower-cases its input, but
		// the initial "ALL" does not pass through it, so it becomes "all" here.
		createAreaData(bbox.getDataType().toLowerCase());
		
	}
	/**
	 * Fills the listbox model by data type; "else" lets the listener of
	 * AreaBandboxSetModelEvent provide the entities.
	 * @param dataType	Area data type String
	 * @see #onCreate()
	 * @throws SQLException
	 */
	public void createAreaData(String dataType) throws SQLException {
		// The popup is itself an IdSpace, so this returns the popup.
		AreaBandpopup bpop= (AreaBandpopup) getSpaceOwner();
		ListModelList model = null;
		// The full join keeps areas found in either table. For an area that exists only in
		// FA_FACT, the FC columns are null, so the CASE and NVL fall back to the FF values.
		// DISPLAY_AREA is the field the bandbox names in setBoxFld.
		if("all".equals(dataType)) {
			StringBuilder sql = new StringBuilder(1000);
			sql.append("SELECT DISTINCT ");
			sql.append("\tCASE WHEN FC.AREA_NM IS NOT NULL ");
			sql.append("\t\tTHEN FC.AREA_NO||' '||FC.AREA_NM ||' '||FC.AREA_ENG_NM ");
			sql.append("\tELSE FF.AREA_NO||' '||FF.AREA_NM||' '||FF.AREA_ENG_NM END AS DISPLAY_AREA ,");
			sql.append("\tNVL(FC.AREA_NM,FF.AREA_NM) AREA_NM ,");
			sql.append("\tNVL(FC.AREA_NO,FF.AREA_NO) AREA_NO,");
			sql.append("\tNVL(FC.AREA_ENG_NM,FF.AREA_ENG_NM ) AREA_ENM ");
			sql.append("FROM FWCORE.FA_COMP FC ");
			sql.append("\tFULL JOIN FWCORE.FA_FACT FF ON FC.AREA_NO = FF.AREA_NO ");
			sql.append("WHERE FC.AREA_NM IS NOT NULL OR FF.AREA_NM IS NOT NULL ");
			sql.append("ORDER BY AREA_NO");
			List<MapBean> datas = dao.query(sql.toString(), null);

			model=new ListModelList(datas);
		}else if("comp".equals(dataType)) {
			StringBuilder sql = new StringBuilder(1000);
			sql.append("SELECT DISTINCT AREA_NO,AREA_NM,AREA_ENG_NM AS AREA_ENM, ");
			sql.append("\tCASE WHEN AREA_ENG_NM IS NOT NULL ");
			sql.append("\t\tTHEN AREA_NO||' '||AREA_NM ||' '|| AREA_ENG_NM ");
			sql.append("\tELSE AREA_NO||' '||AREA_NM END AS DISPLAY_AREA ");
			sql.append("FROM FWCORE.FA_COMP WHERE AREA_NM IS NOT NULL ");
			sql.append("ORDER BY AREA_NO");
			List<MapBean> datas = dao.query(sql.toString(), null);
						
			model=new ListModelList(datas);
		}else if("fact".equals(dataType)) {
			StringBuilder sql = new StringBuilder(1000);
			sql.append("SELECT DISTINCT AREA_NO,AREA_NM,AREA_ENG_NM AS AREA_ENM, ");
			sql.append("\tCASE WHEN AREA_ENG_NM IS NOT NULL ");
			sql.append("\t\tTHEN AREA_NO||' '||AREA_NM ||' '|| AREA_ENG_NM ");
			sql.append("\tELSE AREA_NO||' '||AREA_NM END AS DISPLAY_AREA ");
			sql.append("FROM FWCORE.FA_FACT ");
			sql.append("ORDER BY AREA_NO");
			List<MapBean> datas = dao.query(sql.toString(), null);
			model=new ListModelList(datas);
		}else if("else".equals(dataType)) {
			// sendEvent delivers the event synchronously, so the listeners have filled the result
			// entities before they are read on the next lines.
			AreaBandboxSetModelEvent event=new AreaBandboxSetModelEvent((AreaBandbox) bpop.getParent());
			Events.sendEvent(event);
			model=new ListModelList(event.getResultEntities());
		}else {
			// Any other type, such as "xyz", leaves the listbox empty.
			model=new ListModelList();
		}
		bpop.lbox.setModel(model);
	}
	
    /**
     * One stateless instance serves every popup. It finds its popup and bandbox by walking up from
     * the clicked item, and it requires the item's value to be a MapBean.
     */
    private static class OnClick$item implements EventListener {
        private static final OnClick$item INS = new OnClick$item();
        public void onEvent(Event event) throws Exception {
            final Listitem item = (Listitem) event.getTarget();
    		AreaBandpopup bpop = (AreaBandpopup) item.getSpaceOwner();
    		AreaBandbox bbox = (AreaBandbox) bpop.getParent();

    		MapBean bean = (MapBean) item.getValue();
    		bbox.setRawSelectedValue(bean);
    		bbox.close();
    		Events.sendEvent("onSelectedData", bbox, bean);
        }
    }
}
