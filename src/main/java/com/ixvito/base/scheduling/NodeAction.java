package com.ixvito.base.scheduling;

import java.util.Map;

/**
 * One step (node) of a scheduled routing, run on the execution host by {@link MQScheduleListener}.
 * The class name is stored in SC_NODE.CLASS_PATH; a subclass needs a public no-argument
 * constructor. A new instance runs for every execution.
 */
public abstract class NodeAction {

	/**
	 * Runs the step.
	 *
	 * @param params the node's parameters (name to value)
	 * @param handler the running routing; takes the result links of the step
	 * @throws Exception the step failed; the node and the routing end with the error
	 */
	public abstract void run(Map<String, Object> params, RoutingHandler handler) throws Exception;
}
