/*
 * Tests SysConf, which reads the eip_conf.properties settings. The static getters are checked
 * against the settings file on the class path. load builds extra instances through the private
 * constructor while a swapped context class loader serves the properties file from a test folder;
 * private fields are then read by reflection to check defaults. A bad value throws from the
 * constructor, and load unwraps it so the test sees the original message.
 */
package com.ixvito.eip.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import org.junit.jupiter.api.Test;

class SysConfTest {

	@Test
	void readsShippedSettingsFile() {
		assertFalse(SysConf.isSSOAuth());
		assertEquals("TW", SysConf.getIdEncodeVer());
		assertEquals("English", SysConf.getLocaleSelectOptions2().get("en"));
		assertEquals('D', SysConf.getServerType());
		// The password pattern needs a digit: abcd1234 matches and abcdefgh does not.
		assertTrue("abcd1234".matches(SysConf.getPasswordPattern()));
		assertFalse("abcdefgh".matches(SysConf.getPasswordPattern()));
	}

	@Test
	void missingKeysTakeDefaults() throws Exception {
		// The defaults folder supplies a file without these keys, so each field gets its default
		// value.
		SysConf conf = load("defaults");
		assertEquals(true, field(conf, "ssoAuth"));
		assertEquals(8, field(conf, "pwdMinLength"));
		assertEquals("(?=.*\\d)(?=.*[a-zA-Z])[0-9a-zA-Z]{8,}", field(conf, "pwdPattern"));
		assertEquals('T', field(conf, "serverType"));
	}

	@Test
	void badValueStopsStartup() {
		RuntimeException e = assertThrows(RuntimeException.class, new org.junit.jupiter.api.function.Executable() {
			@Override
			public void execute() throws Throwable {
				// The bad folder's file holds a minimum password length below 1.
				load("bad");
			}
		});
		assertEquals("eip.password.length.min cannot less than 1.", e.getMessage());
	}

	/** Creates a SysConf whose eip_conf.properties comes from the test folder com/ixvito/eip/conf/&lt;dir&gt;. */
	private static SysConf load(final String dir) throws Exception {
		Thread thread = Thread.currentThread();
		ClassLoader old = thread.getContextClassLoader();
		// Only getResource is overridden: a name such as eip_conf.properties is first looked up as
		// bad/eip_conf.properties next to this class, and otherwise the parent loader's resource
		// is used.
		thread.setContextClassLoader(new ClassLoader(old) {
			@Override
			public URL getResource(String name) {
				URL url = SysConfTest.class.getResource(dir + "/" + name);
				return url != null ? url : super.getResource(name);
			}
		});
		try {
			Constructor<SysConf> ctor = SysConf.class.getDeclaredConstructor();
			ctor.setAccessible(true);
			// setAccessible is needed because the constructor is private.
			return ctor.newInstance();
		} catch (InvocationTargetException e) {
			// Unwraps the reflection wrapper so the caller gets the constructor's own exception
			// and message.
			throw (Exception) e.getCause();
		} finally {
			// The old loader is restored even when construction fails, so other tests keep the
			// normal resources.
			thread.setContextClassLoader(old);
		}
	}

	/**
	 * Reads a private field by name; primitive fields come back boxed, such as Integer 8 or
	 * Character T.
	 */
	private static Object field(SysConf conf, String name) throws Exception {
		Field f = SysConf.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(conf);
	}
}
