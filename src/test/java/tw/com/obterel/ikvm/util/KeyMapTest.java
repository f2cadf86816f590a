package tw.com.obterel.ikvm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

class KeyMapTest {
	// RemoteVideo looks a key up by its character when its key code has no HID code
	@Test
	void aKeyCodeWithoutAHidCodeGivesMinusOneAndItsCharacterMayHaveOne() {
		assertEquals(-1, KeyMap.VKtoHID(KeyEvent.VK_UNDEFINED, KeyEvent.KEY_LOCATION_STANDARD));
		assertEquals(0x33, KeyMap.ChartoHID('ö'));
		assertEquals(-1, KeyMap.ChartoHID('a'));
	}
}
