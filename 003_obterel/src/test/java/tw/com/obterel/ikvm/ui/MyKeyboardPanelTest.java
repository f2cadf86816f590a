package tw.com.obterel.ikvm.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import tw.com.obterel.ikvm.bean.KeyDef;

class MyKeyboardPanelTest {
	static final List<String> sent = new ArrayList<String>();

	// A RemoteVideo whose native key call is recorded. It is made without its constructor, which
	// needs a live session; keyboardActionWithHold runs as it is.
	static class RecordingVideo extends RemoteVideo {
		RecordingVideo() {
			super(null, null, null);
		}

		@Override
		public void keyboardAction(int virtualKey, int scankey, int value, int up_down, int keyboardled, int up, int down) {
			sent.add(Integer.toHexString(virtualKey) + (up_down == 1 ? " down" : " up"));
		}
	}

	private static void click(MyKeyboardPanel panel, int hid) {
		for (KeyDef k : panel.keys) {
			if (k.bNormalCode == hid) {
				panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0, k.rc.x + 2, k.rc.y + 2, 1, false, MouseEvent.BUTTON1));
				return;
			}
		}
	}

	@Test
	void clickedKeysArePressedAndReleasedAndShiftLatchesForTheNextKeyOnly() throws Exception {
		Class<?> unsafe = Class.forName("sun.misc.Unsafe");
		Field f = unsafe.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		RemoteVideo video = (RemoteVideo) unsafe.getMethod("allocateInstance", Class.class).invoke(f.get(null), RecordingVideo.class);
		f = RemoteVideo.class.getDeclaredField("pressedKeys");
		f.setAccessible(true);
		f.set(video, new ArrayList<Integer>());
		final int[] state = new int[2];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				MyKeyboardPanel panel = new onScreenKeyboard(video, null).keyboard;
				click(panel, 0x04); // a
				click(panel, 0xe1); // left Shift
				state[0] = panel.DescribeKeyState();
				click(panel, 0x05); // b
				state[1] = panel.DescribeKeyState();
				click(panel, 0x06); // c
			}
		});
		assertEquals(List.of("4 down", "4 up", "e1 down", "5 down", "5 up", "e1 up", "6 down", "6 up"), sent);
		assertEquals(0x02, state[0]);
		assertEquals(0, state[1]);
	}
}
