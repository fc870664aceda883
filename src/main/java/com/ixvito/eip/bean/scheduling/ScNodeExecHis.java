/*
 * History node execution that narrows getParams to its own list of ScNodeParmExecHis, which starts
 * empty.
 */
package com.ixvito.eip.bean.scheduling;

import java.util.ArrayList;
import java.util.List;

/**
 * 执行工序历史档
 */
public class ScNodeExecHis extends ScNodeExecI {
	private List<ScNodeParmExecHis> params = new ArrayList<ScNodeParmExecHis>(0);

	@Override
	public List<ScNodeParmExecHis> getParams() {
		return params;
	}

	/**
	 * Replaces the list reference, so passing null makes getParams return null.
	 */
	public void setParams(List<ScNodeParmExecHis> params) {
		this.params = params;
	}
}
