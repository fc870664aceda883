/*
 * Sample scheduling node action that logs its parameters and reports a fixed result entry to the
 * routing handler.
 */
package com.ixvito.eip.scheduling.action;

import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.scheduling.NodeAction;
import com.ixvito.base.scheduling.RoutingHandler;

import java.util.Map;

public class TestAction extends NodeAction {
	private static final Logger log = LoggerFactory.getLogger(TestAction.class);
	@Override
	public void run(Map<String, Object> params, RoutingHandler handler) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("params:");
		// Each entry goes on its own CRLF-separated line, so {a=1} logs "params:\r\na=1".
		for (String key : params.keySet()) {
			sb.append("\r\n").append(key).append("=").append(params.get(key));
		}
		if (params.isEmpty()) {
			sb.append("none");
		}
		// The result is reported through the handler whatever the parameters are.
		handler.putResult("Permission.pdf", "/eip/demo/Report.pdf");
		
		log.debug(sb.toString());
	}

}
