/*
 * Live node execution that narrows getParams to its own list of ScNodeParmExec, which starts
 * empty.
 */
package com.ixvito.eip.bean.scheduling;

import java.util.ArrayList;
import java.util.List;

/**
 * 执行工序
 */
public class ScNodeExec extends ScNodeExecI {
	private List<ScNodeParmExec> params = new ArrayList<ScNodeParmExec>(0);

	@Override
	public List<ScNodeParmExec> getParams() {
		return params;
	}

	/**
	 * Replaces the list reference, so passing null makes getParams return null.
	 */
	public void setParams(List<ScNodeParmExec> params) {
		this.params = params;
	}
}
