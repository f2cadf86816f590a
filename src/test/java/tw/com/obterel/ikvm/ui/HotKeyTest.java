/*
 * Tests the hot key editor in two ways. Through the running viewer, F5 refreshes until the editor
 * assigns Ctrl+R to that action and saves it in the user preferences. On a bare HotKeyFrame,
 * duplicate and reserved keys are refused and the old key stays. The first test copies the
 * package's preference node before its run and puts those keys back at the end, so stored user
 * keys neither affect the test nor are lost.
 */
package tw.com.obterel.ikvm.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static tw.com.obterel.ikvm.Session.await;
import static tw.com.obterel.ikvm.Session.calls;
import static tw.com.obterel.ikvm.Session.click;
import static tw.com.obterel.ikvm.Session.find;
import static tw.com.obterel.ikvm.Session.onEdt;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import tw.com.obterel.bean.InfoRepository;
import tw.com.obterel.ikvm.KVMParam;
import tw.com.obterel.ikvm.Session;
import tw.com.obterel.ikvm.bean.HotKey;
import tw.com.obterel.ikvm.bean.OptionInfo;

class HotKeyTest {

	/**
	 * Each call sends a press and its release to c on the event thread, stamped with the current
	 * time and with no key char.
	 */
	static void key(Component c, int code, int modifiers) throws Exception {
		onEdt(() -> {
			for (int id : new int[] { KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED })
				c.dispatchEvent(new KeyEvent(c, id, System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED));
		});
	}

	@Test
	void f5RefreshesAndTheEditorAssignsAndSavesAnotherKey() throws Exception {
		Preferences prefs = Preferences.userNodeForPackage(RemoteVideo.class);
		Map<String, String> saved = new HashMap<String, String>();
		for (String k : prefs.keys())
			saved.put(k, prefs.get(k, null));
		prefs.clear();
		try {
			Viewer viewer = Session.start();
			RemoteVideo video = viewer.getVideoPane();
			// Waiting for the first refresh of the start, then clearing, leaves only F5's refresh
			// in the count below.
			await(() -> calls("refresh").isEmpty() ? null : true);
			Session.clearCalls();
			key(video, KeyEvent.VK_F5, 0);
			assertEquals(1, calls("refresh").size());
			// F5 is taken as the refresh hot key, so no keyboardAction reaches the device for it.
			assertEquals(0, calls("keyboardAction").size());

			click(viewer.menuBar, "Set Hotkey");
			HotKeyFrame editor = await(() -> video.hotKeyDialog.isShowing() ? video.hotKeyDialog : null);
			JTextField monitor = find(editor, JTextField.class, x -> true);
			// The enabled list holds the actions, and row 3 is picked there; the disabled list
			// shows each row's key text.
			onEdt(() -> find(editor, JList.class, JList::isEnabled).setSelectedIndex(3));
			click(editor, "Start");
			key(monitor, KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK);
			click(editor, "Stop");
			click(editor, "Assign");
			assertEquals("Ctrl + R", find(editor, JList.class, x -> !x.isEnabled()).getModel().getElementAt(3));
			assertEquals(KeyEvent.VK_R, prefs.getInt("Refresh Window_KeyCode", 0));
			// The preference holds the older CTRL_MASK value, even though the event carried
			// CTRL_DOWN_MASK.
			assertEquals(InputEvent.CTRL_MASK, prefs.getInt("Refresh Window_Modifier", 0));

			// Ctrl+R refreshes now; F5 goes to the device
			Session.clearCalls();
			key(video, KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK);
			key(video, KeyEvent.VK_F5, 0);
			assertEquals(1, calls("refresh").size());
			// F5 now goes out as a plain keyboardAction call.
			assertEquals("[62, 62, 0, 2, 0, 0, 0]", calls("keyboardAction").get(0));
		} finally {
			prefs.clear();
			saved.forEach(prefs::put);
			prefs.flush();
			Session.close();
		}
	}

	@Test
	void assignRefusesDuplicatesAndReservedKeysAndKeepsTheOldKey() throws Exception {
		HotKey[] keys = new HotKey[7];
		for (int i = 0; i < keys.length; i++)
			keys[i] = new HotKey(KVMParam.DEFAULT_HOST_KEY_KEY_CODE[i], 0);
		// keys is the very array the editor edits, so each assignment shows in it directly.
		HotKeyFrame editor = new HotKeyFrame(null, new InfoRepository(), new OptionInfo(), keys);
		JTextField monitor = find(editor, JTextField.class, x -> true);
		// F2 is another action's key; the reserved keys count in combinations too
		Object[][] refused = { { KeyEvent.VK_F2, 0, "Duplicate" }, { KeyEvent.VK_SPACE, 0, "SPACE" },
				{ KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK, "ENTER" }, { KeyEvent.VK_BACK_SPACE, 0, "BACKSPACE" },
				{ KeyEvent.VK_NUM_LOCK, 0, "NUMLK" } };
		for (Object[] r : refused) {
			editor.keyPressed(new KeyEvent(monitor, KeyEvent.KEY_PRESSED, 0, (Integer) r[1], (Integer) r[0], KeyEvent.CHAR_UNDEFINED));
			// updateHotKeyString(0) applies the captured key to row 0; the monitor's first word
			// names why the key was refused, and row 0 keeps F1.
			editor.updateHotKeyString(0);
			assertEquals(r[2] + "", monitor.getText().split(" ")[0]);
			assertEquals(KeyEvent.VK_F1, keys[0].getKeyCode());
		}
		// Ctrl+Alt+Del shows the modifiers only
		editor.keyPressed(new KeyEvent(monitor, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK,
				KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
		editor.updateHotKeyString(0);
		assertEquals(KeyEvent.VK_DELETE, keys[0].getKeyCode());
		assertEquals("Ctrl+Alt", find(editor, JList.class, x -> !x.isEnabled()).getModel().getElementAt(0));
		// a key captured while no action is selected is assigned to none
		click(editor, "Start");
		editor.keyPressed(new KeyEvent(monitor, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F9, KeyEvent.CHAR_UNDEFINED));
		click(editor, "Stop");
		click(editor, "Assign");
		assertEquals(KeyEvent.VK_DELETE, keys[0].getKeyCode());
		editor.dispose();
	}
}
