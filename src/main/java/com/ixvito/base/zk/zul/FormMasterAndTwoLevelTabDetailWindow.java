package com.ixvito.base.zk.zul;

/**
 * Window template like {@link FormMasterAndTabDetailWindow} whose detail area holds tabs within
 * tabs (and may hold a second {@link Detailarea}); same page contract.
 */
public class FormMasterAndTwoLevelTabDetailWindow extends FormMasterAndTabDetailWindow {
	/**
	 * Adds nothing: the binding and page contract are inherited unchanged.
	 */
	private static final long serialVersionUID = 1L;
}
