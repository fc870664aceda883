package com.ixvito.eip.zk.zul;

import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.zul.Bandbox;

import org.zkoss.zk.ui.event.Event;

public class AreaBandbox extends Bandbox {
	private static final Logger log=LoggerFactory.getLogger(AreaBandbox.class);
	private boolean required ;
	private String dataType="ALL";
	
	@Override
	public Object clone() {
		// The copy gets default settings rather than the source's required flag and data type, so
		// a cloned box starts unconstrained and lists all areas.
		AreaBandbox clone = (AreaBandbox) super.clone();
		clone.required=false;
		clone.dataType="ALL";
		return clone;
	}
	
	public AreaBandbox() {
		super();
		setBoxFld("DISPLAY_AREA");
	}
	public void onOpen(Event event) {
		// The popup is built from the zul file only on the first open; later opens reuse the
		// existing dropdown and its loaded model.
		if(this.getDropdown()==null) {
		 	Executions.createComponent("cp:com/ixvito/eip/zk/zul/areaBandpopup.zul", this, null);
			this.open();
		}
	}
	public boolean isRequired() {
		return required;
	}
	public void setRequired(boolean required) {
		this.required = required;
		// Marking required also applies the "no empty" constraint, and clearing it removes any
		// constraint, including one set another way.
		setConstraint(required?"no empty":null);
	}
	public String getDataType() {
		return dataType;
	}
	/**
	 * Set Area data type (case-insensitive)
	 * <pre><ul>
	 * <li>All - Show fact and comp areas List
	 * <li>Comp - Show comp areas List
	 * <li>Fact - Show fact areas List
	 * <li>else - Provider defined the other areas List
	 * </ul></pre>
	 * @param dataType Area data type String
	 * @see com.ixvito.eip.zk.zul.AreaBandpopup#createAreaData(String)
	 */
	public void setDataType(String dataType) {
		// Stored lower-cased because the popup matches only "all", "comp", "fact" and "else"; any
		// other value gives an empty list. A null argument throws.
		this.dataType = dataType.toLowerCase();
	}
	
}
