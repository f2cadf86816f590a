/*
 * Checks that the shared adapter consumes a typed letter and lets a typed digit through.
 */
package tw.com.obterel.ikvm.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class NumberOnlyKeyAdapterTest {
	private static KeyEvent typed(char c) {
		// A fresh text field per event, fed straight to keyTyped; the event is returned so its
		// consumed flag can be read.
		KeyEvent e = new KeyEvent(new JTextField(), KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c);
		NumberOnlyKeyAdapter.getInstance().keyTyped(e);
		return e;
	}

	@Test
	void onlyDigitsGetThrough() {
		assertTrue(typed('a').isConsumed());
		assertFalse(typed('7').isConsumed());
	}
}
