package com.ixvito.base.zk.zul;

/**
 * A small "i" icon whose tooltip shows an explanation.
 */
public class Infoicon extends org.zkoss.zul.Image {
	private static final long serialVersionUID = 1L;
	public static final String ICON = "~./zul/img/msgbox/info-btn.png";

	public Infoicon() {
		super(ICON);
		// A fixed 16px size, whatever the image's own size.
		setWidth("16px");
		setHeight("16px");
	}

	/** The explanation shown when the pointer rests on the icon. */
	public void setInfo(String info) {
		setTooltiptext(info);
	}
}
