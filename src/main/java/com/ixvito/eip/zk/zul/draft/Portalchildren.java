/*
 * A Div whose returned style always contains a float rule: float:left is used when no style is
 * set, and appended when the style has no float.
 */
package com.ixvito.eip.zk.zul.draft;

import org.zkoss.zul.Div;

public class Portalchildren extends Div
{
	public void Portalchildren(){
		
	}
	@Override
	public String getStyle() {
		String style = super.getStyle();
		if(style==null) return "float:left;";
		if(style.indexOf("float:")<0) return (new StringBuilder(style)).append(";float:left;").toString();
		else return style;
	}
}
