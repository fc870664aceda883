package com.ixvito.base.zk.zul;

/**
 * Window template: query fields, a read-only master list ({@code masterLbox}) and a read-only
 * detail list ({@code detailLbox}) for the selected master row. Page contract as
 * {@link GridMasterAndGridDetailWindow}: {@code queryBtn}, {@code toPdfBtn}, {@code toXlsBtn}
 * (all optional).
 */
public class GridMasterAndGridDetailReportWindow extends GridMasterAndGridDetailWindow {
	/**
	 * Query wiring and export are inherited unchanged; read-only behaviour is left to the page.
	 */
	private static final long serialVersionUID = 1L;
}
