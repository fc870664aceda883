package com.ixvito.eip.vo;

/**
 * 系统型菜单接口
 */
public interface SystemLike extends HomeMainMenu {

	/**
	 * 获取最大窗口数
	 */
	Integer getMaxWindow();
}
