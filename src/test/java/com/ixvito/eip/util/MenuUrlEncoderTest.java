/*
 * Checks that MenuUrlEncoder turns each menu id into a different string that decodes back to the
 * same id.
 */
package com.ixvito.eip.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.ixvito.eip.conf.SysConf;

class MenuUrlEncoderTest {

	@ParameterizedTest
	@ValueSource(strings = { SysConf.MENU_ID_OF_FACT, "SYSMENU-1308-0009-TW", "DomainSettings" })
	void menuIdRoundTrips(String menuId) {
		String encoded = MenuUrlEncoder.encode(menuId);
		// Encoding must change the id, so an encoder that returns its input unchanged fails here
		// even though it would still round-trip.
		assertNotEquals(menuId, encoded);
		assertEquals(menuId, MenuUrlEncoder.decode(encoded));
	}
}
