/*
 * Installs a fake ZK execution for tests so that Events.sendEvent reaches the listeners of
 * components that are not attached to any page. start builds dynamic proxies for the web app, the
 * desktop and the execution and sets the execution as current; stop clears it. Each proxy answers
 * a method from its map by name, passes events through the before-send and before-process hooks
 * unchanged, and otherwise returns false, zero or null.
 */
package com.ixvito.base.zk.zul;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.WebApp;
import org.zkoss.zk.ui.sys.DesktopCtrl;
import org.zkoss.zk.ui.sys.ExecutionCtrl;
import org.zkoss.zk.ui.sys.ExecutionsCtrl;
import org.zkoss.zk.ui.sys.WebAppCtrl;
import org.zkoss.zk.ui.util.Configuration;

/**
 * Test support: a bare ZK execution (desktop and web app) so that Events.sendEvent reaches the
 * event listeners of components that are not on a page.
 */
final class ZkTestExecution {
	private ZkTestExecution() {
	}

	static void start() {
		// The web app answers getConfiguration with a fresh default configuration.
		Map<String, Object> webApp = new HashMap<String, Object>();
		webApp.put("getConfiguration", new Configuration());
		Map<String, Object> desktop = new HashMap<String, Object>();
		desktop.put("getWebApp", proxy(webApp, WebApp.class, WebAppCtrl.class));
		Map<String, Object> exec = new HashMap<String, Object>();
		// The execution and the desktop point at each other, so the desktop's getExecution can
		// only be put in after the execution exists.
		exec.put("getDesktop", proxy(desktop, Desktop.class, DesktopCtrl.class));
		Execution execution = (Execution) proxy(exec, Execution.class, ExecutionCtrl.class);
		desktop.put("getExecution", execution);
		// Registers the proxy as the current execution for the thread.
		ExecutionsCtrl.setCurrent(execution);
	}

	static void stop() {
		// Each test calls this in tearDown so a later test starts with no current execution.
		ExecutionsCtrl.setCurrent(null);
	}

	private static Object proxy(final Map<String, Object> answers, Class<?>... types) {
		return Proxy.newProxyInstance(ZkTestExecution.class.getClassLoader(), types, new InvocationHandler() {
			// Arguments are ignored: a method in the map always returns the same object.
			public Object invoke(Object self, Method method, Object[] args) {
				String name = method.getName();
				if ("beforeSendEvent".equals(name) || "beforeProcessEvent".equals(name)) {
					// Returning the event unchanged lets sending and processing go on.
					return args[0];
				}
				if ("equals".equals(name)) {
					// equals and hashCode use identity, since the proxy has no real object behind
					// it.
					return self == args[0];
				}
				if ("hashCode".equals(name)) {
					return System.identityHashCode(self);
				}
				if (answers.containsKey(name)) {
					return answers.get(name);
				}
				// Primitive boolean, int and long results get false, 0 and 0L, because null cannot
				// be unboxed to them; other types get null.
				Class<?> type = method.getReturnType();
				if (type == boolean.class) {
					return false;
				}
				if (type == int.class || type == long.class) {
					return type == int.class ? (Object) 0 : (Object) 0L;
				}
				return null;
			}
		});
	}
}
