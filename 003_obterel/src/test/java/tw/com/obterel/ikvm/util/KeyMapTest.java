package tw.com.obterel.ikvm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

class KeyMapTest {
	@Test
	void javaKeyCodesBecomeHidCodes() {
		assertEquals(0x04, KeyMap.VKtoHID(KeyEvent.VK_A));
		assertEquals(0x28, KeyMap.VKtoHID(KeyEvent.VK_ENTER));
		assertEquals(-1, KeyMap.VKtoHID(KeyEvent.VK_UNDEFINED));
		assertEquals(0x33, KeyMap.ChartoHID('ö'));
		assertEquals(-1, KeyMap.ChartoHID('a'));
	}

	@Test
	void rightHandModifiersAreFourAboveTheLeft() {
		assertEquals(0xe0, KeyMap.VKtoHID(KeyEvent.VK_CONTROL, KeyEvent.KEY_LOCATION_LEFT));
		assertEquals(0xe4, KeyMap.VKtoHID(KeyEvent.VK_CONTROL, KeyEvent.KEY_LOCATION_RIGHT));
		assertEquals(0xe7, KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, KeyEvent.KEY_LOCATION_STANDARD));
		assertEquals(0x04, KeyMap.VKtoHID(KeyEvent.VK_A, KeyEvent.KEY_LOCATION_RIGHT));
	}

	@Test
	void navigationKeysAreExtended() {
		assertTrue(KeyMap.isExtendedKey(KeyEvent.VK_DELETE));
		assertTrue(KeyMap.isExtendedKey(KeyEvent.VK_LEFT));
		assertFalse(KeyMap.isExtendedKey(KeyEvent.VK_A));
	}
}
