/*
 * Consumes each key-typed event whose character is not a digit; callers share one stateless
 * instance through getInstance.
 */
package tw.com.obterel.ikvm.util;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Lets only digits into a text field.
 */
public class NumberOnlyKeyAdapter extends KeyAdapter {
	private static final NumberOnlyKeyAdapter instance = new NumberOnlyKeyAdapter();

	public static NumberOnlyKeyAdapter getInstance() {
		return instance;
	}

	public void keyTyped(KeyEvent e) {
		if (!Character.isDigit(e.getKeyChar())) {
			e.consume();
		}
	}
}
