/*
 * Contract for a home menu entry: id, renamable name, picture path and disabled flag.
 */
package com.ixvito.eip.vo;

public interface HomeMainMenu {
	String getId();
	String getName();
	void setName(String newName);
	String getPicPath();
	boolean isDisabled();
}
