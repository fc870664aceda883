package com.ixvito.base.zk.zul;

/**
 * Window template: query fields, a master grid ({@code masterEbox}) and, in a
 * {@link Detailarea}, tabs of detail grids for the selected master row. Page contract: a button
 * {@code queryBtn} (optional) sends {@code onQuery} to the window; {@link #onInit()} runs after
 * creation.
 */
public class GridMasterAndTabDetailWindow extends Window {
	private static final long serialVersionUID = 1L;

	@Override
	public void afterCompose() {
		super.afterCompose();
		// Only the query button is wired; this template has no export buttons.
		SingleGridWindow.wireQueryButton(this);
	}

	/**
	 * onInit runs from the onCreate event, after afterCompose has wired the button.
	 */
	public void onCreate() throws Exception {
		onInit();
	}

	/** Hook: runs once after the window is created and wired. */
	public void onInit() throws Exception {
	}

	/** Hook: the query. */
	public void onQuery() throws Exception {
	}
}
